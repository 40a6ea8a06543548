/*
 * IOException carrying an integer status; HttpInitializer uses -1 for malformed replies and -2 for
 * read timeouts.
 */
package app.net;

import java.io.IOException;

public class ServerException extends IOException {

    private int code;

    public ServerException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "Code: " + code + " - " + super.getMessage();
    }
}

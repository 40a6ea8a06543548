/*
 * Wraps a byte array in one DataInputStream; every read advances the same position, so calls must
 * follow the record's field order.
 */
package app.crypto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads fields, in order, from a byte array; a short read throws an IOException.
 */
public class DataReader {
    private DataInputStream input;

    public DataReader(byte[] data) {
        input = new DataInputStream(new ByteArrayInputStream(data));
    }

    public byte[] readBytes(int length) throws IOException {
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return bytes;
    }

    public String readString(int length) throws IOException {
        return new String(readBytes(length), "UTF-8");
    }

    public byte[] readRemaining() throws IOException {
        // For a stream over a byte array, available() is the count of bytes not yet read, so this
        // returns the rest.
        return readBytes(input.available());
    }

    public void close() throws IOException {
        input.close();
    }
}

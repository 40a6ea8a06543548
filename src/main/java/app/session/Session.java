/*
 * Contract for a session that gathers tickets into a key, reports the blocks still needed and
 * builds an envelope.
 */
package app.session;

import app.crypto.Token;
import app.profile.Profile;

public interface Session {

    public int getBlockCount();

    public Profile getAccount();

    public app.crypto.Session buildEnvelope();

    public boolean applyTicket(Token ticket);

    public void begin(Profile device);
}

/*
 * Accumulates a 32-byte key from tickets for one profile. begin must run before applyTicket,
 * because reset leaves the key null. begin sets remaining to 128 minus the primary key's counter.
 * Each ticket ORs its prefix value into the key, shifted by 19 bits for each ticket already
 * applied, and reduces remaining by 19. buildEnvelope returns null until remaining reaches zero or
 * less.
 */
package app.session;

import app.crypto.ByteUtils;
import app.crypto.Token;
import app.profile.Profile;

public class SessionState implements Session {

    protected int counter;
    protected int remaining;
    protected Profile account;
    protected byte[] key;

    public SessionState() {
        reset();
    }

    @Override
    public int getBlockCount() {
        // Ceiling of remaining/19; for example, 40 gives 2 + 1 = 3 blocks.
        return (remaining / 19) + (remaining % 19 != 0 ? 1 : 0);
    }

    @Override
    public Profile getAccount() {
        return account;
    }

    @Override
    public app.crypto.Session buildEnvelope() {
        // The key is combined with the account's primary key block only after enough tickets have
        // arrived.
        if (remaining > 0) return null;

        byte[] hwMask = account.getRecord().getPrimaryKey().copyKeyBlock();
        byte[] mixed = ByteUtils.or(hwMask, key);
        app.crypto.Session session = new app.crypto.Session(mixed);
        session.setEnabled(true);
        return session;
    }

    @Override
    public boolean applyTicket(Token ticket) {
        // A non-numeric prefix throws NumberFormatException before any state changes.
        long value = Long.parseLong(ticket.getPrefix());

        byte[] longBuffer = new byte[8];
        ByteUtils.putLong(longBuffer, 0, value);

        byte[] extended = new byte[16];
        ByteUtils.copyTail(longBuffer, extended);

        // The first ticket is not shifted, the second is shifted by 19 bits and the third by 38,
        // so the chunks land in separate bit ranges of the key.
        byte[] chunk = ByteUtils.shiftBits(extended, counter * -1 * 19);

        counter++;

        key = ByteUtils.or(key, chunk);

        remaining -= 19;
        return true;
    }

    @Override
    public void begin(Profile profile) {

        key = new byte[32];
        counter = 0;

        account = profile;

        int used = profile.getRecord().getPrimaryKey().getCounter();
        // Example: a counter of 90 leaves 38, so 2 tickets are needed.
        remaining = 128 - used;
    }

    public void reset() {
        key = null;
        counter = 0;

        account = null;
        remaining = 128;
    }
}

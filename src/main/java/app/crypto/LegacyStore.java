package app.crypto;

import app.flags.FlagByte;
import app.flags.FlagState;
import app.profile.SecureRecord;

import java.nio.ByteBuffer;

/**
 * Token record of token.db version 1: reference, flags, flag byte, the whole key in plain, the time
 * offset, the PIN, whether a PIN is set and the failed tries.
 */
public class LegacyStore extends SecureRecord {

    public LegacyStore(byte[] data, boolean stored) {
        super(data, stored);
    }

    @Override
    protected void parseBytes(byte[] b) {
        loadBytes(b);
    }

    @Override
    protected void loadBytes(byte[] b) {
        ByteBuffer in = ByteBuffer.wrap(b);
        reference = in.getLong();
        flags = new Flags(in.getShort());
        flagByte = new FlagByte(in.get());
        byte[] key = new byte[32];
        in.get(key);
        primaryKey = new Session(key, (short) 128, true);
        secondaryKey = new Session(key);
        timeOffset = in.getLong();
        state = new FlagState();
        state.setPin(in.getInt());
        state.setPinSet(in.get() != 0);
        state.setFailures(in.get());
    }

    @Override
    public byte[] toBytes() {
        ByteBuffer out = ByteBuffer.allocate(57);
        out.putLong(reference).putShort(flags.getFlags()).put(flagByte.getBits());
        out.put(secondaryKey.copyKeyBlock()).putLong(timeOffset);
        out.putInt(state.getPin()).put((byte) (state.isPinSet() ? 1 : 0)).put(state.getFailures());
        return out.array();
    }
}

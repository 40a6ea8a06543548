package app.crypto;

import app.flags.FlagByte;
import app.flags.FlagState;
import app.profile.SecureRecord;

import java.nio.ByteBuffer;

/**
 * Token record. The server's format holds the reference, the flags, the flag byte and the primary key
 * block with its counter. The stored format keeps no key in plain: the primary key's counter only, then
 * the time offset, the PIN state and the secondary key sealed under the PIN's hash.
 */
public class StoreV2 extends SecureRecord {
    private byte[] sealedKey;

    public StoreV2(byte[] data, boolean stored) {
        super(data, stored);
    }

    /**
     * Takes over the fields of a record of another format.
     */
    public StoreV2(SecureRecord old) {
        reference = old.getReference();
        flags = old.getFlags();
        flagByte = old.getFlagByte();
        primaryKey = old.getPrimaryKey();
        secondaryKey = old.getSecondaryKey();
        timeOffset = old.getTimeOffset();
        state = new FlagState();
        state.setPinSet(old.hasPin());
    }

    private ByteBuffer readHeader(byte[] b) {
        ByteBuffer in = ByteBuffer.wrap(b);
        reference = in.getLong();
        flags = new Flags(in.getShort());
        flagByte = new FlagByte(in.get());
        state = new FlagState();
        return in;
    }

    @Override
    protected void parseBytes(byte[] b) {
        ByteBuffer in = readHeader(b);
        byte[] block = new byte[32];
        in.get(block);
        primaryKey = new Session(block, in.getShort(), true);
    }

    @Override
    protected void loadBytes(byte[] b) {
        ByteBuffer in = readHeader(b);
        primaryKey = new Session(new byte[32], in.getShort(), true);
        timeOffset = in.getLong();
        state.setPinSet(in.get() != 0);
        state.setFailures(in.get());
        sealedKey = new byte[160];
        in.get(sealedKey);
        secondaryKey = new Session();
        secondaryKey.setSealedKey(sealedKey);
    }

    @Override
    public byte[] toBytes() {
        if (secondaryKey != null)
            sealedKey = secondaryKey.copySealedKey();
        ByteBuffer out = ByteBuffer.allocate(183);
        out.putLong(reference).putShort(flags.getFlags()).put(flagByte.getBits()).putShort(primaryKey.getCounter());
        out.putLong(timeOffset).put((byte) (state.isPinSet() ? 1 : 0)).put(state.getFailures());
        out.put(sealedKey == null ? new byte[160] : sealedKey);
        return out.array();
    }
}

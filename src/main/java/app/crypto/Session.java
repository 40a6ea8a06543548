/*
 * Holds a 32-byte key block, a 160-byte sealed key, an enabled flag and a counter. Inputs are
 * copied into these fixed buffers and array getters hand out copies, so callers never share the
 * arrays. getKey and getHotpKey return overlapping prefixes of the same key block.
 */
package app.crypto;

public class Session {
    private byte[] keyBlock;
    private byte[] sealedKey;
    private boolean enabled;
    private short counter;

    /**
     * Copies the given key block into a new session.
     *
     * @param keyBlock bytes copied into the key block
     * @param counter   init counter
     * @param enabled  initial enabled flag
     */

    public Session(byte[] keyBlock, short counter, boolean enabled) {
        this.keyBlock = new byte[32];
        this.sealedKey = new byte[160];
        this.enabled = enabled;
        this.counter = counter;
        // Copies only keyBlock.length bytes: a shorter input leaves the rest zero, and one longer
        // than 32 bytes throws.
        System.arraycopy(keyBlock, 0, this.keyBlock, 0, keyBlock.length);
    }


    public Session() {
        this.keyBlock = new byte[32];
        this.sealedKey = new byte[160];
        this.enabled = false;
        this.counter = 0;
    }

    public Session(byte[] keyBlock) {
        this.keyBlock = new byte[32];
        this.sealedKey = new byte[160];
        this.enabled = true;
        this.counter = 0;
        System.arraycopy(keyBlock, 0, this.keyBlock, 0, keyBlock.length);
    }

    private byte[] copyPrefix(int prefixLen) {
        final byte[] part = new byte[prefixLen];
        System.arraycopy(keyBlock, 0, part, 0, prefixLen);
        return part;
    }

    public short getCounter() {
        return this.counter;
    }

    public void setCounter(short counter) {
        this.counter = counter;
    }

    public void setEnabled(boolean flag) {
        this.enabled = flag;
    }

    /**
     * Null resets to a fresh zeroed block. Otherwise exactly 32 bytes are copied, so dBlock must
     * hold at least that many.
     */
    public void setKeyBlock(byte[] dBlock) {
        if (dBlock == null) {
            this.keyBlock = new byte[32];
        } else {
            System.arraycopy(dBlock, 0, keyBlock, 0, keyBlock.length);
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public byte[] getKey() {
        return copyPrefix(16);
    }

    /**
     * Copies exactly 160 bytes, so the argument must be at least that long.
     */
    public void setSealedKey(byte[] sealedKey) {
        System.arraycopy(sealedKey, 0, this.sealedKey, 0, this.sealedKey.length);
    }

    /**
     * Returns the first 20 bytes of the key block, which are the 16 from getKey plus four more.
     */
    public byte[] getHotpKey() {
        return copyPrefix(20);
    }

    public byte[] copyKeyBlock() {
        final byte[] copy = new byte[keyBlock.length];
        System.arraycopy(keyBlock, 0, copy, 0, keyBlock.length);
        return copy;
    }

    public byte[] copySealedKey() {
        final byte[] copy = new byte[sealedKey.length];
        System.arraycopy(sealedKey, 0, copy, 0, sealedKey.length);
        return copy;
    }

}

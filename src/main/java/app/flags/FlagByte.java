package app.flags;

/**
 * Helper, representa bits de uma flag.
 */
public class FlagByte {

    private byte bits;

    /**
     * @param bits Bits da flag.
     */
    public FlagByte(byte bits) {
        this.bits = bits;
    }

    /**
     * Check if the flags bit is set in this instance.
     * @param check Flag bit to check.
     * @return True if bit is set, otherwise false.
     */
    private boolean hasBits(byte check) {
        return (bits & check) == check;
    }

    /**
     * Get this instance bits.
     *
     * @return This instance bits.
     */
    public byte getBits
            () {
        return bits;
    }

    /**
     * Returns true if this instance has the bit 16.
     *
     * @return True if this instance has the bit 16.
     */
    public boolean hasOtp() {
        return hasBits((byte) 16);
    }
}

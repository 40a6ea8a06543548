package app.crypto;

/**
 * Wraps a short of flags, read as pairs of bits.
 */
public class Flags {

  private short flags;

  public Flags(short flags) {
    this.flags = flags;
  }

  /**
   * Extracts a pair of bits from {@code short flags}.
   * Values 0 and 1 select bits 0-1; each halving of the argument while it is above 1 moves the pair two bits up.
   *
   * @param firstBit selector of the bit pair
   * @return int value of the selected pair (0 to 3)
   */
  public int getPairBits(int firstBit) {
    //Determines a bit mask 1's on the selected pair. (example: 0011b or 1100b)
    int mask = 3;
    int shift = 0;
    while (firstBit > 1) {
      mask <<= 2;
      shift += 2;
      firstBit >>>= 1;
    }
    return (flags & mask) >> shift;
  }

  /**
   * Getter for the flags attribute
   *
   * @return flags
   */
  public short getFlags() {
    return flags;
  }
}

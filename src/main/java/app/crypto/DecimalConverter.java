package app.crypto;

/**
 * Helper class to convert CMAC byte array to a decimal/integer string.
 * Specially used to convert hash digest into a human readable string.
 */
public class DecimalConverter {

  /**
   * Reads an array of bytes as an unsigned big-endian number and returns its
   * last numOfDecimalDigits decimal digits as a String.
   *
   * @return String with decimal digits representing the bytes on digest array
   */
  public static String toDecimalString(byte[] digest, int numOfDecimalDigits) {
    int length = digest.length;
    byte[] bytes = new byte[length];
    System.arraycopy(digest, 0, bytes, 0, length);

    int result[] = new int[numOfDecimalDigits];
    StringBuffer ret = new StringBuffer();
    int k = 0;
    do {

      int carry = 0;
      for (int i = 0; i < bytes.length; i++) {
        int q = (carry << 8) + (bytes[i] & 0xFF);
        bytes[i] = (byte) (q / 10);
        carry = q % 10;
      }

      result[k] = carry;
      k++;
    } while (k < result.length);

    for (k = (result.length - 1); k >= 0; k--) {
      ret.append(result[k]);
    }
    return ret.toString();
  }

}

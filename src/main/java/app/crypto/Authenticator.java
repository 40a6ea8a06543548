package app.crypto;

import java.io.UnsupportedEncodingException;

/**
 * The authenticator class which computes and compares CMAC digests
 */
public class Authenticator {
  private byte[] key = new byte[16];

  /**
   * Computes the CMAC digest for information that needs to be protected.
   *
   * @param msg not secret text to be protected
   * @param tcs byte placed in front of the message
   * @return String containing 2 decimal digits
   */
  protected String computeDigest(String msg, byte tcs) {
    byte[] cmacFull = computeMac(buildInput(msg, tcs));
    return DecimalConverter.toDecimalString(cmacFull, 2);
  }

  /**
   * Verifies the {@link Token}: the digest computed from its prefix by {@link #computeDigest(String, byte)} must equal its suffix.
   *
   * @return boolean if the computed hash matches the digest, therefore, passes verification.
   */
  public boolean verify(Token token) {
    return computeDigest(token.getPrefix(), (byte) 0xFF).equals(token.getSuffix());
  }

  /**
   * Builds the CMAC input: the tcs byte followed by the UTF-8 bytes of the message.
   */
  protected byte[] buildInput(String msg, byte tcs) {
    try {
      byte[] bytes = msg.getBytes("UTF-8");
      byte[] in = new byte[bytes.length + 1];
      System.arraycopy(bytes, 0, in, 1, bytes.length);
      in[0] = tcs;
      return in;
    } catch (UnsupportedEncodingException exc) {
      return null;
    }
  }

  /**
   * Computes the CMAC for a given input.
   *
   * @return byte array 16 bytes
   */

  protected byte[] computeMac(byte[] in) {
    //instances
    AesEngine cipher = new AesEngine();
    Cmac cmac;

    //Inits AesEngine cipher
    cipher.init(key, key.length, (short) 1);

    //bytes for CMAC tag
    byte[] tag = new byte[16];

    //Inits CMAC
    cmac = new Cmac(cipher);

    //CMAC operation
    //1st step
    cmac.reset();
    //2nd step
    cmac.update(in, in.length, false);
    //3rd step
    cmac.getTag(tag, tag.length);

    return tag;
  }

}

/*
 * Contract for block ciphers keyed by bytes and working on int words.
 */
package app.crypto;

public interface BlockCipher 
{
  int getBlockBits();

  void processBlock(int[] in, int[] out);

  int getBlockSize();

  void init(byte[] key, int keySize, short encryptMode);
}

/*
 * Authenticated encryption in the EAX style, over one block cipher shared by three CMAC engines
 * and a CTR stream. processHeader MACs the header bytes behind a tweak-0 block and uses that tag
 * as the starting counter, then primes the other two MACs with tweak blocks 1 and 2. Encryption
 * runs CTR and MACs the output; verification MACs the input ciphertext and decrypts only if the
 * combined tag matches. The order is init, processHeader, data, then finish or verifyTag. That
 * last step finishes two MACs, so each message needs processHeader again.
 */
package app.crypto;

public class EaxCipher {

    private BlockCipher cipher;

    private int blockSize;
    private int macLength;

    private CmacCore nonceMac, headerMac, cipherMac;

    private CtrStream ctr;

    private byte[] buffer;

    private int[] words;

    private byte[] nonceTag, headerTag, cipherTag;

    public void init(byte[] key, int macLength, BlockCipher cipher) {
        if (cipher == null)
            throw new RuntimeException(SecretDecoder.decode(""));

        if (key == null)
            throw new RuntimeException(SecretDecoder.decode(""));

        // A tag holds one block, so a macLength above the block size is rejected. The cipher must
        // also have a 64- or 128-bit block, or the Cmac constructor throws.
        if (macLength > cipher.getBlockSize())
            throw new RuntimeException(SecretDecoder.decode("") + cipher.getBlockSize() + SecretDecoder.decode("") + macLength);

        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();
        this.macLength = macLength;
        // The key length in bits goes to the cipher, and all three MACs and the CTR stream share
        // this keyed instance.
        this.cipher.init(key, key.length * 8, (short) 1);
        this.nonceMac = new Cmac(cipher);
        this.headerMac = new Cmac(cipher);
        this.cipherMac = new Cmac(cipher);
        this.ctr = new CtrStream(cipher);

        this.buffer = new byte[blockSize];
        this.words = new int[blockSize >>> 2];
        this.nonceTag = new byte[blockSize];
        this.headerTag = new byte[blockSize];
        this.cipherTag = new byte[blockSize];
    }

    public void processHeader(byte[] header, int hlen) {
        if (header == null || hlen == 0)
            throw new RuntimeException(SecretDecoder.decode(""));

        // Nonce MAC: zero block tweaked with 0, then the nonce; its tag seeds the counter.
        this.buffer[blockSize - 1] = 0;
        // buffer starts zeroed and only its last byte changes, which gives the tweak blocks 0, 1
        // and 2.
        this.nonceMac.reset();
        this.nonceMac.update(buffer);
        this.nonceMac.update(header, hlen, false);
        this.nonceMac.finish(false);
        this.nonceMac.getTag(nonceTag, blockSize);
        ByteUtils.readInts(nonceTag, words);
        this.ctr.setCounter(words);

        // Header MAC: zero block tweaked with 1.
        this.buffer[blockSize - 1] = 1;
        this.headerMac.reset();
        this.headerMac.update(buffer, blockSize, true);

        // Ciphertext MAC: zero block tweaked with 2.
        this.buffer[blockSize - 1] = 2;
        this.cipherMac.reset();
        this.cipherMac.update(buffer);
    }

    public void updateCipher(byte[] input, int ilen) {
        if (ilen == 0 || input == null)
            throw new RuntimeException(SecretDecoder.decode(""));

        // authenticate the ciphertext
        this.cipherMac.update(input, ilen, false);
    }

    public void encryptUpdate(byte[] input, int ilen, byte[] output) {
        if (input == null || output == null)
            throw new RuntimeException(SecretDecoder.decode(""));

        // CTR-transform the input, then authenticate the output
        this.ctr.process(input, ilen, output, null);

        // The ciphertext is MACed after CTR writes it to output; an ilen of 0 is accepted here,
        // unlike in updateCipher.
        this.cipherMac.update(output, ilen, false);
    }

    public void decryptFinal(byte[] input, int ilen, byte[] output) {
        if (ilen == 0 || input == null || output == null)
            throw new RuntimeException(SecretDecoder.decode(""));

        this.ctr.process(input, ilen, output, null);
    }

    public void encrypt(byte[] header, int hlen, byte[] input, int ilen, byte[] output, byte[] tag) {
        processHeader(header, hlen);
        encryptUpdate(input, ilen, output);
        finish(tag);
    }
    
    public boolean verifyTag(byte[] inTag) {
        // With macLength 0, a null tag is accepted and nothing is compared, so the result is true.
        if ( inTag == null ? macLength > 0 : inTag.length < macLength )
            throw new RuntimeException(SecretDecoder.decode(""));

        this.headerMac.finish(true);
        this.cipherMac.finish(false);

        this.nonceMac.getTag(nonceTag, macLength);
        this.headerMac.getTag(headerTag, macLength);
        this.cipherMac.getTag(cipherTag, macLength);

        // expected tag is the XOR of the three MACs; every byte is compared
        int diff = 0;
        for (int i = 0; i < macLength; i++)
            diff |= inTag[i] ^ (byte) (nonceTag[i] ^ headerTag[i] ^ cipherTag[i]);

        // any set bit means a tag mismatch
        return diff == 0;
    }

    public boolean verify(byte[] header, int hlen, byte[] input, int ilen, byte[] inTag, byte[] output) {
        // The tag is checked over the input ciphertext before any output is written; on a
        // mismatch, output is left untouched.
        processHeader(header, hlen);
        updateCipher(input, ilen);

        if (verifyTag(inTag)) {
            // tag matches, decrypt the input
            decryptFinal(input, ilen, output);
            return true;
        }

        return false;
    }

    public void finish(byte[] out) {
        if ( out == null ? macLength > 0 : out.length < macLength )
            throw new RuntimeException(SecretDecoder.decode(""));

        this.headerMac.finish(true);
        this.cipherMac.finish(false);

        this.nonceMac.getTag(nonceTag, macLength);
        this.headerMac.getTag(headerTag, macLength);
        this.cipherMac.getTag(cipherTag, macLength);

        // tag is the XOR of the three MACs
        for (int i = 0; i < macLength; i++)
            out[i] = (byte) (nonceTag[i] ^ headerTag[i] ^ cipherTag[i]);
    }

}

/*
 * Computes a CMAC tag over a 64- or 128-bit block cipher. reset encrypts a zero block and doubles
 * it to get the first subkey. update XORs input into buffer, the running CBC value, and encrypts
 * it only when more input follows, so the last block stays pending. finish picks the first subkey,
 * or a second one doubled again, by whether that block is full, pads if needed and encrypts.
 * getTag copies the result. Calls go reset, update, then finish or getTag, and each new message
 * needs reset again.
 */
package app.crypto;

public class Cmac implements CmacCore {

    private BlockCipher cipher;

    private int blockSize;
    private int blockWords;
    /**
     * Constant XORed into the low word when doubling shifts out a set bit: 0x87 for 16-byte
     * blocks, 0x1b for 8-byte blocks.
     */
    private int reduction;

    /**
     * After reset this holds the subkey, not the chaining value, which lives in buffer.
     */
    private int[] accumulator;
    private int[] tagBuffer;

    private byte[] buffer;
    /**
     * Free bytes left in the current block; 0 means a full block is pending for finish.
     */
    private int bufferRemaining;

    // Represents the current state of the CMAC. -1 = undefined,
    // 0 = waiting for update or finish, 1 = waiting for init or reset.
    private int state;

    /**
     * Constructor.
     *
     * @param cipher The block cipher to use with CMAC.
     */
    public Cmac(BlockCipher cipher) {
        this.cipher = cipher;

        int blockBits = cipher.getBlockBits();
        if (blockBits == 128 || blockBits == 64) {
            blockSize = cipher.getBlockSize();
            blockWords = blockSize >>> 2;
            reduction = blockSize == 16 ? 0x87 : 0x1b;

            accumulator = new int[blockWords];
            tagBuffer = new int[blockWords];

            buffer = new byte[blockSize];

            bufferRemaining = blockSize;

            state = -1;
        } else {
            // Only 64- and 128-bit blocks are supported.
            throw new RuntimeException(
                    "Block size must be either 128 or 64 bits. Found " + blockBits);
        }
    }

    @Override
    public void reset() {
        ByteUtils.fillInts(accumulator, 0);
        cipher.processBlock(accumulator, accumulator);

        // Derive the first subkey by doubling the encrypted zero block
        // in GF(2^128) or GF(2^64).

        int r = (accumulator[0] & 0x80000000) != 0 ? reduction : 0;

        // ShiftLeft(accumulator).
        for (int i = 0; i < blockWords - 1; i++) {
            // accumulator[0] is the most significant word, so each word shifts left and takes the
            // top bit of the next. For example, if the top bit of word 0 is set in a 128-bit
            // block, the whole value shifts one bit and 0x87 is XORed into the last word.
            accumulator[i] = (accumulator[i] << 1) | (accumulator[i + 1] >>> 31);
        }
        accumulator[blockWords - 1] = (accumulator[blockWords - 1] << 1) ^ r;

        ByteUtils.fill(buffer, (byte) 0);
        bufferRemaining = blockSize;
        state = 0;
    }

    @Override
    public void finish(boolean dummy) {
        if (state != 0) {
            throw new RuntimeException(
                    "finish() can't be called before init()");
        }

        // A full final block (bufferRemaining 0) keeps the first subkey. Anything shorter uses the
        // second, including an empty message, where reset left bufferRemaining at blockSize. For
        // example, 5 bytes in a 16-byte block leave 11 free, and 0x80 lands at buffer[5].
        if (bufferRemaining > 0) {
            // Partial block: derive the second subkey by doubling again.
            int r = (accumulator[0] & 0x80000000) != 0 ? reduction : 0;

            // ShiftLeft(accumulator).
            for (int i = 0; i < blockWords - 1; i++) {
                accumulator[i] = (accumulator[i] << 1) | (accumulator[i + 1] >>> 31);
            }
            accumulator[blockWords - 1] = (accumulator[blockWords - 1] << 1) ^ r;

            // Padding pattern.
            buffer[blockSize - bufferRemaining] ^= 0x80;

            bufferRemaining = 0;
        }

        ByteUtils.readInts(buffer, tagBuffer);

        // Mix in the subkey.
        for (int i = 0; i < blockWords; i++) {
            tagBuffer[i] ^= accumulator[i];
        }

        cipher.processBlock(tagBuffer, tagBuffer);
        ByteUtils.writeInts(tagBuffer, buffer);

        state = 1;
    }

    @Override
    public void getTag(byte[] tag, int length) {
        if (state == -1) {
            throw new RuntimeException("getTag() can't be called before init()");
        }

        if (state == 0) {
            finish(false);
        }

        System.arraycopy(buffer, 0, tag, 0,
                length >= blockSize ? blockSize : length);
    }

    @Override
    public void update(byte[] in, int length, boolean encrypted) {
        if (state != 0) {
            throw new RuntimeException("update() can't be called before init()");
        }

        int offset = 0;

        while (true) {

            // XOR the next chunk of input into the start of the buffer
            switch (length > bufferRemaining ? bufferRemaining : length) {
                case 16:
                    buffer[15] ^= in[offset + 15];
                case 15:
                    buffer[14] ^= in[offset + 14];
                case 14:
                    buffer[13] ^= in[offset + 13];
                case 13:
                    buffer[12] ^= in[offset + 12];
                case 12:
                    buffer[11] ^= in[offset + 11];
                case 11:
                    buffer[10] ^= in[offset + 10];
                case 10:
                    buffer[9] ^= in[offset + 9];
                case 9:
                    buffer[8] ^= in[offset + 8];
                case 8:
                    buffer[7] ^= in[offset + 7];
                case 7:
                    buffer[6] ^= in[offset + 6];
                case 6:
                    buffer[5] ^= in[offset + 5];
                case 5:
                    buffer[4] ^= in[offset + 4];
                case 4:
                    buffer[3] ^= in[offset + 3];
                case 3:
                    buffer[2] ^= in[offset + 2];
                case 2:
                    buffer[1] ^= in[offset + 1];
                case 1:
                    buffer[0] ^= in[offset];
                    break;
            }

            
            // Equal length does not encrypt: the block is kept raw for finish to mix in the
            // subkey. For example, 32 bytes into a fresh 16-byte buffer encrypt once, then leave
            // the second block pending with bufferRemaining 0.
            if ( length <= bufferRemaining ) {
                bufferRemaining -= length;
                break;
            }

            ByteUtils.readInts(buffer, tagBuffer);

            cipher.processBlock(tagBuffer, tagBuffer);
            ByteUtils.writeInts(tagBuffer, buffer);

            length -= bufferRemaining;
            offset += bufferRemaining;
            bufferRemaining = blockSize;
        }
    }

    @Override
    public void update(byte[] in) {
        update(in, in.length, false);
        
    }
}

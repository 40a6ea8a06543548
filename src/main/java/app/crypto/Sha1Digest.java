/*
 * SHA-1 built on BlockDigest's word buffering. Each 4-byte word lands in schedule at wordIndex,
 * and the sixteenth word triggers transform. transform expands the schedule to 80 words, runs 80
 * rounds, adds the result into h0 to h4 and clears the block. doFinal pads, writes the five
 * chaining words as 20 bytes and resets, so one instance can hash many messages.
 */
package app.crypto;

public class Sha1Digest extends BlockDigest {

    public static int digestLength = 20;

    public static final int[] roundConstants = { 0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xca62c1d6 };

    private int h0, h1, h2, h3, h4;

    private int[] schedule = new int[80]; // Message Schedule

    private int wordIndex; // 32 bit word index

    public Sha1Digest() {
        reset();
    }

    @Override
    public int doFinal(byte[] output, int offset) {
        finish();

        encodeInt(h0, output, offset);
        encodeInt(h1, output, offset + 4);
        encodeInt(h2, output, offset + 8);
        encodeInt(h3, output, offset + 12);
        encodeInt(h4, output, offset + 16);

        // reset data buffers etc.
        this.reset();

        return digestLength;
    }

    @Override
    public void reset() {
        super.reset();

        // Initial Values for h0-h4
        h0 = 0x67452301; // A
        h1 = 0xefcdab89; // B
        h2 = 0x98badcfe; // C
        h3 = 0x10325476; // D
        h4 = 0xc3d2e1f0; // E
        wordIndex = 0;

        // reset message schedule
        for (int i = 0; i != schedule.length; i++) {
            schedule[i] = 0;
        }
    }

    @Override
    public void processLength(long bitLength) {
        // Words 14 and 15 carry the bit length; if padding has already reached word 15, the block
        // is compressed first. For example, a 56-byte message pads to wordIndex 15, so an extra
        // block holds only the length. A 55-byte message pads to wordIndex 14, and the length
        // fits.
        if (wordIndex > 14) {
            transform();
        }

        schedule[14] = (int) (bitLength >>> 32);
        schedule[15] = (int) (bitLength & 0xffffffffL);
    }

    @Override
    public void processBlock(byte[] message, int messageOffset) {
        // extract schedule word m(i)
        schedule[wordIndex++] = ByteUtils.getInt(message, messageOffset);

        if (wordIndex == 16) {
            transform();
        }
    }

    @Override
    public void transform() {

        // Each expanded word is the XOR of four earlier words, rotated left by 1; words 16 to 79
        // are rewritten on every call.
        for (int t = 16; t <= 79; t++) {
            schedule[t] = rotateLeft(schedule[t - 3] ^ schedule[t - 8] ^ schedule[t - 14] ^ schedule[t - 16], 1);
        }

        int A = h0;
        int B = h1;
        int C = h2;
        int D = h3;
        int E = h4;

        //
        // processing
        //

        for (int t = 0; t < 80; t++) {
            int temp;
            int f = 0;
            int k = 0;
            // Rounds 0-19 use ch, 20-39 and 60-79 use parity and 40-59 use maj, each range with
            // its own constant.
            if (t >= 0 && t <= 19) {
                f = ch(B, C, D);
                k = roundConstants[0];
            } else if (t >= 20 && t <= 39) {
                f = parity(B, C, D);
                k = roundConstants[1];
            } else if (t >= 40 && t <= 59) {
                f = maj(B, C, D);
                k = roundConstants[2];
            } else if (t >= 60 && t <= 79) {
                f = parity(B, C, D);
                k = roundConstants[3];
            }
            temp = rotateLeft(A, 5) + f + E + k + schedule[t];
            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = temp;
        }

        // These additions wrap modulo 2^32, as Java int arithmetic does.
        h0 = h0 + A;
        h1 = h1 + B;
        h2 = h2 + C;
        h3 = h3 + D;
        h4 = h4 + E;

        //
        // reset the offset and clean out the message buffer.
        //
        wordIndex = 0;
        for (int i = 0; i != schedule.length; i++) {
            schedule[i] = 0;
        }
    }

    /*
     *  H0 - H4: 0x67452301 0xEFCDAB89 0x98BADCFE 0x10325476 0xC3D2E1F0
     */

    public int rotateLeft(int x, int n) {
        // Used here with n of 1, 5 and 30.
        return (x << n) | (x >>> (32 - n));
    }

    public int ch(int x, int y, int z) {
        return ((x & y) | ((~x) & z));
    }

    public void encodeInt(int i, byte[] output, int outOffset) {
        ByteUtils.putInt(output, outOffset, i);
    }

    public int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }

    public int maj(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }

}

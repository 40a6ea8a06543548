/*
 * Static helpers that read and write big-endian ints, longs and shorts in byte arrays, fill
 * arrays, shift a byte array as one bit string, right-align one array into another and OR two
 * arrays. readInts and writeInts build on getInt and putInt at offsets 0, 4, 8 and 12, so both
 * need a 16-byte array. No method keeps state: results come back in a new array or are written
 * into the caller's array.
 */
package app.crypto;

/**
 * Utility class for byte arrays manipulations.
 */
public class ByteUtils {

    /**
     * Reads four bytes from offset as a big-endian int. Each byte is masked with 0xFF so a
     * negative byte such as 0x80 does not sign-extend over the higher bits. The guard rejects any
     * offset whose last byte, offset+3, would fall past the end.
     */
    public static int getInt(byte[] src, int offset) {
        if (offset + 3 >= src.length)
            throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create an int on index: " + offset);
        return ((src[offset] & 0xFF) << 24)
                | ((src[offset + 1] & 0xFF) << 16)
                | ((src[offset + 2] & 0xFF) << 8)
                | (src[offset + 3] & 0xFF);
    }

    /**
     * Each masked byte is widened to long before shifting, because an int shift by 32 or more
     * would wrap around.
     */
    public static long getLong(byte[] src, int offset) {
        if (offset + 7 >= src.length)
            throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create a long on index: " + offset);
        return (((long) (src[offset] & 0xFF)) << 56)
                | (((long) (src[offset + 1] & 0xFF)) << 48)
                | (((long) (src[offset + 2] & 0xFF)) << 40)
                | (((long) (src[offset + 3] & 0xFF)) << 32)
                | (((long) (src[offset + 4] & 0xFF)) << 24)
                | (((long) (src[offset + 5] & 0xFF)) << 16)
                | (((long) (src[offset + 6] & 0xFF)) << 8)
                | (((long) (src[offset + 7] & 0xFF)));
    }

    /**
     * The high byte lands in bits 8-15, so {0x12, 0x34} gives 0x1234.
     */
    public static short getShort(byte[] src, int offset) {
        if (offset + 1 >= src.length)
            throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create a short on index: " + offset);
        return (short) (((((short) (src[offset] & 0xFF)) << 8))
                | ((short) (src[offset + 1] & 0xFF)));

    }

    public static void fill(byte[] src, byte value) {
        for (int i = 0; i < src.length; i++) {
            src[i] = value;
        }
    }

    /**
     * The unsigned shifts move each byte down to the low bits, and the byte cast keeps only those
     * eight.
     */
    public static void putInt(byte[] src, int offset, int value) {
        if (offset + 3 >= src.length)
            throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create an int on index: " + offset);
        src[offset] = (byte) (value >>> 24);
        src[offset + 1] = (byte) (value >>> 16);
        src[offset + 2] = (byte) (value >>> 8);
        src[offset + 3] = (byte) value;
    }

    public static void putLong(byte[] src, int offset, long value) {
        if (offset + 7 >= src.length)
            throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create a long on index: " + offset);
        src[offset] = (byte) (value >>> 56);
        src[offset + 1] = (byte) (value >>> 48);
        src[offset + 2] = (byte) (value >>> 40);
        src[offset + 3] = (byte) (value >>> 32);
        src[offset + 4] = (byte) (value >>> 24);
        src[offset + 5] = (byte) (value >>> 16);
        src[offset + 6] = (byte) (value >>> 8);
        src[offset + 7] = (byte) value;
    }

    public static void putShort(byte[] src, int offset, short value) {
        if (offset + 1 >= src.length)
            throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create a short on index: " + offset);
        src[offset] = (byte) (value >>> 8);
        src[offset + 1] = (byte) value;
    }

    /**
     * Fills dst[0..3] from bytes 0-15, so src needs at least 16 bytes and dst at least four ints.
     */
    public static void readInts(byte[] src, int[] dst) {
        dst[0] = ByteUtils.getInt(src, 0);
        dst[1] = ByteUtils.getInt(src, 4);
        dst[2] = ByteUtils.getInt(src, 8);
        dst[3] = ByteUtils.getInt(src, 12);
    }

    public static void fillInts(int[] src, int value) {
        for (int i = 0; i < src.length; i++) {
            src[i] = value;
        }
    }

    public static void writeInts(int[] src, byte[] dst) {
        ByteUtils.putInt(dst, 0, src[0]);
        ByteUtils.putInt(dst, 4, src[1]);
        ByteUtils.putInt(dst, 8, src[2]);
        ByteUtils.putInt(dst, 12, src[3]);
    }

    /**
     * Treats src as one big-endian bit string and returns a new array of the same length, shifted
     * by numBits. A positive count moves bits toward the end, a negative one toward the start, and
     * bits pushed out are lost. Example: {0x01, 0x80} shifted by 1 gives {0x00, 0xC0}. Zero takes
     * the second branch and yields a plain copy.
     */
    public static byte[] shiftBits(byte[] src, int numBits) {
        byte[] buf = new byte[src.length];
        final int bitMod = numBits % 8;
        final int byteMod = numBits / 8;
        if (numBits > 0) {
            for (int i = (buf.length - 1), k = (i - byteMod); k >= 0; i--, k--) {
                buf[i] = (byte) ((src[k] & 0xff) >>> bitMod);
                //Copies the bits from the previous index.
                if (k > 0) {
                    // When bitMod is 0, the shift by 8 leaves nothing in the low byte, so
                    // whole-byte shifts just move bytes.
                    buf[i] |= (src[k - 1] << (8 - bitMod));
                }
            }
        } else {
            //Shifts towards the start of the array, taking the bits from the next index.
            int i = 0;
            for (int k = (-byteMod), lBitMod = (-bitMod); k < src.length; i++, k++) {
                buf[i] = (byte) (src[k] << lBitMod);
                if (k + 1 < src.length) {
                    buf[i] |= (byte) ((src[k + 1] & 0xff) >>> (8 - lBitMod));
                }
            }
        }
        return buf;
    }

    /**
     * Right-aligns src into target and returns target. A longer src loses its leading bytes, and a
     * shorter one is zero-padded at the front: {1,2,3} into five bytes gives {0,0,1,2,3}.
     */
    public static byte[] copyTail(byte[] src, byte[] target) {
        int k = src.length - 1;
        int i = target.length - 1;
        //Copy from the end of src into a part of target
        for (; k >= 0 && i >= 0; k--, i--) {
            target[i] = src[k];
        }
        //If numbers of bytes of target and length is different, the remaining is filled with zeroes, thus, padding.
        for (; i >= 0; i--) {
            target[i] = 0;
        }
        return target;
    }

    /**
     * "low level" function which does an OR bit to bit with two byte arrays..
     */

    public static byte[] or(byte[] input1, byte[] input2) {
        // Unlike copyTail, the arrays are aligned at index 0, and bytes past the shorter one are
        // copied unchanged: {0x01} OR {0x10, 0x20} gives {0x11, 0x20}.
        final byte[] longer;
        final byte[] shorter;
        if (input1.length >= input2.length) {
            longer = input1;
            shorter = input2;
        } else {
            longer = input2;
            shorter = input1;
        }
        final byte[] result = new byte[longer.length];
        for (int i = 0; i < shorter.length; i++) {
            result[i] = (byte) (longer[i] | shorter[i]);
        }
        for (int i = shorter.length; i < longer.length; i++) {
            result[i] = longer[i];
        }
        return result;
    }
}

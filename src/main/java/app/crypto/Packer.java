/*
 * Reverses a 24-bit code through a block engine keyed from the session. decrypt24 hands the code
 * to processTriple, which stores it as three little-endian bytes and keys the engine with the tail
 * of the session key. The result is then read back from the same three-byte buffer.
 */
package app.crypto;

public class Packer {

    private static int processTriple(Session session, int code, boolean decrypt) {
        byte[] twentyFourBits = new byte[3];
        int24ToBytes(code & 0xFFFFFF, twentyFourBits);

        byte[] key = tailMultiple6(session.getKey());

        //init
        SquareEngine engine = new SquareEngine();
        engine.makeKey(key, decrypt);
        engine.encryptBlock(twentyFourBits);

        //Converts the 3 bytes back to a 24-bit int
        return bytesToInt24(twentyFourBits) & 0xFFFFFF;
    }

    public static int bytesToInt24(byte[] src) {
        return   ((src[2]  & 0xFF) << 16)
                |((src[1]  & 0xFF) << 8)
                | (src[0]  & 0xFF);
    }

    public static void int24ToBytes(int src, byte[] dst){
        dst[0] = (byte)((src) & 0xFF);
        dst[1] = (byte)((src >>> 8) & 0xFF);
        dst[2] = (byte)((src >>> 16) & 0xFF);
    }

    /**
     * Keeps the last multiple-of-6 bytes. A 16-byte key from Session.getKey gives nbytes 12 and
     * copies bytes 4 to 15, and fewer than 6 bytes give an empty array.
     */
    public static byte[] tailMultiple6(byte[] bytes) {
        int nbytes = ((bytes.length / 6) * 6);
        byte[] result = new byte[nbytes];
        for (int i = 0; i < nbytes; i++) {
            result[i] = bytes[(bytes.length - nbytes) + i];
        }
        return result;
    }

    public static int decrypt24(Session session, int code){
        return processTriple(session, code, true);
    }
}

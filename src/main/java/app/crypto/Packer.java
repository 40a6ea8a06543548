package app.crypto;

public class Packer {

    private static int encryptTriple(Session shPerf, int header, boolean fastExec) {
        byte[] twentyFourBits = new byte[3];
        int24ToBytes(header & 0xFFFFFF, twentyFourBits);

        byte[] key = tailMultiple6(shPerf.getKey());

        //init
        SquareEngine key1 = new SquareEngine();
        key1.makeKey(key, fastExec);
        key1.encryptBlock(twentyFourBits);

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

    public static byte[] tailMultiple6(byte[] bytes) {
        int nbytes = ((bytes.length / 6) * 6);
        byte[] result = new byte[nbytes];
        for (int i = 0; i < nbytes; i++) {
            result[i] = bytes[(bytes.length - nbytes) + i];
        }
        return result;
    }

    public static int encrypt24(Session shPerf, int header){
        return encryptTriple(shPerf, header, true);
    }
}

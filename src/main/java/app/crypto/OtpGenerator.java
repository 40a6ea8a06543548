package app.crypto;

/**
 * HOTP (RFC 4226) over the project's HmacSha1.
 */
public class OtpGenerator {

    /**
     * @param secret           the shared secret
     * @param counter          the moving factor
     * @param digits           number of digits of the code, without the checksum
     * @param addChecksum      appends a Luhn check digit
     * @param truncationOffset offset of the dynamic truncation, or -1 for the one the HMAC gives
     */
    public static String generateOtp(byte[] secret, long counter, int digits, boolean addChecksum,
                                     int truncationOffset) {
        byte[] text = new byte[8];
        ByteUtils.putLong(text, 0, counter);
        HmacSha1 hmac = new HmacSha1();
        hmac.init(secret, 0, secret.length);
        hmac.update(text, 0, text.length);
        byte[] hash = new byte[Sha1Digest.digestLength];
        hmac.doFinal(hash, 0);

        int offset = hash[hash.length - 1] & 0xf;
        if (truncationOffset >= 0 && truncationOffset < hash.length - 4)
            offset = truncationOffset;
        int binary = ByteUtils.getInt(hash, offset) & 0x7fffffff;
        long code = binary % (long) Math.pow(10, digits);
        if (addChecksum)
            code = code * 10 + luhnDigit(code, digits);

        StringBuilder result = new StringBuilder(Long.toString(code));
        while (result.length() < digits + (addChecksum ? 1 : 0))
            result.insert(0, '0');
        return result.toString();
    }

    private static int luhnDigit(long number, int digits) {
        int sum = 0;
        boolean doubled = true;
        for (int i = 0; i < digits; i++, number /= 10, doubled = !doubled) {
            int d = (int) (number % 10);
            if (doubled)
                d = (d * 2 > 9) ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return (10 - sum % 10) % 10;
    }
}

package app.crypto;

/**
 * Seals and opens byte blocks laid out as header (96 bytes), nonce (16 bytes), tag (16 bytes) and ciphertext.
 */

public class SealedBox {

    public static int getPayloadLength(byte[] codeBlock) {
        return codeBlock.length - 128;
    }

    public static void encrypt(byte[] plaintext, byte[] ciphertext, byte[] key, byte[] header, byte[] nonce) {
        encryptWithVersion(plaintext, ciphertext, key, header, nonce, (short) 1);
    }

    public static void encryptWithVersion(byte[] plaintext, byte[] ciphertext, byte[] key, byte[] header, byte[] nonce, short version) {
        if (header == null || nonce == null || plaintext == null || ciphertext == null || key == null) {
            throw new NullPointerException(SecretDecoder.decode(""));
        }
        int sealedLength = getSealedLength(plaintext);
        if (ciphertext.length < sealedLength) {
            throw new IllegalArgumentException(SecretDecoder.decode("") + ciphertext.length +
                    SecretDecoder.decode("") +
                    sealedLength);
        }
        int length = plaintext.length;
        byte[] ciphertextOnly = new byte[length];

        //Checks the minimum header length
        if (header.length < 96) {
            throw new IllegalArgumentException(SecretDecoder.decode("") +
                    header.length +
                    SecretDecoder.decode("") +
                    "96");
        }

        //Checks the minimum nonce length
        if (nonce.length < 16) {
            throw new IllegalArgumentException(SecretDecoder.decode("") +
                    nonce.length +
                    SecretDecoder.decode("") +
                    "16");
        }

        //Initializes the empty Blobs
        byte[] sealedMac = new byte[16];
        byte[] headerMac = new byte[16];

        //Initializes AES128, EAX Cipher and CMAC
        AesEngine seal = new AesEngine();
        EaxCipher eax = new EaxCipher();
        seal.init(key, key.length, version);
        Cmac cmac = new Cmac(seal);

        cmac.reset();
        cmac.update(header, 96, false);
        //Calculates the CMAC TAG for Header. Generates a 128bits. And puts on headerMac
        cmac.getTag(headerMac, 16);

        //Do initialization of the EAX Cipher with AES128 (seal) , with header CMAC Tag as AD,
        eax.init(headerMac, 16, seal);
        //Encrypt the plaintext to EAX Cipher
        eax.encrypt(nonce, nonce.length, plaintext, plaintext.length, ciphertextOnly, sealedMac);

        final int n = 96;
        System.arraycopy(header, 0, ciphertext, 0, n);
        System.arraycopy(nonce, 0, ciphertext, n, nonce.length);
        System.arraycopy(sealedMac, 0, ciphertext, n + nonce.length, 16);
        System.arraycopy(ciphertextOnly, 0, ciphertext, (n + nonce.length + 16), length);
    }

    public static boolean decrypt(byte[] ciphertext, byte[] plaintext, byte[] key) {
        int size = getPayloadLength(ciphertext);
        if (size <= 0) throw new RuntimeException(SecretDecoder.decode("") + ciphertext.length);
        if (plaintext.length < size) throw new RuntimeException(SecretDecoder.decode("") + plaintext.length);

        //Initializes Header
        byte[] header = new byte[96];

        //Initializes Nonce
        byte[] nonce = new byte[16];

        //Initializes the Tag for CMAC Sealed
        byte[] sealedTag = new byte[16];

        //Initializes the CMAC blob for the Header
        byte[] headerMac = new byte[16];

        //Initializes the buffer len (size as the len)
        byte[] ciphertextOnly = new byte[size];

        //Splits the sealed byte array into its parts.
        System.arraycopy(ciphertext, 0, header, 0, 96);
        System.arraycopy(ciphertext, 96, nonce, 0, 16);
        System.arraycopy(ciphertext, 112, sealedTag, 0, 16);
        System.arraycopy(ciphertext, 128, ciphertextOnly, 0, size);

        //Initializes AES128 and EAX Cipher
        AesEngine seal = new AesEngine();
        EaxCipher eax = new EaxCipher();

        //initialized AES128 CMAC Tag4 Header calculation
        seal.init(key, key.length, (short) 2);
        Cmac cmac = new Cmac(seal);
        //Does the actual computation of the Header CMAC Tag.
        cmac.reset();
        cmac.update(header, 96, false);
        cmac.getTag(headerMac, 16);

        //Will decrypt the Envelope (returns a boolean)
        eax.init(headerMac, 16, seal);
        return eax.verify(nonce, 16, ciphertextOnly, size, sealedTag, plaintext);
    }

    public static int getSealedLength(byte[] plaintext) {
        return plaintext.length + 128;
    }
}

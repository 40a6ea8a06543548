package app.crypto;

/**
 * Decoder of the code's hidden strings. No working decoder is kept here: the text is returned as it is.
 */
public class SecretDecoder {
    public static String decode(String text) {
        return text;
    }
}

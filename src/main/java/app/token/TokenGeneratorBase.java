/*
 * Turns a slot number into a decimal token. The code is written as 4 bytes, a 16-byte tag is
 * computed from them with Cmac over AesEngine keyed by the secondary key, and the tag is converted
 * to a decimal string of the requested length.
 */
package app.token;

import app.crypto.AesEngine;
import app.crypto.ByteUtils;
import app.crypto.Cmac;
import app.crypto.DecimalConverter;
import app.profile.Profile;

public abstract class TokenGeneratorBase {

    protected Profile device;

    public TokenGeneratorBase(Profile device) {
        this.device = device;
    }

    protected String encodeToken(int code, int size) {
        byte[] buffer = new byte[4];
        ByteUtils.putInt(buffer, 0, code);
        return toToken(buffer, size);
    }

    protected String toToken(byte[] data, int size) {
        byte[] hash = encryptWithKey(data);
        return DecimalConverter.toDecimalString(hash, size);
    }

    /**
     * Used as the precondition for every keyed operation; a null secondary key means the profile
     * has not logged in.
     */
    protected void requireLogin() {
        if (device.getRecord().getSecondaryKey() == null) {
            throw new IllegalStateException("Tentativa de usar dispositivo sem login");
        }
    }

    protected byte[] encryptWithKey(byte[] data) {
        requireLogin();

        // The secondary key is read again on each call, so a key change applies to the next token.
        byte[] key = device.getRecord().getSecondaryKey().getKey();

        AesEngine cipher = new AesEngine();
        cipher.init(key, key.length, (short) 1);

        Cmac mac = new Cmac(cipher);
        mac.reset();
        mac.update(data, data.length, false);

        // The tag buffer is 16 bytes and the full length is requested.
        byte[] tag = new byte[16];
        mac.getTag(tag, tag.length);
        return tag;
    }
}

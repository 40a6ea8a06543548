/*
 * Holds one private scalar: getPublicKey multiplies it by the base point and deriveKey by a peer's
 * public key, each into a new 32-byte array.
 */
package app.crypto;

import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * An X25519 (RFC 7748) key pair made from a 32-byte private key.
 */
public class KeyState {
    private byte[] privateKey;

    public KeyState(byte[] privateKey) {
        // The array is kept as passed, not copied.
        this.privateKey = privateKey;
    }

    public byte[] getPublicKey() {
        byte[] publicKey = new byte[X25519.POINT_SIZE];
        X25519.scalarMultBase(privateKey, 0, publicKey, 0);
        return publicKey;
    }

    public byte[] deriveKey(byte[] peerKey) {
        byte[] secret = new byte[X25519.POINT_SIZE];
        X25519.scalarMult(privateKey, 0, peerKey, 0, secret, 0);
        return secret;
    }
}

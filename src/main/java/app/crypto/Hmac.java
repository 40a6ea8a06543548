/*
 * Computes HMAC over a digest with 64-byte blocks and keys of up to 64 bytes. init stores the key
 * and absorbs the inner pad, and update feeds message bytes. doFinal wraps the inner hash with the
 * outer pad, then absorbs the inner pad again so the same key can MAC the next message.
 */
package app.crypto;

public class Hmac {

	private BlockDigest digest;

	private byte[] key;

	private byte[] pad;

	private int keyLength;

	public Hmac(BlockDigest digest) {
		this.digest = digest;
		this.key = new byte[64];
		this.pad = new byte[64];
		this.keyLength = 0;
	}

	public void reset() {
		ByteUtils.fill(pad, (byte) 0);
		ByteUtils.fill(key, (byte) 0);
		keyLength = 0;
	}

	public void doFinal(byte[] out, int outOffset) {
        // obtain H(txt)
        digest.doFinal(out, outOffset);

        // H( (K ⨁ opad) + ( H((K ⨁ ipad) ‖ txt) ) )
        // opad = 0x5c repeated byte
        ByteUtils.fill(pad, (byte) 0x5c);

        // xor with key
        for (int i = 0; i < keyLength; i++)
            pad[i] ^= key[i];

        digest.reset();
        digest.update(pad, 0, 64);
        // The inner hash length comes from Sha1Digest, so out needs 20 bytes from outOffset.
        digest.update(out, outOffset, Sha1Digest.digestLength);

        digest.doFinal(out, outOffset);

        absorbInnerPad();
	}

	public void init(byte[] key, int offset, int length) {
		reset();

		if (length > this.key.length)
			throw new RuntimeException(
					"Key has " + length + " bytes, but maximum allowed is 64");

		this.keyLength = length;

		System.arraycopy(key, offset, this.key, 0, length);

		absorbInnerPad();
	}

	// restart the digest with (K ⨁ ipad), ipad = 0x36 repeated byte
	protected void absorbInnerPad() {
		ByteUtils.fill(pad, (byte) 0x36);

		for (int i = 0; i < keyLength; i++)
			pad[i] ^= key[i];

		digest.reset();
		digest.update(pad, 0, this.key.length);
	}

	public void update(byte[] in, int offset, int length) {
		digest.update(in, offset, length);
	}

}

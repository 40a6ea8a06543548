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

	public void doFinal(byte[] out, int ol) {
        // obtain H(txt)
        byte[] txt = this.pad;
        digest.doFinal(out, ol);

        // H( (K ⨁ opad) + ( H((K ⨁ ipad) ‖ txt) ) )
        // opad = 0x5c repeated byte
        ByteUtils.fill(txt, (byte) 0x5c);

        // xor with key
        for (int i = 0; i < keyLength; i++)
            txt[i] ^= key[i];

        digest.reset();
        digest.update(txt, 0, 64);
        digest.update(out, ol, Sha1Digest.digestLength);

        digest.doFinal(out, ol);

        absorbInnerPad();
	}

	public void init(byte[] key, int o, int length) {
		reset();

		if (length > this.key.length)
			throw new RuntimeException(
					"Key has " + length + " bytes, but maximum allowed is 64");

		this.keyLength = length;

		System.arraycopy(key, o, this.key, 0, length);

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

	public void update(byte[] v, int vo, int vl) {
		digest.update(v, vo, vl);
	}

}

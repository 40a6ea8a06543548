/*
 * HMAC bound to its own new SHA-1 digest.
 */
package app.crypto;

public class HmacSha1 extends Hmac {

	public HmacSha1() {
		super(new Sha1Digest());
	}

}

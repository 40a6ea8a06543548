/*
 * Each test feeds the project's own primitives fixed inputs and compares the output with expected
 * hex strings. Where outputs are random, it checks round trips and rejection instead. The cmac and
 * hmac helpers build a fresh engine per call, so tests share no state except the static CMAC
 * inputs and the SecureKeyStore preferences set in the last test.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import b.a.a.b.storage.SecureKeyStore;
import java.nio.charset.StandardCharsets;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The project's crypto against published test vectors. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

	private static final byte[] CMAC_KEY = Hex.decode("2b7e151628aed2a6abf7158809cf4f3c");
	/**
	 * The message is 40 bytes; cmac takes its first 0, 16 or 40 bytes.
	 */
	private static final byte[] CMAC_MESSAGE = Hex.decode("6bc1bee22e409f96e93d7e117393172a"
			+ "ae2d8a571e03ac9c9eb76fac45af8e5130c81c46a35ce411");

	@Test
	public void aesMatchesFips197AppendixC1() {
		AesEngine aes = new AesEngine();
		aes.init(Hex.decode("000102030405060708090a0b0c0d0e0f"), 16, (short) 3);
		int[] plain = new int[4];
		int[] cipher = new int[4];
		ByteUtils.readInts(Hex.decode("00112233445566778899aabbccddeeff"), plain);
		aes.processBlock(plain, cipher);
		byte[] out = new byte[16];
		ByteUtils.writeInts(cipher, out);
		assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", Hex.toHexString(out));
		int[] back = new int[4];
		// decryptBlock takes the output array first, the reverse of processBlock's order.
		aes.decryptBlock(back, cipher);
		assertArrayEquals(plain, back);
	}

	private static String cmac(int length) {
		AesEngine aes = new AesEngine();
		aes.init(CMAC_KEY, 16, (short) 1);
		Cmac cmac = new Cmac(aes);
		cmac.reset();
		// copyOf truncates the message to the prefix; length 0 gives an empty array and so covers
		// the empty-message case.
		cmac.update(java.util.Arrays.copyOf(CMAC_MESSAGE, length), length, false);
		byte[] tag = new byte[16];
		cmac.getTag(tag, 16);
		return Hex.toHexString(tag);
	}

	@Test
	public void cmacMatchesRfc4493() {
		assertEquals("bb1d6929e95937287fa37d129b756746", cmac(0));
		assertEquals("070a16b46b4d4144f79bdd9dd04a287c", cmac(16));
		assertEquals("dfa66747de9ae63030ca32611497c827", cmac(40));
	}

	private static String hmac(byte[] key, String text) {
		HmacSha1 hmac = new HmacSha1();
		hmac.init(key, 0, key.length);
		byte[] in = text.getBytes(StandardCharsets.US_ASCII);
		hmac.update(in, 0, in.length);
		byte[] out = new byte[24];
		// Writing at offset 4 of a 24-byte buffer and comparing bytes 4 to 23 checks that doFinal
		// honours its offset.
		hmac.doFinal(out, 4);
		return Hex.toHexString(java.util.Arrays.copyOfRange(out, 4, 24));
	}

	@Test
	public void sha1AndHmacSha1MatchRfc2202() {
		Sha1Digest sha1 = new Sha1Digest();
		sha1.update("abc".getBytes(StandardCharsets.US_ASCII), 0, 3);
		byte[] digest = new byte[20];
		sha1.doFinal(digest, 0);
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hex.toHexString(digest));
		byte[] key1 = new byte[20];
		java.util.Arrays.fill(key1, (byte) 0x0b);
		assertEquals("b617318655057264e28bc0b6fb378c8ef146be00", hmac(key1, "Hi There"));
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
				hmac("Jefe".getBytes(StandardCharsets.US_ASCII), "what do ya want for nothing?"));
	}

	@Test
	public void hotpMatchesRfc4226AppendixD() {
		String[] expected = { "755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583",
				"399871", "520489" };
		byte[] secret = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
		// Uses 6 digits, no check digit and -1, so the truncation offset comes from the HMAC's
		// last byte, as in generateOtp.
		for (int counter = 0; counter < expected.length; counter++)
			assertEquals(expected[counter], OtpGenerator.generateOtp(secret, counter, 6, false, -1));
	}

	@Test
	public void sealedBoxOpensWhatItSealedAndRefusesAChangedByte() {
		byte[] key = RandomUtil.randomBytes(16);
		byte[] plain = "segredo do token".getBytes(StandardCharsets.US_ASCII);
		byte[] sealed = new byte[SealedBox.getSealedLength(plain)];
		SealedBox.encrypt(plain, sealed, key, RandomUtil.randomBytes(96), RandomUtil.randomBytes(16));
		byte[] opened = new byte[SealedBox.getPayloadLength(sealed)];
		assertTrue(SealedBox.decrypt(sealed, opened, key));
		assertArrayEquals(plain, opened);
		// One bit is flipped at several positions, the last byte included; each changed copy must
		// fail to open.
		for (int at : new int[] { 10, 100, 120, sealed.length - 1 }) {
			byte[] changed = sealed.clone();
			changed[at] ^= 1;
			assertFalse("byte " + at, SealedBox.decrypt(changed, opened, key));
		}
	}

	@Test
	public void slotEncryptedWithSquareEngineComesBackFromPacker() {
		byte[] key = RandomUtil.randomBytes(32);
		// The slots cover zero, a middle value and 0xFFFFFF, the largest 24-bit value.
		for (int slot : new int[] { 0, 502795, 0xFFFFFF }) {
			byte[] block = new byte[3];
			Packer.int24ToBytes(slot, block);
			SquareEngine engine = new SquareEngine();
			engine.makeKey(Packer.tailMultiple6(java.util.Arrays.copyOf(key, 16)), false);
			engine.encryptBlock(block);
			int encrypted = Packer.bytesToInt24(block);
			assertNotEquals(slot, encrypted);
			// The engine was keyed from the first 16 bytes, while decrypt24 gets a Session built
			// from all 32, so this passes only if Packer derives an equal engine key.
			assertEquals(slot, Packer.decrypt24(new Session(key), encrypted));
		}
	}

	@Test
	public void keyVersion2IsStableAndItsPartsAreStoredSealed() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences preferences = context.getSharedPreferences("chaves", Context.MODE_PRIVATE);
		// Points the static preferences at this test's store so the reads below see what
		// getKeyBytes wrote.
		SecureKeyStore.preferences = preferences;
		byte[] key = SecureKeyStore.getKeyBytes(context, 2);
		assertEquals(20, key.length);
		assertArrayEquals(key, SecureKeyStore.getKeyBytes(context, 2));

		String primary = SecureKeyStore.decryptWithDeviceId(preferences.getString("SKEY", null), context);
		String secondary = SecureKeyStore.decryptWithFixedKey(preferences.getString("SKEY2", null));
		assertEquals(36, primary.length());
		// The stored strings must not contain the decrypted parts, and the key must equal SHA-1 of
		// the two parts joined, which also accounts for its 20 bytes.
		assertFalse(preferences.getString("SKEY", "").contains(primary));
		assertFalse(preferences.getString("SKEY2", "").contains(secondary));
		assertArrayEquals(key, SecureKeyStore.sha1(primary + secondary));
	}
}

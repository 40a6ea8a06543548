/*
 * Checks what profiles leave on disk and across restarts. It covers the PIN rules at setup and the
 * token key being stored only sealed under a hash of the PIN. It also covers the rename rules,
 * deleting a profile along with its icon, restarts that keep profiles and PINs, and upgrading a
 * version 1 database. The private helpers read token.db directly and open each record's outer seal
 * with the device storage key, so the checks look past the app's own views.
 */
package br.com.quatelio.android.mtoken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.crypto.RandomUtil;
import app.crypto.SealedBox;
import app.flags.time.TimeSlots;
import app.profile.Profile;
import b.a.a.b.storage.SecureKeyStore;
import br.com.quatelio.android.mtoken.config.PINConfigActivity;
import br.com.quatelio.android.mtoken.config.RenomearActivity;
import br.com.quatelio.android.mtoken.dispositivo.OTPActivity;
import br.com.quatelio.android.mtoken.icons.IconRepository;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfilesTest extends AppTestBase {

	private static byte[] pinHash(int pin) throws Exception {
		// The PIN is packed as a 4-byte big-endian int and hashed with SHA-1, cut to 16 bytes; PIN
		// 1357 is hashed as the bytes 00 00 05 4D.
		return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(ByteBuffer.allocate(4).putInt(pin).array()), 16);
	}

	private static byte[] storageKey() {
		// The first 16 bytes of key slot 0 open the outer seal of each stored record.
		return Arrays.copyOf(SecureKeyStore.getKeyBytes(RuntimeEnvironment.getApplication(), 0), 16);
	}

	/** The plain record that token.db holds for a name. */
	private static byte[] storedRecord(String name) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("token.db").getPath(), null, 0);
		// The test fails when no row has the name; if several rows have it, only the first is
		// read.
		Cursor c = db.rawQuery("select data from perfis where nome=?", new String[] { name });
		assertTrue(c.moveToFirst());
		byte[] sealed = c.getBlob(0);
		c.close();
		db.close();
		// The plain buffer is sized from the sealed blob, and a false result from decrypt fails
		// the test.
		byte[] plain = new byte[SealedBox.getPayloadLength(sealed)];
		assertTrue(SealedBox.decrypt(sealed, plain, storageKey()));
		return plain;
	}

	private static boolean contains(byte[] data, byte[] part) {
		// Slides a window as long as part over data. An empty part matches at offset 0, and a part
		// longer than data never matches.
		for (int i = 0; i + part.length <= data.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part))
				return true;
		return false;
	}

	@Test
	public void pinIsSetAfterActivationAndSealsTheKey() throws Exception {
		startApp();
		PINConfigActivity p = activateUntilPin("Conta", 0);
		// Too few digits, a mismatched confirmation and an empty PIN each get their own dialog
		// before a valid PIN is accepted.
		setPin(p, "12", "12");
		assertDialog(p, R.string.pinconfig_digitos);
		setPin(p, "1234", "4321");
		assertDialog(p, R.string.pinconfig_diferentes);
		setPin(p, "", "");
		assertDialog(p, R.string.pinconfig_obrigatorio);
		setPin(p, "1357", "1357");
		assertDialog(p, R.string.pinconfig_sucesso);

		byte[] record = storedRecord("Conta");
		// Not even the first half of the key may appear in plain form in the record.
		assertFalse(contains(record, Arrays.copyOf(issued.key, 16)));
		// The last 160 bytes of the record are taken as the key sealed under the PIN hash. They
		// open to the 32-byte issued key with PIN 1357 and fail to open with 1358.
		byte[] sealedKey = Arrays.copyOfRange(record, record.length - 160, record.length);
		byte[] key = new byte[32];
		assertTrue(SealedBox.decrypt(sealedKey, key, pinHash(1357)));
		assertArrayEquals(issued.key, key);
		assertFalse(SealedBox.decrypt(sealedKey, key, pinHash(1358)));
	}

	@Test
	public void renameFollowsTheNameRulesAndLasts() throws Exception {
		startApp();
		activate("Outra", 0, "1111");
		OTPActivity otp = activate("Conta", 0, "1234");
		shadowOf(otp).clickMenuItem(260);
		RenomearActivity r = launched(otp, RenomearActivity.class);
		// An empty name, a name differing only in case from an existing one, and a name with
		// punctuation are each refused with their own dialog. The typed text also serves as the
		// assertion message.
		for (String[] c : new String[][] { { "", "renomear_invalido" }, { "outra", "renomear_emuso" },
				{ "Conta!", "renomear_invalido" } }) {
			type(r, R.id.renomear_field, c[0]);
			click(r, R.id.ok_button);
			assertEquals(c[0], r.getString(r.getResources().getIdentifier(c[1], "string", r.getPackageName())),
					dialogMessage());
		}
		type(r, R.id.renomear_field, "Nova");
		click(r, R.id.ok_button);
		assertDialog(r, R.string.renomear_sucesso);
		backToMain();
		// The listed name becomes the new name followed by the token reference.
		String renamed = "Nova " + issued.reference;
		assertTrue(listed().toString(), listed().contains(renamed));
		startApp();
		assertTrue(listed().contains(renamed));
		// There are still two profiles after the restart, so the rename added no copy.
		assertEquals(2, listed().size());
	}

	@Test
	public void deleteRemovesTheProfileAndItsIcon() throws Exception {
		startApp();
		OTPActivity otp = activate("Conta", 0, "1234");
		shadowOf(otp).clickMenuItem(273);
		// Picking icon 2 is confirmed through IconRepository before the delete, so the later id 0
		// shows the icon mapping went away with the profile.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(2, IconRepository.getIconForProfile(new Profile("Conta"), context).getId());
		shadowOf(otp).clickMenuItem(258);
		assertDialog(otp, R.string.apagar_info);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(otp.isFinishing());
		backToMain();
		assertTrue(listed().isEmpty());
		assertEquals(0, IconRepository.getIconForProfile(new Profile("Conta"), context).getId());
		startApp();
		assertTrue(listed().isEmpty());
	}

	@Test
	public void restartKeepsProfilesAndTheirPins() throws Exception {
		startApp();
		activate("Conta", 0, "1234");
		byte[] first = issued.key;
		activate("Outra", 1, "5678");
		backToMain();
		String before = listed().toString();
		startApp();
		assertEquals(before, listed().toString());
		// These tests do not fix the list order after a restart, so each profile's index is chosen
		// from its name.
		assertNotNull(login(tapProfile(listed().get(0).startsWith("Conta") ? 0 : 1), "1234"));
		int since = TimeSlots.currentSlot(0);
		OTPActivity otp = login(tapProfile(listed().get(0).startsWith("Outra") ? 0 : 1), "5678");
		assertCode(otp, issued.key, 1, since, 0);
	}

	@Test
	public void version1DatabaseIsUpgradedUnderItsPins() throws Exception {
		byte[] key = RandomUtil.randomBytes(32);
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("token.db"), null);
		db.execSQL("create table perfis( _id integer primary key autoincrement, nome text not null, data blob not null);");
		for (Object[] row : new Object[][] { { "Antiga", 4321, true }, { "SemPin", 0, false } }) {
			// The record holds a long 12345678, a short 1, a byte 16, the 32-byte key, a zero
			// long, the PIN as an int, a flag byte for whether a PIN is set, and a zero byte:
			// 8+2+1+32+8+4+1+1 = 57.
			byte[] plain = ByteBuffer.allocate(57).putLong(12345678L).putShort((short) 1).put((byte) 16).put(key)
					.putLong(0).putInt((Integer) row[1]).put((byte) ((Boolean) row[2] ? 1 : 0)).put((byte) 0).array();
			byte[] sealed = new byte[SealedBox.getSealedLength(plain)];
			SealedBox.encrypt(plain, sealed, storageKey(), RandomUtil.randomBytes(96), RandomUtil.randomBytes(16));
			ContentValues values = new ContentValues();
			values.put("nome", (String) row[0]);
			values.put("data", sealed);
			db.insert("perfis", null, values);
		}
		// The database is marked as version 1, so the app finds an older schema when it next opens
		// the file.
		db.setVersion(1);
		db.close();

		startApp();
		// Only the row with a PIN is listed after startup, named with its reference; the PIN-less
		// row does not appear.
		assertEquals("[Antiga 12345678]", listed().toString());
		assertFalse(contains(storedRecord("Antiga"), Arrays.copyOf(key, 16)));
		int since = TimeSlots.currentSlot(0);
		// PIN 4321 still opens the upgraded profile and yields codes of kind 1 from the old key.
		assertCode(login(tapProfile(0), "4321"), key, 1, since, 0);
	}
}

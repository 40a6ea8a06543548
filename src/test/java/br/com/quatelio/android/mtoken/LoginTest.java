/*
 * Drives the login screen of one activated profile through its PIN outcomes. A right PIN reaches
 * the code screen, each wrong PIN reports the tries left, and the fifth wrong one removes the
 * profile for good. The help button opens the about screen.
 */
package br.com.quatelio.android.mtoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.flags.time.TimeSlots;
import br.com.quatelio.android.mtoken.login.LoginActivity;
import br.com.quatelio.android.mtoken.sobre.SobreActivity;
import org.junit.Before;
import org.junit.Test;

public class LoginTest extends AppTestBase {

	@Before
	public void activateOne() throws Exception {
		startApp();
		// Each test starts with one profile named Conta, with code kind 1 and PIN 2468, listed at
		// position 0.
		activate("Conta", 1, "2468");
	}

	@Test
	public void rightPinOpensTheOtpScreen() throws Exception {
		LoginActivity login = tapProfile(0);
		assertEquals("Conta", text(login, R.id.perfil_nome));
		// The slot is read before logging in, so it is the earliest slot the shown code may come
		// from.
		int since = TimeSlots.currentSlot(0);
		assertCode(login(login, "2468"), issued.key, 1, since, 0);
	}

	@Test
	public void wrongPinSaysHowManyTriesRemain() {
		LoginActivity login = tapProfile(0);
		assertNull(login(login, "1111"));
		// Tries left count down from 4 after the first wrong PIN.
		assertEquals(login.getString(R.string.login_pin_invalido, 4), dialogMessage());
		assertNull(login(login, "2222"));
		assertEquals(login.getString(R.string.login_pin_invalido, 3), dialogMessage());
	}

	@Test
	public void fifthWrongPinRemovesTheProfile() {
		LoginActivity login = tapProfile(0);
		for (int i = 0; i < 4; i++)
			login(login, "0000");
		assertEquals(login.getString(R.string.login_pin_invalido, 1), dialogMessage());
		// The fifth try is typed and submitted step by step, so the disabling dialog can be
		// checked and confirmed.
		type(login, R.id.login_pin, "0000");
		click(login, R.id.ok_button);
		assertDialog(login, R.string.login_desativado);
		pressOk();
		returnResult(main, login);
		assertTrue(listed().isEmpty());
		// A fresh start shows the removal was stored, and not only dropped from the list on
		// screen.
		startApp();
		assertTrue(listed().isEmpty());
	}

	@Test
	public void helpButtonOpensTheAboutScreen() {
		click(main, R.id.button_ajuda);
		SobreActivity about = launched(main, SobreActivity.class);
		assertEquals("Security\nVersão 1.0", text(about, R.id.sobre_texto));
	}
}

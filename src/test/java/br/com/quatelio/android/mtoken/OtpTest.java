/*
 * Exercises the code screen reached after activation. It covers the code for the current slot and
 * the new code at the next slot, resync by a server code, the icon choice, a PIN change from the
 * menu, the stored address list, leaving on screen off, and the error shown when the clock lies
 * before the slot base. Each test starts the app fresh and activates through the base class
 * helpers. The server's issued record supplies the key and reference that each check compares
 * against.
 */
package br.com.quatelio.android.mtoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import app.flags.time.TimeSlots;
import app.profile.ProfileManager;
import br.com.quatelio.android.mtoken.address.AddressActivity;
import br.com.quatelio.android.mtoken.address.AddressStore;
import br.com.quatelio.android.mtoken.config.PINConfigActivity;
import br.com.quatelio.android.mtoken.config.RessincronizarActivity;
import br.com.quatelio.android.mtoken.dispositivo.OTPActivity;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

// app.timer runs on Robolectric's clock, so the OTP screen's ProgressTimer can be moved on
@Config(instrumentedPackages = "app.timer")
public class OtpTest extends AppTestBase {

	@Before
	public void start() {
		startApp();
	}

	@Test
	public void showsTheCodeOfTheSlotAndANewOneAtTheNextSlot() throws Exception {
		int since = TimeSlots.currentSlot(0);
		// A kind 1 activation whose reference must appear on screen comes first, then a kind 0
		// activation is checked in the same test.
		OTPActivity otp = activate("Hotp", 1, "1234");
		assertEquals(String.valueOf(issued.reference), text(otp, R.id.otp_ref_value));
		assertCode(otp, issued.key, 1, since, 0);

		since = TimeSlots.currentSlot(0);
		otp = activate("Cmac", 0, "1234");
		assertCode(otp, issued.key, 0, since, 0);
		int slot = TimeSlots.currentSlot(0);
		String first = text(otp, R.id.otp_field);
		// The next slot starts at the base plus (slot + 1) times 36 000 ms; for example, slot 10
		// ends at base + 396 000 ms.
		long nextSlotStart = 1_175_385_600_000L + (slot + 1) * 36_000L;
		// Real time must pass the slot edge, while the looper idle below only moves Robolectric's
		// clock for the timer. The 50 ms margin keeps the slot read from landing just short of the
		// edge.
		Thread.sleep(Math.max(0, nextSlotStart - System.currentTimeMillis()) + 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
		assertEquals(expectedCode(issued.key, 0, slot + 1), text(otp, R.id.otp_field));
		// The new code must also differ from the one shown before the edge.
		assertTrue(!first.equals(text(otp, R.id.otp_field)));
	}

	@Test
	public void resyncMovesTheCodeToTheServersSlot() throws Exception {
		OTPActivity otp = activate("Conta", 0, "1234");
		// This menu item opens the resync screen, as the launched check right after it shows.
		shadowOf(otp).clickMenuItem(264);
		RessincronizarActivity r = launched(otp, RessincronizarActivity.class);
		// A code with a letter in it is refused with the invalid dialog before a real code is
		// tried.
		type(r, R.id.ressinc_field, "12a4");
		click(r, R.id.ok_button);
		assertDialog(r, R.string.ressinc_invalido);
		int since = TimeSlots.currentSlot(0);
		// The server encrypts the slot five ahead of now with the token key, so after the resume,
		// codes must come from that shifted slot.
		type(r, R.id.ressinc_field, server.resyncCode(issued.reference, 5));
		click(r, R.id.ok_button);
		assertDialog(r, R.string.ressinc_sucesso);
		pressOk();
		pauseAndResume(otp);
		assertCode(otp, issued.key, 0, since, 5);
	}

	@Test
	public void pickedIconIsKeptAndListed() throws Exception {
		OTPActivity otp = activate("Conta", 0, "1234");
		// This menu item opens the icon picker; choosing entry 1 must set the icon and still show
		// it after a restart.
		shadowOf(otp).clickMenuItem(273);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, picker.getListView().getAdapter().getCount());
		assertEquals("Banco Exemplo", picker.getListView().getAdapter().getItem(1).toString());
		shadowOf(picker).clickOnItem(1);
		startApp();
		ListView list = (ListView) main.findViewById(R.id.listview_chaves);
		ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.perfil_icone);
		// The icon is compared through the resource its drawable was made from, since drawables
		// have no value equality.
		assertEquals(R.drawable.ic_chave_bradesco, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void pinChangedFromTheMenuOpensTheProfileAfterARestart() throws Exception {
		OTPActivity otp = activate("Conta", 0, "1234");
		shadowOf(otp).clickMenuItem(272);
		PINConfigActivity p = launched(otp, PINConfigActivity.class);
		setPin(p, "9876", "9876");
		assertDialog(p, R.string.pinconfig_sucesso);
		backToMain();
		// The old PIN fails and the new one opens the profile both before and after a restart, so
		// the new PIN was stored and not only held in memory.
		assertNull(login(tapProfile(0), "1234"));
		assertNotNull(login(tapProfile(0), "9876"));
		startApp();
		assertNull(login(tapProfile(0), "1234"));
		assertNotNull(login(tapProfile(0), "9876"));
	}

	@Test
	public void addressScreenKeepsTypedAndDeletedAddresses() {
		AddressActivity a = Robolectric.buildActivity(AddressActivity.class).setup().get();
		// Two default addresses exist before anything is typed.
		assertEquals(Arrays.asList("http://validation.example/dt/XXX.iphone", "http://lab.example/sd/XXX.iphone"),
				AddressStore.getAll(a));
		String typed = "http://outro.example/dt/XXX.iphone";
		// The same address typed twice is stored once: two defaults plus the typed one give 3.
		for (int i = 0; i < 2; i++) {
			a = Robolectric.buildActivity(AddressActivity.class).setup().get();
			type(a, R.id.endereco_field, typed);
			click(a, R.id.ok_button);
			assertEquals(typed, shadowOf(a).getResultIntent().getStringExtra("endereco"));
		}
		assertEquals(3, AddressStore.getAll(a).size());

		a = Robolectric.buildActivity(AddressActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listview_enderecos);
		// A long press on row 1 asks to delete it. Confirming removes the second default and
		// leaves the first default and the typed address, in that order.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertDialog(a, R.string.endereco_apagar);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("http://validation.example/dt/XXX.iphone", typed), AddressStore.getAll(a));
		// Going back returns the first remaining address as the result.
		a.onBackPressed();
		assertEquals("http://validation.example/dt/XXX.iphone", shadowOf(a).getResultIntent().getStringExtra("endereco"));
	}

	@Test
	public void screenOffBringsTheListBack() throws Exception {
		OTPActivity otp = activate("Conta", 0, "1234");
		// Screen off sends the app back to the profile list, so the next started activity is the
		// main one.
		otp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		Intent next = shadowOf(otp).getNextStartedActivity();
		assertEquals(MTokenActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void clockBeforeApril2007ShowsErroOnce() throws Exception {
		OTPActivity otp = activate("Conta", 0, "1234");
		// This offset sets the app's clock one hour (3 600 000 ms) before the slot base, where no
		// slot can be computed.
		long offset = 1_175_385_600_000L - System.currentTimeMillis() - 3_600_000L;
		ProfileManager.getInstance().storeTimeOffset(offset, ProfileManager.getInstance().findProfile("Conta"));
		int dialogs = ShadowDialog.getShownDialogs().size();
		pauseAndResume(otp);
		assertEquals("ERRO", text(otp, R.id.otp_field));
		assertDialog(otp, R.string.erro_data);
		// A second resume must not show the error dialog again, so there is exactly one more
		// dialog in all than before.
		pauseAndResume(otp);
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
	}
}

package br.com.quatelio.android.mtoken;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import activation.ActivationServer;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.profile.ProfileManager;
import br.com.quatelio.android.mtoken.ativacao.AtivacaoActivity;
import br.com.quatelio.android.mtoken.config.PINConfigActivity;
import br.com.quatelio.android.mtoken.dispositivo.OTPActivity;
import br.com.quatelio.android.mtoken.login.LoginActivity;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app through its screens, from MTokenActivity, with the activation stand-in behind the
 * JVM proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ActivationServer server;
	protected MTokenActivity main;
	protected org.robolectric.android.controller.ActivityController<MTokenActivity> mainController;
	/** What the stand-in issued for the last activation. */
	protected ActivationServer.Issued issued;

	@BeforeClass
	public static void startServer() throws IOException {
		server = new ActivationServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Starts the app as a new process would: a new ProfileManager over the same token.db. */
	protected MTokenActivity startApp() {
		ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
		mainController = Robolectric.buildActivity(MTokenActivity.class).setup();
		main = mainController.get();
		return main;
	}

	/** Brings the main screen back to the front, which lists the profiles afresh. */
	protected void backToMain() {
		mainController.pause().resume();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The activity that {@code from} started last, created and resumed. */
	protected static <T extends Activity> T launched(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<T> controller =
				Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> controllers =
			new java.util.HashMap<>();

	/** Leaves a screen and comes back to it. */
	protected static void pauseAndResume(Activity a) {
		controllers.get(a).pause().resume();
		idle();
	}

	/** Hands a finished screen's result back to the screen that started it for a result. */
	protected static void returnResult(Activity to, Activity from) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	protected static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected static void assertDialog(Activity a, int messageId) {
		assertEquals(a.getString(messageId), dialogMessage());
	}

	protected static void pressDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	protected static void pressOk() {
		pressDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** The names and references that the main screen's list shows. */
	protected List<String> listed() {
		ListView list = (ListView) main.findViewById(R.id.listview_chaves);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.perfil_nome)).getText() + " "
					+ ((TextView) row.findViewById(R.id.perfil_refvalue)).getText());
		}
		return rows;
	}

	/** Opens the activation screen from the new-key button and gives the name. */
	protected AtivacaoActivity startActivation(String name) {
		click(main, R.id.button_nova_chave);
		AtivacaoActivity a = launched(main, AtivacaoActivity.class);
		type(a, R.id.ativacao_nome, name);
		click(a, R.id.ativacao_nome_button);
		return a;
	}

	/** Sends code 1 and waits for the background request to end. */
	protected static void sendCode1(AtivacaoActivity a, String code1) throws InterruptedException {
		type(a, R.id.ativacao_cod1_part1, code1.substring(0, Math.min(5, code1.length())));
		type(a, R.id.ativacao_cod1_part2, code1.substring(Math.min(5, code1.length())));
		click(a, R.id.ativacao_cod1_button);
		// while the request runs, neither code's button is enabled
		for (int i = 0; i < 500 && !a.findViewById(R.id.ativacao_cod1_button).isEnabled()
				&& !a.findViewById(R.id.ativacao_cod2_button).isEnabled(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	protected static void sendCode2(AtivacaoActivity a, String code2) {
		type(a, R.id.ativacao_cod2_part1, code2.substring(0, 4));
		type(a, R.id.ativacao_cod2_part2, code2.substring(4));
		click(a, R.id.ativacao_cod2_button);
	}

	/** An activation from the main screen up to the PIN screen that the list opens for it. */
	protected PINConfigActivity activateUntilPin(String name, int codeKind) throws InterruptedException {
		AtivacaoActivity a = startActivation(name);
		String code1 = server.register(codeKind);
		sendCode1(a, code1);
		issued = server.issuedFor(code1);
		sendCode2(a, issued.code2);
		assertDialog(a, R.string.ativacao_sucesso);
		pressOk();
		returnResult(main, a);
		return launched(main, PINConfigActivity.class);
	}

	/** Types the PIN twice and confirms; returns to the caller on success. */
	protected void setPin(PINConfigActivity p, String pin, String confirmation) {
		type(p, R.id.pinconfig_pin1, pin);
		type(p, R.id.pinconfig_pin2, confirmation);
		click(p, R.id.pinconfig_okbutton);
	}

	/** A whole activation with a new PIN, from the main screen to the OTP screen it ends on. */
	protected OTPActivity activate(String name, int codeKind, String pin) throws InterruptedException {
		PINConfigActivity p = activateUntilPin(name, codeKind);
		setPin(p, pin, pin);
		assertDialog(p, R.string.pinconfig_sucesso);
		pressOk();
		returnResult(main, p);
		return launched(main, OTPActivity.class);
	}

	/** Taps a row of the main screen's list: a profile with a PIN opens the login screen. */
	protected LoginActivity tapProfile(int row) {
		ListView list = (ListView) main.findViewById(R.id.listview_chaves);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle();
		return launched(main, LoginActivity.class);
	}

	/** Types a PIN on the login screen; a right one opens the OTP screen, which is returned. */
	protected OTPActivity login(LoginActivity login, String pin) {
		type(login, R.id.login_pin, pin);
		click(login, R.id.ok_button);
		if (!login.isFinishing())
			return null;
		returnResult(main, login);
		return shadowOf(main).peekNextStartedActivity() == null ? null : launched(main, OTPActivity.class);
	}

	/** Asserts the OTP screen shows the code of a slot from {@code since} to now, {@code ahead} slots on. */
	protected static void assertCode(OTPActivity otp, byte[] key, int codeKind, int since, int ahead) throws Exception {
		String shown = text(otp, R.id.otp_field);
		for (int slot = since; slot <= app.flags.time.TimeSlots.currentSlot(0); slot++)
			if (shown.equals(expectedCode(key, codeKind, slot + ahead)))
				return;
		org.junit.Assert.fail(shown);
	}

	/** The code of a slot, computed apart from the app: CMAC-AES (BouncyCastle) or HOTP (javax.crypto). */
	protected static String expectedCode(byte[] key, int codeKind, int slot) throws Exception {
		BigInteger value;
		if (codeKind == 0) {
			CMac cmac = new CMac(new AESEngine());
			cmac.init(new KeyParameter(key, 0, 16));
			byte[] in = BigInteger.valueOf(slot).toByteArray();
			byte[] block = new byte[4];
			System.arraycopy(in, 0, block, 4 - in.length, in.length);
			cmac.update(block, 0, 4);
			byte[] tag = new byte[16];
			cmac.doFinal(tag, 0);
			value = new BigInteger(1, tag);
		} else {
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
			mac.init(new javax.crypto.spec.SecretKeySpec(key, 0, 20, "HmacSHA1"));
			byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(slot).array());
			int o = h[19] & 0xf;
			value = BigInteger.valueOf(java.nio.ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff);
		}
		return String.format("%06d", value.mod(BigInteger.valueOf(1000000)).longValue());
	}
}

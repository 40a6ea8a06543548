package br.com.quatelio.android.mtoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import app.flags.time.TimeSlots;
import br.com.quatelio.android.mtoken.ativacao.AtivacaoActivity;
import br.com.quatelio.android.mtoken.dispositivo.OTPActivity;
import org.junit.Before;
import org.junit.Test;

public class ActivationTest extends AppTestBase {

	@Before
	public void start() {
		startApp();
	}

	@Test
	public void fullActivationEndsOnTheOtpScreenWithACode() throws Exception {
		OTPActivity otp = activate("Conta", 0, "1234");
		assertDialog(otp, R.string.otp_primeiroacesso);
		long reference = Long.parseLong(text(otp, R.id.otp_ref_value));
		int before = TimeSlots.currentSlot(0);
		String shown = text(otp, R.id.otp_field);
		int after = TimeSlots.currentSlot(0);
		byte[] key = issued.key;
		assertEquals(issued.reference, reference);
		assertTrue(shown, shown.equals(expectedCode(key, 0, before)) || shown.equals(expectedCode(key, 0, after)));
		assertEquals("[Conta " + reference + "]", listed().toString());
	}
}

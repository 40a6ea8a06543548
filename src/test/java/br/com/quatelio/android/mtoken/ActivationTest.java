package br.com.quatelio.android.mtoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.widget.TextView;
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
		// Taken before activating, so assertCode accepts any slot from here to now, even if a slot
		// ends mid-test.
		int since = TimeSlots.currentSlot(0);
		OTPActivity otp = activate("Conta", 0, "1234");
		assertDialog(otp, R.string.otp_primeiroacesso);
		long reference = Long.parseLong(text(otp, R.id.otp_ref_value));
		assertEquals(issued.reference, reference);
		assertCode(otp, issued.key, 0, since, 0);
		assertEquals("[Conta " + reference + "]", listed().toString());
	}

	@Test
	public void refusedCode1OpensCode1Again() throws Exception {
		AtivacaoActivity a = startActivation("Conta");
		sendCode1(a, "0000000000");
		assertDialog(a, R.string.inicializacao_erro_codigo);
		assertTrue(a.findViewById(R.id.ativacao_cod1_part1).isEnabled());

		String code1 = server.register(1);
		sendCode1(a, code1);
		// The code already used for "Conta" is sent again from a new activation and is refused
		// with a different message than the unknown code got.
		a = startActivation("Outra");
		sendCode1(a, code1);
		assertDialog(a, R.string.inicializacao_erro_invalido);
	}

	@Test
	public void code1OfOtherThanTenDigitsIsRefused() throws Exception {
		AtivacaoActivity a = startActivation("Conta");
		sendCode1(a, "123456789");
		assertDialog(a, R.string.ativacao_cod1invalido);
	}

	@Test
	public void unreachableServerGivesAnIoError() throws Exception {
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			AtivacaoActivity a = startActivation("Conta");
			sendCode1(a, server.register(0));
			assertDialog(a, R.string.ativacao_erroio);
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		}
	}

	@Test
	public void wrongCheckDigitOfCode2OpensCode2Again() throws Exception {
		AtivacaoActivity a = startActivation("Conta");
		String code1 = server.register(0);
		sendCode1(a, code1);
		String code2 = server.issuedFor(code1).code2;
		// Replaces the eighth digit d with (d + 1) % 10, e.g. 9 becomes 0, so only that digit
		// differs.
		sendCode2(a, code2.substring(0, 7) + (char) ('0' + (code2.charAt(7) - '0' + 1) % 10));
		assertDialog(a, R.string.ativacao_cod2_invalido);
		assertTrue(a.findViewById(R.id.ativacao_cod2_part1).isEnabled());
		sendCode2(a, code2);
		assertDialog(a, R.string.ativacao_sucesso);
	}

	@Test
	public void nameInUseIsRefused() throws Exception {
		activate("Conta", 0, "1234");
		// This name differs from "Conta" only in case, which still counts as in use.
		AtivacaoActivity a = startActivation("CONTA");
		assertDialog(a, R.string.renomear_emuso);
		assertTrue(a.findViewById(R.id.ativacao_nome).isEnabled());
		assertEquals(InputType.TYPE_CLASS_TEXT,
				((TextView) a.findViewById(R.id.ativacao_nome)).getInputType() & InputType.TYPE_MASK_CLASS);
	}
}

/*
 * onCreate marks the window secure, binds the views and then sets up the screen, which needs the
 * bound fields. The OK button runs login, which reads and clears the PIN field, checks its length
 * and hands the number to tokenManager.verifyPin. The result either returns the name to the
 * caller, reports the tries left, or shows a dialog whose button closes the screen.
 */
package br.com.quatelio.android.mtoken.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.profile.OperationResult;
import app.timer.DigitsOnlyWatcher;
import br.com.quatelio.android.mtoken.R;
import br.com.quatelio.android.mtoken.ui.BaseTokenActivity;
import br.com.quatelio.android.mtoken.ui.DialogUtils;

/**
 * Screen for typing the 4-digit PIN of a profile. On success it returns the profile name in the
 * "perfil" extra.
 */
public class LoginActivity extends BaseTokenActivity {
	private TextView nameView;
	private TextView refView;
	private EditText pinField;
	private Button okButton;

	private void setUpScreen() {
		nameView.setText(profile.getName());
		refView.setText("(Ref: " + profile.getRecord().getReference() + ")");
		pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		pinField.addTextChangedListener(new DigitsOnlyWatcher(pinField));
		okButton.setOnClickListener(new LoginClickListener());
		pinField.requestFocus();
		// Keeps the soft keyboard shown so the PIN can be typed at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	private void bindViews() {
		nameView = findViewById(R.id.perfil_nome);
		refView = findViewById(R.id.perfil_refvalue);
		pinField = findViewById(R.id.login_pin);
		okButton = findViewById(R.id.ok_button);
	}

	/**
	 * verifyPin decides: a failure with tries left says how many remain; with none left the
	 * profile is already removed and the screen goes back to the list.
	 */
	private void login() {
		String pin = pinField.getText().toString();
		// The field is cleared before any check, so each attempt, right or wrong, starts from an
		// empty field.
		pinField.setText("");
		// A PIN of another length, e.g. "123", only gets the alert; verifyPin is not called, so no
		// try is used.
		if(pin.length() != 4) {
			DialogUtils.showErrorDialog(this, R.string.alerta, R.string.pinconfig_digitos);
			return;
		}
		OperationResult result = tokenManager.verifyPin(Integer.parseInt(pin), profile);
		if(result.isSuccess()) {
			Intent resultIntent = new Intent();
			// The main screen receives this name on return and then opens the OTP screen.
			resultIntent.putExtra("perfil", profile.getName());
			setResult(RESULT_OK, resultIntent);
			finish();
		} else if(result.getRemaining() > 0) {
			DialogUtils.showAlertText(this, getString(R.string.login_pin_invalido, result.getRemaining()));
		} else {
			DialogUtils.showLoginDisabledDialog(this, new DisabledDialogListener());
		}
	}

	class LoginClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			login();
		}
	}

	class DisabledDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	}

	@Override
	public boolean listensScreenOff() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.login);
		bindViews();
		setUpScreen();
	}
}

/*
 * Lets the user set a four-digit PIN for the current profile or, where the policy allows, save
 * none. bindViews must run before setUpScreen, which wires the watchers and listeners and assigns
 * tokenManager. The confirm button goes through onConfirm to either validatePin or
 * requestPinSetup. Both paths reach savePin, which passes the entry to changePassword and shows a
 * success dialog. Dismissing that dialog returns the profile name under "perfil" with RESULT_OK
 * and closes the screen.
 */
package br.com.quatelio.android.mtoken.config;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.profile.ProfileManager;
import app.timer.DigitsOnlyWatcher;
import br.com.quatelio.android.mtoken.R;
import br.com.quatelio.android.mtoken.ui.BaseTokenActivity;
import br.com.quatelio.android.mtoken.ui.DialogUtils;

public class PINConfigActivity extends BaseTokenActivity {
	private TextView nameView;
	private TextView refView;
	private EditText pinField;
	private EditText confirmField;
	private Button confirmButton;
	private Button helpButton;
	/**
	 * Set once a matching PIN has been saved. onPause reads it to skip its keyboard toggle,
	 * because validatePin has already toggled the keyboard after the save.
	 */
	private boolean pinSaved;
	
	private void setUpScreen() {
		if(nameView != null) {
			nameView.setText(profile.getName());
		}
		
		if(refView != null) {
			String refValue = "(Ref: " + profile.getRecord().getReference() + ")";
			refView.setText(refValue);
		}
		
		tokenManager = ProfileManager.getInstance();
		
		pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		pinField.addTextChangedListener(new PinAutoAdvanceWatcher(pinField));
		confirmField.addTextChangedListener(new DigitsOnlyWatcher(confirmField));
		confirmField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		confirmButton.setOnClickListener(new ConfirmClickListener());
		helpButton.setOnClickListener(new HelpClickListener());
		pinField.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Runs the parent watcher's handling first, then moves focus to the confirmation field as soon
	 * as the PIN field holds exactly four characters.
	 */
	class PinAutoAdvanceWatcher extends DigitsOnlyWatcher {
		PinAutoAdvanceWatcher(EditText field) {
			super(field);
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			super.afterTextChanged(s);
		
			if(pinField.getText().toString().length() == 4) {
				confirmField.requestFocus();
			}
		}
	}
	
	class ConfirmClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			onConfirm();
		}
	}
	
	class HelpClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			showHelp();
		}
	}
	
	private void bindViews() {
		nameView = findViewById(R.id.perfil_nome);
		refView = findViewById(R.id.perfil_refvalue);
		pinField = findViewById(R.id.pinconfig_pin1);
		confirmField = findViewById(R.id.pinconfig_pin2);
		confirmButton = findViewById(R.id.pinconfig_okbutton);
		helpButton = findViewById(R.id.button_ajuda);
	}
	
	/**
	 * Any entry that isn't exactly four characters goes to changePassword as pin 0 with
	 * validLength false, which is what happens when the user accepts saving with no PIN. A
	 * four-digit entry is parsed as an int, so "0042" reaches changePassword as 42. This method
	 * reads pinField directly, so it must run before onConfirm clears the fields.
	 */
	private void savePin() {
		int pin = 0;
		boolean validLength = true;
		
		String pinStr = pinField.getText().toString();
		if(pinStr.length() == 4)
			pin = Integer.parseInt(pinStr);
		else validLength = false;
		
		tokenManager.changePassword(pin, validLength, profile);
		
		DialogUtils.showOkDialog(this, R.string.pinconfig_sucesso, new ResultDialogListener());
	}
	
	/**
	 * Both entries must be exactly four characters and equal. The length check runs before the
	 * comparison, so "123" against "456" shows the digits message, not the mismatch one.
	 */
	private void validatePin(String pin, String confirmation) {
		if(pin.length() == 4 && confirmation.length() == 4) {
			if(pin.equals(confirmation)) {
				savePin();
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
				
				pinSaved = true;
			} else {
				DialogUtils.showErrorDialog(this, R.string.alerta, R.string.pinconfig_diferentes);
			}
		} else {
			DialogUtils.showErrorDialog(this, R.string.alerta, R.string.pinconfig_digitos);
		}
	}
	
	private void onConfirm() {
		String pin = pinField.getText().toString();
		String confirmation = confirmField.getText().toString();
		
		// Both fields empty means the user is choosing not to set a PIN. If only one field is
		// empty, the entry still goes to validatePin and fails its length check.
		if(pin.length() == 0 && confirmation.length() == 0) {
			requestPinSetup();
		} else {
			validatePin(pin, confirmation);
			
			// The fields are cleared after every attempt, whether it succeeds or not. This has to
			// come after validatePin, because savePin reads pinField.
			pinField.setText("");
			confirmField.setText("");
			pinField.requestFocus();
		}		
	}
	
	private void requestPinSetup() {
		// When the policy requires a PIN, an empty submission is refused. Otherwise a warning
		// dialog lets the user confirm, and its listener saves with no PIN.
		if(tokenManager.getPolicy().isPinRequired()) {
			DialogUtils.showErrorDialog(this, R.string.atencao, R.string.pinconfig_obrigatorio);
		} else {
			DialogUtils.showPinConfigWarning(this, new SavePinDialogListener());
		}
	}
	
	class SavePinDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			savePin();
		}
	}
	
	class ResultDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("perfil", profile.getName());
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}
	
	@Override
	public boolean listensScreenOff() {
		return true;
	}
	
	protected void showHelp() {
		DialogUtils.showInfoDialog(this, R.string.pinconfig_obrig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.config_pin);
		
		if(getIntent().getExtras().getBoolean("mostrarAjuda", false)) {
			showHelp();
		}
		
		bindViews();
		setUpScreen();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	    if (!pinSaved) {
	    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);	
	    }
	}
}

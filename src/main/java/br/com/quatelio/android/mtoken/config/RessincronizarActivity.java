/*
 * Submits a resynchronisation code for the current profile. setUpScreen attaches a
 * DigitsOnlyWatcher to the code field and wires the OK button to submitResync. submitResync
 * rejects any code that doesn't parse as an int and otherwise passes the string as typed to
 * tokenManager.resync. A successful resync shows a dialog that closes the screen on dismissal,
 * while a failed one shows a notice and keeps the screen open.
 */
package br.com.quatelio.android.mtoken.config;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.timer.DigitsOnlyWatcher;
import br.com.quatelio.android.mtoken.R;
import br.com.quatelio.android.mtoken.ui.BaseTokenActivity;
import br.com.quatelio.android.mtoken.ui.DialogUtils;

public class RessincronizarActivity extends BaseTokenActivity {
	private TextView nameView;
	private TextView refView;
	private EditText codeField;
	private Button okButton;
	
	class ResyncClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			submitResync();
		}
	}
	
	private void setUpScreen() {
		if(nameView != null) {
			nameView.setText(profile.getName());
		}
		
		if(refView != null) {
			String refValue = "(Ref: " + profile.getRecord().getReference() + ")";
			refView.setText(refValue);
		}
		
		codeField.addTextChangedListener(new DigitsOnlyWatcher(codeField));
		okButton.setOnClickListener(new ResyncClickListener());
		codeField.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	private void bindViews() {
		nameView = findViewById(R.id.perfil_nome);
		refView = findViewById(R.id.perfil_refvalue);
		codeField = findViewById(R.id.ressinc_field);
		okButton = findViewById(R.id.ok_button);
	}
	
	private void submitResync() {
		String resyncCode = codeField.getText().toString();
		
		try {
			// The parse only validates the input; its value is discarded and the string is sent as
			// typed, so leading zeros are kept. An empty field, or a value beyond int range such
			// as "9999999999", throws and shows the invalid-code dialog.
			Integer.parseInt(resyncCode);
		} catch (NumberFormatException e) {
			DialogUtils.showErrorDialog(this, R.string.atencao, R.string.ressinc_invalido);
			return;
		}
		
		if(tokenManager.resync(profile, resyncCode)) {
			DialogUtils.showOkDialog(this, R.string.ressinc_sucesso, new ResyncFinishListener());
		} else {
			DialogUtils.showNotice(this, R.string.ressinc_erro);
		}
	}
	
	class ResyncFinishListener implements DialogInterface.OnClickListener {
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

		// FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.config_ressinc);
		
		bindViews();
		setUpScreen();
	}
}

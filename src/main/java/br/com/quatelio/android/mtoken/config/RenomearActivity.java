/*
 * Renames the current profile. The field starts with the current name, and the OK button runs
 * validateName. That method closes the screen if the name is unchanged, otherwise asks
 * tokenManager to check the new name and calls renameProfile when the code is valid. A successful
 * rename shows a dialog whose dismissal closes the screen; any failure leaves the screen open with
 * an error dialog.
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

import br.com.quatelio.android.mtoken.R;
import br.com.quatelio.android.mtoken.ui.BaseTokenActivity;
import br.com.quatelio.android.mtoken.ui.DialogUtils;

public class RenomearActivity extends BaseTokenActivity {
	private TextView nameView;
	private TextView refView;
	private EditText nameField;
	private Button okButton;
	
	private void setUpScreen() {
		if(nameView != null) {
			nameView.setText(profile.getName());
		}
		
		if(refView != null) {
			String refValue = "(Ref: " + profile.getRecord().getReference() + ")";
			refView.setText(refValue);
		}
		
		okButton.setOnClickListener(new RenameClickListener());
		nameField.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// The field is prefilled with the current name and the cursor is placed at its end, so the
		// user edits the name rather than retyping it.
		nameField.setText(profile.getName());
		nameField.setSelection(nameField.getText().length());
	}
	
	class RenameClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			validateName();
		}
	}
	
	private void bindViews() {
		nameView = findViewById(R.id.perfil_nome);
		refView = findViewById(R.id.perfil_refvalue);
		nameField = findViewById(R.id.renomear_field);
		okButton = findViewById(R.id.ok_button);
	}
	
	private void renameProfile(String newName) {
		// renameProfile performs the rename. A false result keeps the screen open
		// with an error.
		if(tokenManager.renameProfile(profile, newName)) {
			DialogUtils.showOkDialog(this, R.string.renomear_sucesso, new RenameFinishListener());
		} else {
			DialogUtils.showErrorDialog(this, R.string.alerta, R.string.renomear_erro);
		}
	}
	
	class RenameFinishListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	}
	
	private void validateName() {
		String newName = nameField.getText().toString();
		
		// The comparison ignores case, so changing "Casa" to "casa" just closes the screen without
		// renaming anything.
		if(profile.getName().equalsIgnoreCase(newName)) {
			finish();
		} else {
			short result = tokenManager.validateName(newName);
			
			// -2: name already in use; -3 and -1: invalid name; 0: valid name
			switch(result) {
				case -2:
					DialogUtils.showErrorDialog(this, R.string.alerta, R.string.renomear_emuso);
					break;
				case -3:
				case -1:
					DialogUtils.showErrorDialog(this, R.string.alerta, R.string.renomear_invalido);
					break;
				case 0:
					renameProfile(newName);
					break;
			}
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
		setContentView(R.layout.config_renomear);
		
		bindViews();
		setUpScreen();
	}
}

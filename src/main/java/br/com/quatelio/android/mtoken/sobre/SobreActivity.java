/*
 * Builds the about text from two string resources plus the versionName that PackageManager reports
 * for this app's own package.
 */
package br.com.quatelio.android.mtoken.sobre;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import br.com.quatelio.android.mtoken.R;
import br.com.quatelio.android.mtoken.ui.BaseTokenActivity;

/**
 * About screen: the app's name and version.
 */
public class SobreActivity extends BaseTokenActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sobre);
		// This stays empty if the lookup fails, so the text then ends with the version label and a
		// space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView text = findViewById(R.id.sobre_texto);
		text.setText(getString(R.string.app_name) + "\n" + getString(R.string.app_versao) + " " + version);
	}
}

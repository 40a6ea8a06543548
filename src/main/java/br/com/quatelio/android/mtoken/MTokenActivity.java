/*
 * Runs the main screen that lists stored profiles and routes the user to activation, login, PIN
 * setup, OTP and address screens. onCreate binds views, then setupListeners wires the handlers and
 * calls checkAndRoute, which either opens the address screen or builds the ProfileManager over a
 * SqliteProfileStorage and fills the list. Child screens start with request codes 0 (activation),
 * 1 (login), 10 (PIN setup) and 13 (address), and onActivityResult uses the returned "perfil"
 * extra to find the profile and continue the chain, for instance activation, then PIN setup, then
 * OTP as first access.
 */
package br.com.quatelio.android.mtoken;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.profile.AccessFlags;
import app.profile.Profile;
import app.profile.ProfileManager;
import app.flags.FlagByte;
import app.net.HttpInitializer;
import app.session.SessionState;
import b.a.a.b.storage.SecureKeyStore;
import b.a.a.b.storage.SqliteProfileStorage;
import app.security.DeviceSecurity;

import br.com.quatelio.android.mtoken.address.AddressActivity;
import br.com.quatelio.android.mtoken.ativacao.AtivacaoActivity;
import br.com.quatelio.android.mtoken.config.PINConfigActivity;
import br.com.quatelio.android.mtoken.dispositivo.DeviceItem;
import br.com.quatelio.android.mtoken.dispositivo.OTPActivity;
import br.com.quatelio.android.mtoken.login.LoginActivity;
import br.com.quatelio.android.mtoken.sobre.SobreActivity;
import br.com.quatelio.android.mtoken.ui.BaseTokenActivity;
import br.com.quatelio.android.mtoken.ui.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity principal, contem a lista de perfis e meios de navegar para as outras
 * activities.
 */
public class MTokenActivity extends BaseTokenActivity {
	/**
	 * Static, so the chosen address is shared by every instance of this activity; createKeyManager
	 * passes it to HttpInitializer.
	 */
	private static String addressUrl = null;

	private Button helpButton;
	private Button newKeyButton;
	private ListView profileList;

	private ProfileAdapter profileAdapter;
	private ProfileManager keyManager;
	private TextView urlView;
	private ActionBar actionBar;

	/**
	 * Abre a activity de OTP.
	 * 
	 * @param activity Instancia da activity origem.
	 * @param profile Perfil escolhido.
	 * @param deviceId Numero do devide OTP.
	 */
	public static void openOtp(Activity activity, Profile profile, int deviceId, boolean firstAccess) {
		FlagByte flagByte;
		Class<?> klass = null;

		flagByte = profile.getRecord().getFlagByte();

		// Only device number 16 is known, and it maps to OTPActivity when the record's flag byte
		// has OTP; any other number throws here, and 16 without OTP leaves klass null and throws
		// below.
		switch(deviceId) {
			case 16: {
				if(flagByte.hasOtp()) {
					klass = OTPActivity.class;
				}
				break;
			}
			default: {
				throw new RuntimeException("Dispositivo desconhecido: " + deviceId);
			}
		}

		if(klass == null) {
			throw new RuntimeException("Dispositivo nao habilitado: " + deviceId);
		}

		Intent intent = new Intent(activity, klass);

		intent.putExtra("perfil", profile.getName());
		intent.putExtra("1oAcesso", firstAccess);
		intent.putExtra("dispositivoID", deviceId);

		// REORDER_TO_FRONT brings an OTPActivity already in the task to the front instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		activity.startActivity(intent);
	}

	/**
	 * Abre a activity de endereco quando habilitada; caso contrario carrega
	 * os perfis e exibe a lista.
	 */
	private void checkAndRoute(boolean hasAddress) {
		if(hasAddress) {
			openAddress();
		} else {
			try {
				createKeyManager();

			} catch (IOException e) {
				e.printStackTrace();
			}
			// exibe os perfis na activity
			refreshProfiles();

		}
	}

	@Override
	public boolean hasAddressMenu() {
		return false;
	}

	/**
	 * Exibe o endereco quando o menu de endereco esta habilitado; caso
	 * contrario usa o endereco padrao e esconde o campo.
	 */
	private boolean showUrlIfSupported() {

		// The device checks run first. With hasAddressMenu returning false, as it does in this
		// class, the default address is set, the URL view is hidden and false is returned, so
		// checkAndRoute goes straight to loading profiles.
		checkDeviceSecurity();

		if(!hasAddressMenu())
		{
			addressUrl = "http://tokens.example/dt/XXX.iphone";

			urlView.setVisibility(View.INVISIBLE);

			return false;
		}
		else
		{
			urlView.setText(addressUrl);

			urlView.setVisibility(View.VISIBLE);

			urlView.setOnClickListener(new RestartClickListener());

		}

		return true;
	}

	class RestartClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			restartApp(MTokenActivity.this);
		}

	}

	public static void restartApp(Context context)
	{
		// Builds a fresh task for the app's launch activity, starts it, then ends the process with
		// System.exit, so static state such as addressUrl starts over.
		Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		Intent intent = Intent.makeRestartActivityTask(mStartActivity.getComponent());

		context.startActivity(intent);

		System.exit(0);

	}


	private void createKeyManager() throws IOException {
		if(keyManager != null) {
			keyManager = null;
		}

		HttpInitializer initializer = new HttpInitializer(this, addressUrl);

		SessionState state = new SessionState();

		SqliteProfileStorage storage = new SqliteProfileStorage(this);

		AccessFlags policy = new AccessFlags(false, true);

		// Key algorithm 0 yields the 20-byte SHA-1 digest of the device id, and the storage seals
		// and unseals records with its first 16 bytes.
		byte [] key = SecureKeyStore.getKeyBytes(this, 0);

		keyManager = ProfileManager.create(initializer, state, storage, policy, key, null, null);
	}

	/**
	 * Collects the device entries the profile's flag byte enables and returns the number of the
	 * first; with OTP enabled that is 16, otherwise it throws.
	 */
	private static int getDeviceId(Activity activity, Profile profile) {
		List<DeviceItem> items = new ArrayList<DeviceItem>();
		FlagByte flagByte = profile.getRecord().getFlagByte();

		if(flagByte.hasOtp()) {
			items.add(new DeviceItem(16, activity.getResources().getString(R.string.otp_title), activity.getResources().getDrawable(R.drawable.ic_menu_dispositivo)));
		}

		if(items.size() == 0) {
			throw new RuntimeException("Chave não tem dispositivos habilitados");
		} else {
			return items.get(0).getNumber();
		}
	}

	/**
	 * Trata a selecao de uma chave, chama a activity do dispositivo
	 * OTP.
	 *
	 * @param profile Perfil selecionado.
	 */
	private void selectProfile(Profile profile) {
		// Reached only for a profile with no PIN when the policy does not require one, so the
		// default PIN check runs before OTP opens.
		keyManager.verifyPinDefault(profile);

		openOtp(this, profile, getDeviceId(this, profile), false);
	}

	private void closeActivity() {
		finish();
	}

	/**
	 * Atualiza a lista de todos os perfis.
	 */
	protected void refreshProfiles() {
		// Rebuilds the adapter on each call and needs keyManager to be set, which is why onResume
		// checks it for null first.
		Profile[] profiles = keyManager.listProfiles();
		ArrayList<Profile> profileList = new ArrayList<Profile>(profiles.length);

		Collections.addAll(profileList, profiles);

		profileAdapter = new ProfileAdapter(this, profileList);

		this.profileList.setAdapter(profileAdapter);
	}

	private void setupListeners() {
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		profileList.setOnItemClickListener(new ProfileItemClickListener());

		newKeyButton.setOnClickListener(new NewKeyClickListener());

		helpButton.setOnClickListener(new HelpClickListener());

		// Must run after bindViews, since showUrlIfSupported and checkAndRoute both use urlView
		// and the list.
		checkAndRoute(showUrlIfSupported());

	}

	private void bindViews() {
		profileList = findViewById(R.id.listview_chaves);
		newKeyButton = findViewById(R.id.button_nova_chave);
		helpButton = findViewById(R.id.button_ajuda);

		Toolbar toolbar = findViewById(R.id.my_toolbar);

		setSupportActionBar(toolbar);

		actionBar = getSupportActionBar();

		urlView = findViewById(R.id.url);
	}

	private void openLogin(Profile profile) {
		Intent intent = new Intent(this, LoginActivity.class);

		intent.putExtra("perfil", profile.getName());

		startActivityForResult(intent, 1);
	}

	private void openPinConfig(Profile profile) {
		Intent intent = new Intent(this, PINConfigActivity.class);

		intent.putExtra("perfil", profile.getName());
		intent.putExtra("mostrarAjuda", true);

		startActivityForResult(intent, 10);
	}


	public void checkDeviceSecurity()
	{
		// If any of the three checks trips, a confirm dialog is shown whose listener finishes this
		// activity.
		if(DeviceSecurity.isRooted() || DeviceSecurity.getDeviceInfo(this) || !DeviceSecurity.isInstalledByStore(this))
		{
			DialogUtils.showConfirmDialog(MTokenActivity.this, R.string.erro_device,  new FinishDialogListener());
		}
	}
	/**
	 * Chama a activity que permite o usuario
	 * digitar o endereco
	 */
	public void openAddress()
	{
		Intent intent = new Intent(this, AddressActivity.class);

		startActivityForResult(intent, 13);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		String profileName = null;

		Profile profile = null;

		// Each result may carry the profile name in the "perfil" extra; without it profile stays
		// null and the follow-up screens are skipped.
		if(data != null) {
			profileName = data.getExtras().getString("perfil");
		}

		if(profileName != null) {
			profile = keyManager.findProfile(profileName);
		}

		switch(requestCode) {

			// Activation done: reload the list and, if a profile came back, go on to PIN setup
			// (code 10).
			case 0: {
				if(resultCode == RESULT_OK) {
					refreshProfiles();

					if(profile != null) {
						openPinConfig(profile);
					}
				}
				break;
			}
			// Login: on success open OTP as a normal access; the list is refreshed whatever the
			// result.
			case 1: {
				if(resultCode == RESULT_OK) {
					if(profile != null) {
						openOtp(this, profile, getDeviceId(this, profile), false);

					}
				}
				refreshProfiles();
				break;
			}
			// PIN setup: on success open OTP marked as first access.
			case 10: {
				if(resultCode == RESULT_OK) {
					if(profile != null) {
						openOtp(this, profile, getDeviceId(this, profile), true);
					}
				}
				break;
			}
			// Address chosen: store and show it, then rebuild the ProfileManager so
			// HttpInitializer gets the new address before the list loads; a cancelled result does
			// nothing.
			case 13:
			{
				if(resultCode != RESULT_OK)
				{

				} else
				{

					addressUrl = data.getExtras().getString("endereco");

					urlView.setText(addressUrl);

					try
					{
						createKeyManager();

					} catch (IOException e)
					{
						e.printStackTrace();
					}

					refreshProfiles();

				}

				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_SECURE keeps this window's content out of screenshots and non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.main);
		bindViews();

		setupListeners();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// keyManager stays null until checkAndRoute or an address result creates it, so a resume
		// while the address screen is pending skips the refresh.
		if(keyManager != null) {
			refreshProfiles();
		}
	}	
	
	class FinishDialogListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			closeActivity();
		}
	}

	class NewKeyClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent = new Intent(MTokenActivity.this, AtivacaoActivity.class);

			startActivityForResult(intent, 0);
		}
	}

	class HelpClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent = new Intent(MTokenActivity.this, SobreActivity.class);

			startActivity(intent);
		}
	}

	class ProfileItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions index the adapter's list directly, which holds the profiles in the order
			// listProfiles gave them.
			Profile profile = profileAdapter.getProfiles().get(position);

			boolean hasPin = profile.getRecord().hasPin();

			boolean pinRequired = keyManager.getPolicy().isPinRequired();

			// A profile with a PIN goes to login; a profile without a PIN under a policy that
			// requires one is removed and activation restarts for the same name (code 0); any
			// other profile opens directly.
			if(hasPin) {
				openLogin(profile);
			} else if(pinRequired) {
				String name = profile.getName();

				Intent intent = new Intent(MTokenActivity.this, AtivacaoActivity.class);

				intent.putExtra("perfil", name);

				keyManager.removeProfile(profile);
				startActivityForResult(intent, 0);
			} else
			{
				selectProfile(profile);
			}
		}
	}
}

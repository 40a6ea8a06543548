/*
 * Base activity for token screens that builds a shared options menu and routes its selections.
 * onCreate resolves the profile and the device number from the intent. Subclasses enable menu
 * groups by overriding hasDeviceMenu, hasOtpMenu and hasAddressMenu, and enable screen-off
 * handling through listensScreenOff. Menu items carry fixed numbers that onOptionsItemSelected
 * maps to activities, dialogs or the OTP screen.
 */
package br.com.quatelio.android.mtoken.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.profile.Profile;
import app.profile.ProfileManager;

import br.com.quatelio.android.mtoken.MTokenActivity;
import br.com.quatelio.android.mtoken.R;
import br.com.quatelio.android.mtoken.config.PINConfigActivity;
import br.com.quatelio.android.mtoken.config.RenomearActivity;
import br.com.quatelio.android.mtoken.config.RessincronizarActivity;
import br.com.quatelio.android.mtoken.dispositivo.DeviceItem;
import br.com.quatelio.android.mtoken.icons.IconOption;
import br.com.quatelio.android.mtoken.icons.IconRepository;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTokenActivity extends AppCompatActivity {

	/**
	 * Created lazily in onResume and set back to null in onPause, so each resume registers it once
	 * and each pause unregisters it.
	 */
	private BroadcastReceiver screenOffReceiver;
	/**
	 * Number of the device shown here, 0 when the extra is absent; addItemsToMenu leaves out the
	 * item with this number.
	 */
	protected int deviceId;
	protected Profile profile;
	protected ProfileManager tokenManager;

	/**
	 * The numbers 260, 273, 264, 272 and 258 are the item ids onOptionsItemSelected switches on;
	 * rename is only offered while the profile policy is unlocked.
	 */
	public static void addMenuItems(List<DeviceItem> items, Context context) {
		if (!ProfileManager.getInstance().getPolicy().isLocked()) {
			items.add(
				new DeviceItem(
					260,
					context.getResources().getString(R.string.renomear_title),
					context.getResources().getDrawable(R.drawable.ic_menu_renomear)
				)
			);
		}

		items.add(
			new DeviceItem(
				273,
				context.getResources().getString(R.string.icone_title),
				context.getResources().getDrawable(R.drawable.ic_menu_icone)
			)
		);

		items.add(
			new DeviceItem(
				264,
				context.getResources().getString(R.string.ressinc_title),
				context.getResources().getDrawable(R.drawable.ic_menu_ressincronismo)
			)
		);

		items.add(
			new DeviceItem(
				272,
				context.getResources().getString(R.string.pinconfig_title),
				context.getResources().getDrawable(R.drawable.ic_menu_pin)
			)
		);

		items.add(
			new DeviceItem(
				258,
				context.getResources().getString(R.string.apagar_title),
				context.getResources().getDrawable(R.drawable.ic_menu_apagar)
			)
		);
	}

	// closes current activity and goes back to main activity
	public static void openMainScreen(Context context) {
		// With FLAG_ACTIVITY_CLEAR_TOP, if MTokenActivity is already in the task, the activities
		// above it are finished rather than a new copy being stacked.
		Intent intent = new Intent(context, MTokenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	// adds the items to the menu group, skipping the item of the current device
	private void addItemsToMenu(Menu menu, List<DeviceItem> items, int menuId) {
		// Orders start at the current menu size, so each group lands after earlier ones; e.g. one
		// item present, items 260, 273, 16 and deviceId 16 give orders 1 and 2.
		int i = menu.size();
		int count = 0;
		for (DeviceItem currItem : items) {
			if (currItem.getNumber() != deviceId) {
				MenuItem menuItem = menu.add(menuId, currItem.getNumber(), i + count, currItem.getLabel());
				menuItem.setIcon(currItem.getIcon());
				count++;
			}
		}
	}

	public boolean listensScreenOff() {
		return false;
	}

	protected void removeProfile() {
		// The icon row is keyed by profile name, so the profile object is still used after the
		// manager drops it.
		tokenManager.clearCurrent();
		tokenManager.removeProfile(profile);
		IconRepository.deleteForProfile(profile, this);
		finish();
	}

	public boolean hasDeviceMenu() {
		return false;
	}

	public boolean hasOtpMenu() {
		return false;
	}

	public boolean hasAddressMenu() {
		return false;
	}

	public void addOtpItem(List<DeviceItem> items, Context context) {
		// Item 16 is added only when the record flags include OTP; otherwise the OTP group stays
		// empty.
		if (profile.getRecord().getFlagByte().hasOtp()) {
			items.add(
				new DeviceItem(
					16,
					context.getResources().getString(R.string.otp_title),
					context.getResources().getDrawable(R.drawable.ic_menu_dispositivo)
				)
			);
		}
	}

	public void addAddressItem(List<DeviceItem> items, Context context) {
		items.add(
			new DeviceItem(
				275,
				context.getResources().getString(R.string.endereco_title),
				null
			)
		);
	}

	public Profile getDevice() {
		return this.profile;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses may override getDevice to supply the profile; a 'perfil' extra replaces it
		// with a manager lookup.
		profile = getDevice();
		tokenManager = ProfileManager.getInstance();
		try {
			String profileName = getIntent().getStringExtra("perfil");
			if (null != profileName) {
				profile = tokenManager.findProfile(profileName);
			}
			deviceId = getIntent().getIntExtra("dispositivoID", 0);
		} catch (NullPointerException npe) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean doDeviceMenu = hasDeviceMenu();
		boolean doOtpMenu = hasOtpMenu();
		boolean doAddressMenu = hasAddressMenu();
		if (!doDeviceMenu && !doOtpMenu && !doAddressMenu) {
			return super.onCreateOptionsMenu(menu);
		}
		// One list serves every group and is cleared between them, so each addItemsToMenu call
		// sees only its own group: address (3), then device (1), then OTP (2).
		List<DeviceItem> items = new ArrayList<DeviceItem>();
		if (doAddressMenu) {
			addAddressItem(items, this);
			addItemsToMenu(menu, items, 3);
		}
		items.clear();
		if (doDeviceMenu) {
			addMenuItems(items, this);
			addItemsToMenu(menu, items, 1);
		}
		items.clear();
		if (doOtpMenu) {
			addOtpItem(items, this);
			addItemsToMenu(menu, items, 2);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A screen with only the OTP menu returns here, so its items never reach the switch below.
		if (!hasDeviceMenu() && !hasAddressMenu()) {
			return super.onOptionsItemSelected(item);
		}
		Class<?> nextActivity = null;
		switch (item.getItemId()) {
			case 260:
				nextActivity = RenomearActivity.class;
				break;

			case 264:
				nextActivity = RessincronizarActivity.class;
				break;

			case 272:
				nextActivity = PINConfigActivity.class;
				break;

			case 258:
				// The profile is removed only on yes; cancelling does nothing because the dialog's
				// cancel handler has no listener.
				DialogUtils.showYesNoDialog(this, R.string.apagar_info, new DeleteClickListener());
				break;

			case 273:
				DialogUtils.showIconPicker(this, new IconClickListener());
				break;

			case 275:
				if (tokenManager != null) {
					tokenManager = null;
				}
				MTokenActivity.restartApp(this);
				break;

			default:
				// Any other id, such as OTP item 16, is passed to the OTP screen as the selected
				// number.
				MTokenActivity.openOtp(this, profile, item.getItemId(), false);
				break;
		}
		if (null != nextActivity) {
			Intent intent = new Intent(this, nextActivity);
			intent.putExtra("perfil", profile.getName());
			startActivity(intent);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != screenOffReceiver) {
			unregisterReceiver(screenOffReceiver);
			screenOffReceiver = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Turning the screen off while this activity is in front sends the user back to the main
		// screen.
		if (listensScreenOff()) {
			if (null == screenOffReceiver) {
				screenOffReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						BaseTokenActivity.openMainScreen(BaseTokenActivity.this);
					}
				};
			}
			registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		}
	}

	/**
	 * Listener which handles "yes" click on delete device action by removing the profile.
	 */
	class DeleteClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			removeProfile();
		}
	}

	class IconClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the tapped row; the picker's adapter was built from getAllIcons in the same
			// order, so the index selects the icon shown.
			IconOption option = IconRepository.getAllIcons(BaseTokenActivity.this).get(which);
			IconRepository.setIconForProfile(profile, BaseTokenActivity.this, option);
		}
	}

}

/*
 * Static helpers that build and show AlertDialogs from string resources. Most attach a
 * CancelListener, so a back press or outside tap either does nothing or calls the listener the OK
 * button uses, with which set to 0. The icon picker instead lists the repository icons through
 * IconAdapter and reports the tapped row position.
 */
package br.com.quatelio.android.mtoken.ui;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;

import br.com.quatelio.android.mtoken.R;
import br.com.quatelio.android.mtoken.icons.IconAdapter;
import br.com.quatelio.android.mtoken.icons.IconRepository;

public class DialogUtils {

	public static void showInfoDialog(Context context, int messageId) {
		Builder builder = new Builder(context);
		builder.setMessage(messageId)
			.setPositiveButton(R.string.button_ok, null)
			.setOnCancelListener(new CancelListener(null, 0));
		builder.create().show();
	}

	/**
	 * The listener runs only on yes; cancel gets a null listener, so it is ignored like the no
	 * button.
	 */
	public static void showYesNoDialog(Context context, int messageId, DialogInterface.OnClickListener listener) {
		Builder builder = new Builder(context);
		builder.setMessage(messageId)
			.setPositiveButton(R.string.button_yes, listener)
			.setNegativeButton(R.string.button_no, null)
			.setOnCancelListener(new CancelListener(null, 1));
		builder.create().show();
	}

	public static void showErrorDialog(Context context, int titleId, int messageId) {
		Builder builder = new Builder(context);
		builder.setTitle(titleId)
			.setMessage(messageId)
			.setPositiveButton(R.string.button_ok, null)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setOnCancelListener(new CancelListener(null, 0));
		builder.create().show();
	}

	/**
	 * The listener runs on both OK and cancel. OK delivers DialogInterface.BUTTON_POSITIVE as
	 * which and cancel delivers 0, so a listener that must tell them apart compares which.
	 */
	public static void showConfirmDialog(Context context, int messageId, DialogInterface.OnClickListener listener) {
		Builder builder = new Builder(context);
		builder.setMessage(messageId)
			.setPositiveButton(R.string.button_ok, listener)
			.setOnCancelListener(new CancelListener(listener, 0));
		builder.create().show();
	}

	/**
	 * Like showConfirmDialog, the listener also runs when the dialog is cancelled.
	 */
	public static void showLoginDisabledDialog(Context context, DialogInterface.OnClickListener listener) {
		Builder builder = new Builder(context);
		builder.setTitle(R.string.alerta)
			.setMessage(R.string.login_desativado)
			.setPositiveButton(R.string.button_ok, listener)
			.setOnCancelListener(new CancelListener(listener, 0));
		builder.create().show();
	}

	public static void showNotice(Context context, int resId) {
		Builder builder = new Builder(context);
		builder.setMessage(resId)
			.setPositiveButton(R.string.button_ok, null)
			.setOnCancelListener(new CancelListener(null, 0));
		builder.create().show();
	}

	static void showIconPicker(Context context, DialogInterface.OnClickListener listener) {
		// getAllIcons loads every drawable before IconAdapter reads them, and the listener's which
		// is the row index into that same list.
		new Builder(context)
			.setAdapter(new IconAdapter(context, IconRepository.getAllIcons(context)), listener)
			.setTitle(R.string.icone_request)
			.show();
	}

	/**
	 * Only the yes button calls the listener; cancelling runs nothing.
	 */
	public static void showPinConfigWarning(Context context, DialogInterface.OnClickListener listener) {
		Builder builder = new Builder(context);
		builder.setTitle(R.string.atencao)
			.setMessage(R.string.pinconfig_vazioalerta)
			.setPositiveButton(R.string.button_yes, listener)
			.setNegativeButton(R.string.button_no, null)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setOnCancelListener(new CancelListener(null, 1));
		builder.create().show();
	}

	/**
	 * As with showConfirmDialog, cancel calls the listener with which 0.
	 */
	public static void showOkDialog(Context context, int messageId, DialogInterface.OnClickListener listener) {
		Builder builder = new Builder(context);
		builder.setMessage(messageId)
			.setPositiveButton(R.string.button_ok, listener)
			.setOnCancelListener(new CancelListener(listener, 0));
		builder.create().show();
	}

	public static void showAlertText(Context context, String message) {
		Builder builder = new Builder(context);
		builder.setTitle(R.string.alerta)
			.setMessage(message)
			.setPositiveButton(R.string.button_ok, null)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setOnCancelListener(new CancelListener(null, 0));
		builder.create().show();
	}


	// Forwards a cancel to the click listener, passing the given value as the clicked button.
	protected static class CancelListener implements DialogInterface.OnCancelListener {

		/**
		 * May be null, in which case onCancel does nothing.
		 */
		private DialogInterface.OnClickListener listener;
		/**
		 * Value handed to the listener as which on cancel, in place of a button constant.
		 */
		private int which;

		CancelListener(DialogInterface.OnClickListener listener, int which) {
			this.listener = listener;
			this.which = which;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (listener != null) {
				listener.onClick(dialog, which);
			}

		}
	}

}

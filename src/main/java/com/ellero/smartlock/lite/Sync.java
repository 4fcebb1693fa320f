/*
 * Asks the user, when the activity starts, whether to turn off the system lock pattern, picking
 * one of two dialogs by platform version. Below Froyo, Yes tries to clear the lock-pattern setting
 * directly and opens security settings only if that write fails. From Froyo on, the dialog can
 * only open security settings. The checkbox decides whether the answer is saved to the default
 * shared preferences, and each button path ends by finishing the activity, either directly or
 * through the cancel listener.
 */
package com.ellero.smartlock.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class Sync extends Activity {
	private static final int DIALOG_FROYO = 1;
	private static final int DIALOG_NORMAL = 0;
	protected Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored before showDialog so the builders and click listeners created in onCreateDialog
		// can use it.
		context = this;

		// For example, SDK level 7 is below Froyo's 8, so it gets the dialog where the app writes
		// the lock setting itself.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			showDialog(DIALOG_NORMAL);
		} else {
			showDialog(DIALOG_FROYO);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final LayoutInflater inflater = LayoutInflater.from(this);
		// Both dialogs use this one inflated view, and the checkbox is final so the button
		// listeners can read its state when clicked.
		final View dialogMessage = inflater.inflate(R.layout.custom_dialog, null);
		TextView text = (TextView) dialogMessage.findViewById(R.id.text);

		AlertDialog dialog = null;
		final CheckBox check = (CheckBox) dialogMessage.findViewById(R.id.dont_show_again);

		switch (id) {
		case DIALOG_NORMAL: {
			text.setText("Lock Sync is enabled.\nDo you want to turn the system lock pattern off?");

			/**
			 * Older versions let the app switch the lock pattern off itself
			 */
			dialog = new AlertDialog.Builder(context).setIcon(R.drawable.smartlock_icon).setTitle(
					R.string.sync_title).setView(dialogMessage).setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// always_sync is written only when the box is ticked, so an unticked
							// Yes keeps any earlier stored choice.
							if (check.isChecked()) {
								SharedPreferences sharedSettings = PreferenceManager
										.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor = sharedSettings.edit();
								editor.putBoolean("always_sync", true);
								editor.commit();
							}
							// try to turn the lock pattern off, else show settings page
							boolean didItUnlock = Settings.System.putInt(getContentResolver(),
									Settings.System.LOCK_PATTERN_ENABLED, 0);
							if (!didItUnlock) {
								Intent goToSettings = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
								context.startActivity(goToSettings);
							}
							killActivity();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (check.isChecked()) {
						SharedPreferences sharedSettings = PreferenceManager
								.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = sharedSettings.edit();
						// Ticking the box and answering No stores both flags as false, which turns
						// off the sync prompt as well as the automatic choice.
						editor.putBoolean("always_sync", false);

						editor.putBoolean("sync", false);

						editor.commit();
					}

					// Cancelling still closes the activity, because the cancel listener below
					// calls killActivity.
					dialog.cancel();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					killActivity();
				}

			}).create();

			break;
		}
		case DIALOG_FROYO: {
			text.setText("Lock Sync is enabled.\nDo you want to turn the lock pattern off?\nYou must turn it off manually.");
			// The checkbox is relabelled here, and ticking it with either button stores sync as
			// false.
			check.setText("Don't ask me again");
			dialog = new AlertDialog.Builder(context)
					.setIcon(R.drawable.smartlock_icon).setTitle(R.string.sync_title).setView(dialogMessage)
					.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							if (check.isChecked()) {
								SharedPreferences sharedSettings = PreferenceManager
										.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor = sharedSettings.edit();
								editor.putBoolean("sync", false);
								editor.commit();
							}

							// This dialog never writes the lock setting, so the user is always
							// sent to security settings to turn the pattern off by hand.
							Intent goToSettings = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
							context.startActivity(goToSettings);
							killActivity();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (check.isChecked()) {
								SharedPreferences sharedSettings = PreferenceManager
										.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor = sharedSettings.edit();
								editor.putBoolean("sync", false);
								editor.commit();
							}

							// As in the other dialog, cancelling reaches the cancel listener,
							// which finishes the activity.
							dialog.cancel();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface arg0) {
							killActivity();
						}

					}).create();

			break;

		}

		}

		// Any id other than the two constants returns null.
		return dialog;
	}

	protected void killActivity() {
		this.finish();
	}
}

/*
 * Gates an activity behind a one-time license dialog. show reads the acceptance flag from the
 * default shared preferences and returns at once when it is set; otherwise it builds a dialog
 * whose text readEula loads line by line from the EULA asset. Accepting stores the flag, so later
 * calls return true; refusing or cancelling finishes the caller's activity.
 */
package com.ellero.smartlock.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows the license agreement, from the asset EULA, until the user accepts it.
 */
class Eula {
	private static final String ASSET_EULA = "EULA";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	/**
	 * Returns true when the agreement was accepted before. Otherwise the dialog shows: accepting
	 * is remembered, refusing closes the activity.
	 */
	static boolean show(final Activity activity) {
		final SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(activity);
		// The default of false means a fresh install always gets the dialog.
		if (sharedSettings.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			return true;
		}
		new AlertDialog.Builder(activity).setTitle(R.string.eula_title).setMessage(readEula(activity))
				.setCancelable(true)
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// commit writes synchronously, so a show call made right after this sees
						// the flag.
						sharedSettings.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
					}
				}).setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						activity.finish();
					}
				}).show();
		// False tells the caller the dialog is up and nothing is accepted yet; the answer arrives
		// only through the buttons.
		return false;
	}

	private static CharSequence readEula(Activity activity) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA), "UTF-8"));
			String line;
			// readLine strips line endings, so each line gets its newline back; an empty asset
			// gives an empty message.
			while ((line = in.readLine()) != null) {
				text.append(line).append('\n');
			}
			in.close();
		} catch (IOException e) {
			// Without the asset the dialog still asks, with no text.
		}
		return text;
	}
}

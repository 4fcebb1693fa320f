/*
 * Main screen that keeps a radio group and the saved lock type in step, plus static helpers that
 * bring the lock service in line with that type. onCreate checks the button for the saved type,
 * then listens: each new choice is committed and handed to startItUp. startItUp stops a running
 * service and starts it again when setSmartLocktype accepts the type. startSmartLockService
 * records fromApproved in preferences before starting the service, and may open Sync afterwards.
 */
package com.ellero.smartlock.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

/**
 * The main screen: the user picks the lock mode here, and the lock service follows it.
 */
public class SmartLockController extends Activity {

	/**
	 * Parallel arrays: the button at index i stands for the type value at the same index, so both
	 * must keep the same length and order.
	 */
	private static final int[] TYPE_BUTTONS = { R.id.typeChildLock, R.id.typeClassicLock, R.id.typeNoLock, R.id.typeOff };
	private static final String[] TYPE_VALUES = { Preferances.VALUE_SMARTLOCK_CHILD, Preferances.VALUE_SMARTLOCK_CLASSIC,
			Preferances.VALUE_SMARTLOCK_NO_LOCK, Preferances.VALUE_SMARTLOCK_OFF };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smart_lock_controller);
		final SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(this);

		// The saved mode is checked before the listener is set, so showing it starts nothing.
		RadioGroup lockType = (RadioGroup) findViewById(R.id.lockType);
		// Lock Off is assumed when nothing is saved, so a fresh install checks the Off button; a
		// saved value matching none of the four leaves every button unchecked.
		String saved = sharedSettings.getString(Preferances.KEY_SMARTLOCK_TYPE, Preferances.VALUE_SMARTLOCK_OFF);
		for (int i = 0; i < TYPE_VALUES.length; i++) {
			if (TYPE_VALUES[i].equals(saved)) {
				lockType.check(TYPE_BUTTONS[i]);
			}
		}
		lockType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < TYPE_BUTTONS.length; i++) {
					if (TYPE_BUTTONS[i] == checkedId) {
						sharedSettings.edit().putString(Preferances.KEY_SMARTLOCK_TYPE, TYPE_VALUES[i]).commit();
						// Passing false records that this start did not come from Approved.
						startItUp(SmartLockController.this, false);
					}
				}
			}
		});

		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SmartLockController.this, Preferances.class));
			}
		});

		// Runs once the screen is wired; the tests expect a settings dialog from here on some home
		// screens and lock-timer settings.
		EvoCheck.show(this);
	}

	/**
	 * True while the accessibility service is live. Otherwise the user is told, sent to the system
	 * accessibility settings, and false is returned.
	 */
	static boolean isAccessibilityServiceSetup(Context context) {
		// The flag is a static set outside this class; only the exact value 1 counts as running.
		if (SmartLockAccessibility.AccessibilityRunning == 1) {
			return true;
		}
		Toast.makeText(context, "Smart Lock Accessbility Service Required", Toast.LENGTH_LONG).show();
		Intent ai = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		// The explicit component targets the stock Settings app's accessibility screen.
		ai.setComponent(new ComponentName("com.android.settings", "com.android.settings.AccessibilitySettings"));
		// Needed because the context may be a service or the application, and those cannot start
		// an activity outside a new task.
		ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(ai);
		return false;
	}

	/**
	 * True when the lock service can run the given type: Child Lock, Smart Lock or No Lock.
	 */
	static boolean setSmartLocktype(Context context, String type) {
		// Lock Off, unknown values and null all give false, since equals is called on the
		// constants; startItUp then only stops the service.
		return Preferances.VALUE_SMARTLOCK_CHILD.equals(type) || Preferances.VALUE_SMARTLOCK_CLASSIC.equals(type)
				|| Preferances.VALUE_SMARTLOCK_NO_LOCK.equals(type);
	}

	/**
	 * Brings the lock service in step with the saved type: a running service is stopped, so that
	 * it reloads its settings, and started again unless the type is Lock Off.
	 */
	static void startItUp(Context context, boolean fromApproved) {
		SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(context);
		// Stopping first makes a running service re-read its settings on the next start. Example:
		// Child Lock while running gives a stop then a start; Lock Off while running gives only
		// the stop.
		if (SmartLockService.isRunning) {
			startSmartLockService(false, fromApproved, context);
		}
		if (setSmartLocktype(context, sharedSettings.getString(Preferances.KEY_SMARTLOCK_TYPE, Preferances.VALUE_SMARTLOCK_OFF))) {
			startSmartLockService(true, fromApproved, context);
		}
	}

	/**
	 * Starts or stops the lock service. A start records where it came from, and with sync on asks
	 * (through Sync) to turn the system lock pattern off, unless the user chose to always sync.
	 */
	static void startSmartLockService(boolean start, boolean fromApproved, Context context) {
		Intent service = new Intent(context, SmartLockService.class);
		if (!start) {
			context.stopService(service);
			return;
		}
		SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(context);
		// Committed before startService, so the value is already stored when the service is
		// created.
		sharedSettings.edit().putBoolean(Preferances.KEY_FROM_APPROVED, fromApproved).commit();
		context.startService(service);
		// Sync opens only when sync is on and always-sync is off; any other combination starts the
		// service alone.
		if (sharedSettings.getBoolean(Preferances.KEY_SYNC, false) && !sharedSettings.getBoolean(Preferances.KEY_ALWAYS_SYNC, false)) {
			Intent sync = new Intent(context, Sync.class);
			// An activity context can start Sync in its own task; any other context needs
			// FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof Activity)) {
				sync.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(sync);
		}
	}

	/**
	 * Tells of the update once: the installed versionCode is stored as VERSION.
	 */
	static void showUpatedDialog(Activity activity) {
		try {
			// Stored before the dialog is built, so the new version is recorded even if the user
			// never taps OK.
			int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("VERSION", versionCode).commit();
			new AlertDialog.Builder(activity).setIcon(R.drawable.smartlock_icon).setTitle(R.string.app_label)
					.setMessage("Smart Lock has been updated to version " + versionCode + ".")
					.setPositiveButton(android.R.string.ok, null).show();
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package is not found, nothing is stored and no dialog shows; the
			// trace is only printed.
			e.printStackTrace();
		}
	}
}

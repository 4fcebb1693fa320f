/*
 * Shared test helpers that stand in for the system around the app. reset must run first in every
 * test, because the app keeps its state in static fields that survive between tests in one
 * sandbox. Other helpers seed state (preferences, installed activities, database rows) and read
 * back what the app asked for: started services, the latest dialog, notifications and widget
 * views. press and broadcast idle the main looper after acting, so handlers the app posted have
 * run before the test checks.
 */
package com.ellero.smartlock.lite;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests: starts the services that the app asked for, and clears the
 * static state that the app's classes keep between tests in one Robolectric sandbox.
 */
final class Host {
	private Host() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void reset() {
		// A static left out of this list carries one test's state into the next.
		SmartLockService.isRunning = false;
		SmartLockService.smartLocked = false;
		SmartLockService.screenOff = false;
		// Private fields are set by reflection, so renaming them breaks reset at run time, not at
		// compile time.
		ReflectionHelpers.setStaticField(SmartLockService.class, "isRightsideUp", true);
		SmartLockAccessibility.AccessibilityRunning = 0;
		SmartLockAccessibility.isHomeScreen = false;
		SmartLockAccessibility.isHomeScreenTemp = true;
		SmartLockAccessibility.isShowingLock = false;
		SmartLockAccessibility.mantainHardLock = false;
		SmartLockAccessibility.launchReset = false;
		SmartLockAccessibility.isCamera = false;
		SmartLockAccessibility.packageName = null;
		ReflectionHelpers.setStaticField(EvoCheck.class, "senseUI", true);
		ReflectionHelpers.setStaticField(EvoCheck.class, "motoBlur", true);
		ReflectionHelpers.setStaticField(AppList.class, "threadSafe", false);
	}

	/**
	 * Arguments alternate key and value; a Boolean is stored as a boolean and any other value is
	 * cast to String, so an Integer throws ClassCastException and an odd count runs past the
	 * array.
	 */
	static void putPrefs(Object... keysAndValues) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object value = keysAndValues[i + 1];
			if (value instanceof Boolean) {
				editor.putBoolean((String) keysAndValues[i], (Boolean) value);
			} else {
				editor.putString((String) keysAndValues[i], (String) value);
			}
		}
		editor.commit();
	}

	/** The next service of the given class that the app started; others before it are passed. */
	static Intent nextStarted(Class<?> service) {
		Intent intent;
		// Each call consumes queued starts, so the ones passed over are gone for later calls;
		// running out fails the test through assertNotNull.
		do {
			intent = shadowOf(app()).getNextStartedService();
			assertNotNull(service.getName() + " was not started", intent);
		} while (!service.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	/** The launcher's intent for one of the manifest's MAIN/LAUNCHER entries. */
	static Intent launcherIntent(Class<?> activity) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		// Resolving against the manifest checks that the activity really declares MAIN and
		// LAUNCHER, instead of building the intent from the class alone.
		for (ResolveInfo entry : app().getPackageManager().queryIntentActivities(intent, 0)) {
			if (entry.activityInfo.name.equals(activity.getName())) {
				// setClassName makes the intent explicit, as buildActivity needs.
				return intent.setClassName(app(), entry.activityInfo.name);
			}
		}
		throw new AssertionError(activity.getName() + " is no launcher entry");
	}

	/** Creates the lock service as Android does after the app's startService. */
	static SmartLockService startLockService() {
		// Only create runs, not startCommand, so the service sees onCreate alone.
		return Robolectric.buildService(SmartLockService.class, nextStarted(SmartLockService.class)).create().get();
	}

	/** Runs the widget service once for each start the app has asked for so far, in order. */
	static void runWidgetService() {
		List<Intent> started = new ArrayList<Intent>();
		// All queued starts are drained first, so starts of other services are dropped as well;
		// only SmartLockBroadcastReceiver intents are then run.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null;) {
			started.add(intent);
		}
		for (Intent intent : started) {
			if (SmartLockBroadcastReceiver.class.getName().equals(intent.getComponent().getClassName())) {
				// Each run is a new service instance, given flags 0 and startId 1.
				Robolectric.buildService(SmartLockBroadcastReceiver.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/** The drawable that the widget's button shows. */
	static int widgetIcon(int widget) {
		ImageView button = (ImageView) shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget)
				.findViewById(R.id.widget_button);
		// getCreatedFromResId gives the resource id the drawable was loaded from, so tests compare
		// ids rather than images.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/** Stores an app in the launcher's database, as AppList does, approved or not. */
	static void storeApp(String name, String packageName, boolean approved) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// createApp takes the icon as PNG bytes, so a 4 by 4 bitmap is encoded for it.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		SmartLockDbAdapter db = new SmartLockDbAdapter(app()).open();
		// The launch activity is packageName plus .Main, the same name installLauncherApp
		// installs, so an app both stored and installed can be started.
		long id = db.createApp(name, packageName, png.toByteArray(), packageName + ".Main");
		// The boolean maps to 1 for approved and 0 for not.
		db.updateApp(id, approved ? 1 : 0);
		db.close();
	}

	/** Installs an app with a launcher entry, as the launcher lists it. */
	static void installLauncherApp(String packageName) {
		installActivity(new ComponentName(packageName, packageName + ".Main"), Intent.CATEGORY_LAUNCHER);
	}

	/** Installs an activity that answers MAIN in the given categories, as a launcher or a home screen. */
	static void installActivity(ComponentName activity, String... categories) {
		// addActivityIfNotPresent skips an activity already known, but the filter below is added
		// on every call.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		for (String category : categories) {
			filter.addCategory(category);
		}
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the latest dialog. */
	static void press(int whichButton) {
		// Throws NullPointerException when no dialog has been shown, since dialog() then returns
		// null.
		dialog().getButton(whichButton).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void broadcast(String action) {
		app().sendBroadcast(new Intent(action));
		ShadowLooper.idleMainLooper();
	}

	static Notification notification() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Only a notification posted under the id R.string.local_service_started is found.
		return shadowOf(nm).getNotification(R.string.local_service_started);
	}

	static String notificationTitle() {
		// String.valueOf turns a missing title into the text null instead of throwing.
		return String.valueOf(shadowOf(notification()).getContentTitle());
	}
}

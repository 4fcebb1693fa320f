/*
 * Robolectric tests for the settings screens opened from the main screen's settings button. Each
 * screen is built from the intent the previous screen started, checked by open against the
 * expected class, and preferences are tapped through the list view as a user would, so click
 * handlers and change listeners run. Results are read back from default shared preferences,
 * started activities and services, the proximity sensor added to the shadow sensor manager, and
 * the Approved window.
 */
package com.ellero.smartlock.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 9 to 12: the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Host.reset();
		prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	/** Taps a preference's row, as the user does. */
	private static void tap(PreferenceActivity screen, String key) {
		// Rows are matched by identity with the found preference; a key that is absent or not
		// listed fails the test.
		Preference preference = screen.findPreference(key);
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				// The view is null and the id is the position; the list hands the click to the
				// preference at that position.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(key + " is not shown");
	}

	private static <T extends PreferenceActivity> T open(Class<T> screen, Intent intent) {
		// Asserting the class first shows the previous screen really targeted this one, not only
		// that the class can be built.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static Preferances openSettings() {
		SmartLockController controller = Robolectric.buildActivity(SmartLockController.class).setup().get();
		controller.findViewById(R.id.settings).performClick();
		return open(Preferances.class, shadowOf(controller).getNextStartedActivity());
	}

	private static void addProximitySensor() {
		SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		// The shadow sensor manager lists no sensors until one is added, so this turns on the
		// proximity option.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
	}

	@Test
	public void settingsOpenEachModeAndTheAccessibilitySettingsAndAChangeRestartsTheLock() {
		Preferances settings = openSettings();
		// The mode group holds exactly the three mode entries tapped below.
		assertEquals(3, ((PreferenceGroup) settings.findPreference("preference_mode")).getPreferenceCount());
		String[] keys = { "child_lock", "smart_lock_classic", "no_lock" };
		Class<?>[] screens = { PreferancesChildLock.class, PreferancesSmartLock.class, PreferencesNoLock.class };
		for (int i = 0; i < keys.length; i++) {
			Preference entry = settings.findPreference(keys[i]);
			// getView inflates the row, showing each entry's icon reaches android.R.id.icon.
			ImageView icon = (ImageView) entry.getView(null, settings.getListView()).findViewById(android.R.id.icon);
			assertNotNull(icon.getDrawable());
			tap(settings, keys[i]);
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
		tap(settings, "accessibility_service");
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

		// With a lock type saved and the service running, changing the notification type stops the
		// service; the second startLockService creates it from the restart that followed.
		Host.putPrefs("smartlock_type", "Smart Lock");
		Host.startLockService();
		((ListPreference) settings.findPreference("notification_type")).setValue("icons");
		assertEquals(SmartLockService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		Host.startLockService();
		// With icons chosen, the notification's ticker text is empty.
		assertEquals("", Host.notification().tickerText);
	}

	@Test
	public void childLockSettingsSyncClearsAlwaysSyncAndFullScreenReachesTheLauncher() {
		Preferances settings = openSettings();
		tap(settings, "child_lock");
		PreferancesChildLock childLock = open(PreferancesChildLock.class, shadowOf(settings).getNextStartedActivity());
		// always_sync is set first, so turning sync on can be seen to clear it.
		Host.putPrefs("always_sync", true);
		tap(childLock, "sync");
		assertTrue(prefs.getBoolean("sync", false));
		assertFalse(prefs.getBoolean("always_sync", true));

		tap(childLock, "fullscreen");
		assertTrue(prefs.getBoolean("fullscreen", false));
		// The EULA is pre-accepted so Approved opens without a dialog; its window then carries
		// FLAG_FULLSCREEN from the saved preference.
		Host.putPrefs("eula.accepted", true);
		Approved approved = Robolectric.buildActivity(Approved.class, Host.launcherIntent(Approved.class)).setup().get();
		assertTrue((approved.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void smartLockSettingsMusicOnlyDisablesOrientationAndProximity() {
		addProximitySensor();
		Preferances settings = openSettings();
		tap(settings, "smart_lock_classic");
		Intent intent = shadowOf(settings).getNextStartedActivity();
		PreferancesSmartLock smartLock = open(PreferancesSmartLock.class, intent);
		assertEquals(3, ((ListPreference) smartLock.findPreference("orientation_type")).getEntryValues().length);
		assertNotNull(smartLock.findPreference("notification_bar"));
		assertNotNull(smartLock.findPreference("sync"));
		CheckBoxPreference proximity = (CheckBoxPreference) smartLock.findPreference("proximity_lock");
		// Checked first, so the music-only tap is seen to uncheck as well as disable it.
		proximity.setChecked(true);

		tap(smartLock, "music_only");
		assertTrue(prefs.getBoolean("music_only", false));
		assertFalse(smartLock.findPreference("orientation_type").isEnabled());
		assertFalse(proximity.isEnabled());
		assertFalse(proximity.isChecked());
		// A second tap enables both again.
		tap(smartLock, "music_only");
		assertTrue(smartLock.findPreference("orientation_type").isEnabled());
		assertTrue(proximity.isEnabled());

		// A fresh screen with music_only already saved starts with both disabled, so the state is
		// applied on creation and not only on change.
		Host.putPrefs("music_only", true);
		smartLock = open(PreferancesSmartLock.class, intent);
		assertFalse(smartLock.findPreference("orientation_type").isEnabled());
		assertFalse(smartLock.findPreference("proximity_lock").isEnabled());
	}

	@Test
	public void proximityLockIsOfferedOnlyWhereASensorExists() {
		// The intents are built directly, without going through Preferances.
		Intent noLock = new Intent(Host.app(), PreferencesNoLock.class);
		Intent smartLock = new Intent(Host.app(), PreferancesSmartLock.class);
		// Without a sensor neither screen lists proximity_lock; after one is added both do, and
		// the no-lock screen still shows lock_home.
		assertNull(open(PreferencesNoLock.class, noLock).findPreference("proximity_lock"));
		assertNull(open(PreferancesSmartLock.class, smartLock).findPreference("proximity_lock"));
		addProximitySensor();
		PreferencesNoLock screen = open(PreferencesNoLock.class, noLock);
		assertNotNull(screen.findPreference("lock_home"));
		assertNotNull(screen.findPreference("proximity_lock"));
		assertNotNull(open(PreferancesSmartLock.class, smartLock).findPreference("proximity_lock"));
	}
}

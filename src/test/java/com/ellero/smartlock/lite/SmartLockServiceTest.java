/*
 * Drives SmartLockService through the broadcasts and sensor events it reacts to, reading the
 * keyguard through the static SmartLockService.lock and the notification through Host. setUp adds
 * an accelerometer before any service starts, and the proximity test adds its sensor the same way
 * before startLock. startLock saves the prefs, has the controller request the service, creates it
 * from the recorded start intent and then marks the phone locked. Accelerometer values are x, y
 * and z; y is about +9 upright and negative upside down.
 */
package com.ellero.smartlock.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class SmartLockServiceTest {
	private SensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void setUp() {
		Host.reset();
		sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
	}

	/** Starts the lock service as the main screen does, with the phone locked. */
	private ServiceController<SmartLockService> startLock(Object... prefs) {
		Host.putPrefs(prefs);
		SmartLockController.startItUp(Host.app(), false);
		ServiceController<SmartLockService> service = Robolectric.buildService(SmartLockService.class,
				Host.nextStarted(SmartLockService.class)).create();
		shadowOf((KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		return service;
	}

	private static boolean keyguardOn() {
		// isEnabled turns false after the service disables the keyguard, keeping the lock screen
		// off, and turns true again when the service re-enables it.
		return shadowOf(SmartLockService.lock).isEnabled();
	}

	private void tilt(Sensor sensor, float... values) {
		// Delivers one reading to every listener registered for that sensor.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
	}

	/** Job 2: screen on, screen off and user present, then a stop. */
	@Test
	public void screenBroadcastsTurnTheKeyguardAndTheNotificationAndStopCancelsThem() {
		int widget = shadowOf(AppWidgetManager.getInstance(Host.app())).createWidget(SmartLockWidget.class, R.layout.widget);
		ServiceController<SmartLockService> service = startLock("smartlock_type", "Child Lock");
		assertEquals("Child Lock engaged", Host.notificationTitle());
		assertEquals(R.drawable.smartlock_status_black_c, Host.notification().icon);

		// Screen on disables the keyguard and switches the title and the icon to red. Later, with
		// input no longer restricted, user present re-engages the lock.
		Host.broadcast(Intent.ACTION_SCREEN_ON);
		assertFalse(keyguardOn());
		assertEquals("Child Lock holds the lock screen off", Host.notificationTitle());
		assertEquals(R.drawable.smartlock_status_red_c, Host.notification().icon);

		Host.broadcast(Intent.ACTION_SCREEN_OFF);
		assertTrue(SmartLockService.screenOff);

		shadowOf((KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
		Host.broadcast(Intent.ACTION_USER_PRESENT);
		assertEquals("Child Lock re-engaged", Host.notificationTitle());

		// isHomeScreen is set directly, as the accessibility service would set it, and changes the
		// title at the next screen on.
		SmartLockAccessibility.isHomeScreen = true;
		Host.broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals("Child Lock can't lock on the home screen", Host.notificationTitle());

		// Destroying the service removes the notification and clears isRunning; once the widget
		// service runs, the icon turns to smartlock_disabled.
		service.destroy();
		assertNull(Host.notification());
		assertFalse(SmartLockService.isRunning);
		Host.runWidgetService();
		assertEquals(R.drawable.smartlock_disabled, Host.widgetIcon(widget));
	}

	@Test
	public void theNotificationTypeDecidesWhatShows() {
		ServiceController<SmartLockService> service = startLock("smartlock_type", "No Lock", "notification_type", "icons");
		// With icons, the notification has an empty ticker and the No Lock icon; with neither, no
		// notification is posted, even after screen on.
		assertEquals("", Host.notification().tickerText);
		assertEquals(R.drawable.smartlock_status_black_n, Host.notification().icon);
		service.destroy();

		startLock("smartlock_type", "Smart Lock", "notification_type", "neither");
		Host.broadcast(Intent.ACTION_SCREEN_ON);
		assertNull(Host.notification());
	}

	/** Job 3: upside down locks, upright unlocks. */
	@Test
	public void turningThePhoneUpsideDownLocksItAndUprightUnlocksIt() {
		startLock("smartlock_type", "Smart Lock", "orientation_type", "upside_down");
		Host.broadcast(Intent.ACTION_SCREEN_ON);
		assertTrue(keyguardOn());

		// (0, 9, 3) puts gravity mostly along +y, so the phone is upright and unlocks. (0, -9, 1)
		// puts it along -y, so the phone is upside down and locks.
		tilt(accelerometer, 0f, 9f, 3f);
		assertFalse(keyguardOn());
		tilt(accelerometer, 0f, -9f, 1f);
		assertTrue(keyguardOn());
		tilt(accelerometer, 0f, 9f, 3f);
		assertFalse(keyguardOn());
	}

	@Test
	public void theFlatTypeAlsoLocksAPhoneLyingFlat() {
		startLock("smartlock_type", "No Lock", "orientation_type", "upside_down_flat");
		Host.broadcast(Intent.ACTION_SCREEN_ON);
		tilt(accelerometer, 0f, 9f, 3f);
		assertFalse(keyguardOn());
		// (0, 0, 9.8) puts all of gravity on z, as for a phone lying face up, which this type
		// locks.
		tilt(accelerometer, 0f, 0f, 9.8f);
		assertTrue(keyguardOn());
	}

	@Test
	public void withMusicOnlyTheOrientationActsOnlyWhileMusicPlays() {
		startLock("smartlock_type", "Smart Lock", "orientation_type", "upside_down", "music_only", true);
		Host.broadcast(Intent.ACTION_SCREEN_ON);
		tilt(accelerometer, 0f, 9f, 3f);
		// Upright does not unlock while no music plays; once AudioManager reports music, the same
		// tilt does.
		assertTrue(keyguardOn());

		shadowOf((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		tilt(accelerometer, 0f, 9f, 3f);
		assertFalse(keyguardOn());
	}

	@Test
	public void privacyLocksAPhoneTiltedForward() {
		startLock("smartlock_type", "Smart Lock", "orientation_type", "upside_down", "privacy", true);
		Host.broadcast(Intent.ACTION_SCREEN_ON);
		tilt(accelerometer, 0f, 9f, 3f);
		assertFalse(keyguardOn());
		// (0, 5, -8) has z negative, with the screen turned away and down, which privacy locks
		// even though y is positive.
		tilt(accelerometer, 0f, 5f, -8f);
		assertTrue(keyguardOn());
	}

	/** With auto_on, the wake gesture after screen off holds the screen; a second one lets the first go. */
	@Test
	public void eachWakeGestureReleasesTheHoldBeforeIt() {
		startLock("smartlock_type", "Smart Lock", "orientation_type", "upside_down", "auto_on", true);
		Host.broadcast(Intent.ACTION_SCREEN_OFF);
		// After screen off, this tilt counts as a wake gesture and acquires a wake lock. The
		// second gesture releases the first before taking its own, so holds don't pile up.
		tilt(accelerometer, 0f, 5f, 3f);
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		assertTrue(first.isHeld());
		Host.broadcast(Intent.ACTION_SCREEN_OFF);
		tilt(accelerometer, 0f, 5f, 3f);
		assertFalse(first.isHeld());
	}

	/** Job 4: near locks, far unlocks, once the proximity alarm after screen on has fired. */
	@Test
	public void proximityNearLocksAndFarUnlocks() throws Exception {
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// With a maximum range of 5, a reading of 0 is near and a reading of 5 is far.
		shadowOf(proximity).setMaximumRange(5f);
		shadowOf(sensors).addSensor(proximity);
		startLock("smartlock_type", "Smart Lock", "proximity_lock", true);
		Host.broadcast(Intent.ACTION_SCREEN_ON);
		assertFalse(keyguardOn());
		tilt(proximity, 0f);
		assertFalse(keyguardOn());

		AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		// Near readings are ignored until the alarm set at screen on fires. Its PendingIntent is
		// sent by hand and the main looper idled so that it is handled.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
		tilt(proximity, 0f);
		assertTrue(keyguardOn());
		tilt(proximity, 5f);
		assertFalse(keyguardOn());
	}
}

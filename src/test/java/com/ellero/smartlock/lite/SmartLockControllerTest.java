/*
 * Checks the main screen and SmartLockController's static helpers. Picking a mode saves
 * smartlock_type and records a start of SmartLockService; the test creates the service from that
 * intent to see its notification, the orientation_type_backup pref and the widget icon. The other
 * tests read the toasts and started activities that the helpers leave on the application.
 * WidgetHostShadow lets updates sent by provider reach the widget made here.
 */
package com.ellero.smartlock.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class SmartLockControllerTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Host.reset();
		prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	/** Job 1: each mode picked on the main screen starts the lock service with it; Lock Off stops it. */
	@Test
	public void pickingAModeStartsTheLockServiceWithItAndLockOffStopsIt() {
		// The widget is created before the activity so that each start shows up as the icon
		// turning to smartlock_enabled.
		int widget = shadowOf(AppWidgetManager.getInstance(Host.app())).createWidget(SmartLockWidget.class, R.layout.widget);
		SmartLockController controller = Robolectric.buildActivity(SmartLockController.class,
				Host.launcherIntent(SmartLockController.class)).setup().get();
		assertTrue(((RadioButton) controller.findViewById(R.id.typeOff)).isChecked());
		assertNull(ShadowDialog.getLatestDialog()); // no custom skin here

		int[] buttons = { R.id.typeChildLock, R.id.typeClassicLock, R.id.typeNoLock };
		String[] modes = { "Child Lock", "Smart Lock", "No Lock" };
		// Holds the service built for the previous mode. Each new pick first records a stop of it,
		// and destroy() ends it before the next one is built.
		ServiceController<SmartLockService> running = null;
		for (int i = 0; i < buttons.length; i++) {
			controller.findViewById(buttons[i]).performClick();
			assertEquals(modes[i], prefs.getString("smartlock_type", null));
			if (running != null) {
				assertEquals(SmartLockService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
				running.destroy();
			}
			// Robolectric only records the start, so the service is created from that intent;
			// creating it is what posts the notification checked next.
			running = Robolectric.buildService(SmartLockService.class, Host.nextStarted(SmartLockService.class)).create();
			assertEquals(modes[i] + " engaged", Host.notificationTitle());
			assertTrue((Host.notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
			// The last started mode is kept as a backup, which the widget's tap reads back to pick
			// a mode (see WidgetTest).
			assertEquals(modes[i], prefs.getString("orientation_type_backup", null));
			Host.runWidgetService();
			assertEquals(R.drawable.smartlock_enabled, Host.widgetIcon(widget));
		}

		controller.findViewById(R.id.typeOff).performClick();
		assertEquals(SmartLockService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		// Lock Off only stops the service: no new start is recorded.
		assertNull(shadowOf(Host.app()).getNextStartedService());

		controller.findViewById(R.id.settings).performClick();
		assertEquals(Preferances.class.getName(), shadowOf(controller).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void onlyTheThreeLockModesCanRun() {
		assertTrue(SmartLockController.setSmartLocktype(Host.app(), "Child Lock"));
		assertTrue(SmartLockController.setSmartLocktype(Host.app(), "Smart Lock"));
		assertTrue(SmartLockController.setSmartLocktype(Host.app(), "No Lock"));
		assertFalse(SmartLockController.setSmartLocktype(Host.app(), "Lock Off"));
		assertFalse(SmartLockController.setSmartLocktype(Host.app(), null));
	}

	@Test
	public void withoutTheAccessibilityServiceTheUserIsSentToItsSettings() {
		// The check fails while AccessibilityRunning is not 1, showing a toast and opening the
		// accessibility settings; once it is 1, the check passes and opens nothing.
		assertFalse(SmartLockController.isAccessibilityServiceSetup(Host.app()));
		assertEquals("Smart Lock Accessbility Service Required", ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(Host.app()).getNextStartedActivity().getAction());

		SmartLockAccessibility.AccessibilityRunning = 1;
		assertTrue(SmartLockController.isAccessibilityServiceSetup(Host.app()));
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void aStartWithSyncOnAsksToTurnTheLockPatternOffUnlessAlwaysSynced() {
		Host.putPrefs("sync", true);
		// from_approved follows the second argument in both calls. Sync is opened as a new task
		// because it starts from the application context rather than an activity.
		SmartLockController.startSmartLockService(true, true, Host.app());
		assertTrue(prefs.getBoolean("from_approved", false));
		Intent sync = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Sync.class.getName(), sync.getComponent().getClassName());
		assertTrue((sync.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// always_sync skips the prompt even though sync stays on.
		Host.putPrefs("always_sync", true);
		SmartLockController.startSmartLockService(true, false, Host.app());
		assertFalse(prefs.getBoolean("from_approved", true));
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}
}

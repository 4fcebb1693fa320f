/*
 * Taps the widget by clicking its button in the view Robolectric holds for it, then idles the main
 * looper so the click's intent is handled. Host.runWidgetService follows each change so the icon
 * can be redrawn. A tap reads orientation_type_backup to choose the mode to start; without a
 * created accessibility service, it sends the user to that service's settings instead.
 */
package com.ellero.smartlock.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class WidgetTest {
	private AppWidgetManager widgets;

	@Before
	public void setUp() {
		Host.reset();
		widgets = AppWidgetManager.getInstance(Host.app());
	}

	private void tap(int widget) {
		shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theButtonShowsTheServiceStateAndATapTogglesTheLock() {
		// Each update then rebuilds the views, so every update must set the button's click intent
		// again, or later taps would do nothing.
		shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true); // as a home screen that reloads
		Robolectric.buildService(SmartLockAccessibility.class).create();
		Host.putPrefs("orientation_type_backup", "Smart Lock");
		int widget = shadowOf(widgets).createWidget(SmartLockWidget.class, R.layout.widget);
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.smartlock_disabled, Host.widgetIcon(widget));

		tap(widget);
		Host.runWidgetService();
		ServiceController<SmartLockService> service = Robolectric.buildService(SmartLockService.class,
				Host.nextStarted(SmartLockService.class)).create();
		assertEquals("Smart Lock engaged", Host.notificationTitle());
		Host.runWidgetService();
		assertEquals(R.drawable.smartlock_enabled, Host.widgetIcon(widget));

		// A second tap records a stop; destroying the service is what turns the icon back to
		// smartlock_disabled.
		tap(widget);
		Host.runWidgetService();
		assertEquals(SmartLockService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		Host.runWidgetService();
		assertEquals(R.drawable.smartlock_disabled, Host.widgetIcon(widget));

		// With Lock Off as the backup, nothing starts: a toast shows backup_not_ready and the main
		// screen opens.
		Host.putPrefs("orientation_type_backup", "Lock Off");
		tap(widget);
		Host.runWidgetService();
		assertEquals(Host.app().getString(R.string.backup_not_ready), ShadowToast.getTextOfLatestToast());
		assertEquals(SmartLockController.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anAccessibilityServiceTurnedOffAndCollectedDoesNotStopTheNewOne() throws Throwable {
		ServiceController<SmartLockAccessibility> turnedOff = Robolectric.buildService(SmartLockAccessibility.class).create().destroy();
		Robolectric.buildService(SmartLockAccessibility.class).create();
		// The destroyed service is finalized only after a second one exists, so its finalize must
		// not undo the live one; the last line looks for the resulting start of SmartLockService.
		turnedOff.get().finalize();
		Host.putPrefs("orientation_type_backup", "Smart Lock");
		int widget = shadowOf(widgets).createWidget(SmartLockWidget.class, R.layout.widget);
		ShadowLooper.idleMainLooper();
		tap(widget);
		Host.runWidgetService();
		Host.nextStarted(SmartLockService.class);
	}

	@Test
	public void afterAConfigurationChangeTheButtonStillToggles() {
		int widget = shadowOf(widgets).createWidget(SmartLockWidget.class, R.layout.widget);
		// The configuration change alone redraws the widget, and its button must still carry the
		// toggle.
		Host.broadcast(Intent.ACTION_CONFIGURATION_CHANGED);
		assertEquals(R.drawable.smartlock_disabled, Host.widgetIcon(widget));

		tap(widget);
		Intent toggle = Host.nextStarted(SmartLockBroadcastReceiver.class);
		assertEquals(SmartLock.ACTION_SMARTLOCK_TOGGLEWIDGET, toggle.getAction());
		// The toggle goes to SmartLockBroadcastReceiver, started as a service; startCommand(0, 1)
		// runs onStartCommand with no flags and start id 1.
		Robolectric.buildService(SmartLockBroadcastReceiver.class, toggle).create().startCommand(0, 1);
		// Without the accessibility service the tap sends the user to its settings.
		assertEquals("Smart Lock Accessbility Service Required", ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(Host.app()).getNextStartedActivity().getAction());
		assertTrue(SmartLockAccessibility.AccessibilityRunning != 1);
	}
}

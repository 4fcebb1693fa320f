/*
 * Sends window-state events to the accessibility service after starting the lock service in a
 * chosen mode, then checks the service's static flags and how many smartlock-off broadcasts it has
 * made. setUp registers a home activity for LAUNCHER. start() must run before event(), because
 * event() uses the service that start() builds. The broadcast count only grows within a test, so
 * each assertion checks a running total.
 */
package com.ellero.smartlock.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the accessibility service follows the app in the foreground. */
@RunWith(RobolectricTestRunner.class)
public class SmartLockAccessibilityTest {
	private static final String LAUNCHER = "com.example.launcher";
	private SmartLockAccessibility accessibility;

	@Before
	public void setUp() {
		Host.reset();
		Host.installActivity(new ComponentName(LAUNCHER, LAUNCHER + ".Home"), Intent.CATEGORY_HOME);
	}

	/** Starts the lock service as the main screen does, and connects the accessibility service. */
	private void start(Object... prefs) {
		Host.putPrefs(prefs);
		SmartLockController.startItUp(Host.app(), false);
		Host.startLockService();
		// KeyguardManager now reports restricted input mode, as on a locked phone, before the
		// service connects.
		shadowOf((KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		accessibility = Robolectric.buildService(SmartLockAccessibility.class).create().get();
		// create() only runs onCreate, so the connection callback is called by hand; after it,
		// AccessibilityRunning reads 1.
		accessibility.onServiceConnected();
	}

	private void event(String packageName, String className) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName(packageName);
		event.setClassName(className);
		accessibility.onAccessibilityEvent(event);
	}

	/** How often lockscreen() ran: each run announces the lock off. */
	private static int lockscreens() {
		int count = 0;
		for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
			count += SmartLock.ACTION_SMARTLOCK_OFF.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void homeScreenLockScreenStatusBarCameraAndOtherApps() {
		start("smartlock_type", "Smart Lock");
		assertEquals(1, SmartLockAccessibility.AccessibilityRunning);

		// The first other app runs lockscreen() once and sets mantainHardLock; a second window of
		// the same package leaves the count at 1.
		event("com.example.mail", "Inbox");
		assertEquals(1, lockscreens());
		assertTrue(SmartLockAccessibility.mantainHardLock);
		event("com.example.mail", "Message");
		assertEquals(1, lockscreens());

		// Home adds a run (count 2). A window of the android package keeps the home state, while
		// another launcher class clears it without a run.
		event(LAUNCHER, "Home");
		assertTrue(SmartLockAccessibility.isHomeScreen());
		assertEquals(2, lockscreens());
		event("android", "Dialog");
		assertTrue(SmartLockAccessibility.isHomeScreen());
		event(LAUNCHER, "com.android.launcher2.BubbleTextView");
		assertFalse(SmartLockAccessibility.isHomeScreen());
		assertEquals(2, lockscreens());

		event("android", "android.app.Keyguard");
		assertTrue(SmartLockAccessibility.isShowingLock);
		// The expanded status bar clears isShowingLock and adds a third run; the camera then sets
		// isCamera without a fourth.
		event("android", "com.android.server.status.StatusBarService$ExpandedDialog");
		assertFalse(SmartLockAccessibility.isShowingLock);
		assertEquals(3, lockscreens());

		event("com.android.camera", "Camera");
		assertTrue(SmartLockAccessibility.isCamera);
		assertEquals(3, lockscreens());
	}

	@Test
	public void noLockWithoutHomeLockOnlyMarksTheSystemLockScreen() {
		start("smartlock_type", "No Lock");
		event(LAUNCHER, "Home");
		event("com.example.mail", "Inbox");
		assertFalse(SmartLockAccessibility.isHomeScreen());
		assertEquals(0, lockscreens());
		event("android", "android.app.Keyguard");
		assertTrue(SmartLockAccessibility.isShowingLock);
		// A toast event with a null package must be handled without an exception.
		event(null, "android.widget.Toast$TN");

		// lock_home is read when the event arrives, so the same home event now counts as home and
		// runs lockscreen() once.
		Host.putPrefs("lock_home", true);
		event(LAUNCHER, "Home");
		assertTrue(SmartLockAccessibility.isHomeScreen());
		assertEquals(1, lockscreens());
	}

	@Test
	public void childLockLetsItsOwnScreensAndTheAppsItLaunchesThrough() {
		start("smartlock_type", "Child Lock");
		event("com.ellero.smartlock.lite", "Approved");
		assertEquals(0, lockscreens());
		// With launchReset set, the next foreign package is taken as the launched app and kept in
		// packageName; only the app after it runs lockscreen().
		SmartLockAccessibility.launchReset = true; // as Approved sets it when it launches an app
		event("com.example.game", "Game");
		assertEquals("com.example.game", SmartLockAccessibility.packageName);
		assertEquals(0, lockscreens());
		event("com.example.browser", "Browser");
		assertEquals(1, lockscreens());
	}
}

/*
 * Reaches the Sync prompt as a user would: setUp turns sync on, taps No Lock on the main screen
 * and keeps the intent that tap started. ask() builds Sync from that intent and sets the
 * don't-show-again box before a test presses a button. Each test asks twice with the same intent.
 */
package com.ellero.smartlock.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the lock-sync prompt. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private SharedPreferences prefs;
	private Intent prompt;

	@Before
	public void setUp() {
		Host.reset();
		prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
		Host.putPrefs("sync", true);
		SmartLockController controller = Robolectric.buildActivity(SmartLockController.class).setup().get();
		controller.findViewById(R.id.typeNoLock).performClick();
		prompt = shadowOf(controller).getNextStartedActivity();
		assertEquals(Sync.class.getName(), prompt.getComponent().getClassName());
	}

	private Sync ask(boolean dontAskAgain) {
		Sync sync = Robolectric.buildActivity(Sync.class, prompt).setup().get();
		AlertDialog dialog = Host.dialog();
		assertEquals(Host.app().getString(R.string.sync_title), shadowOf(dialog).getTitle());
		((CheckBox) dialog.findViewById(R.id.dont_show_again)).setChecked(dontAskAgain);
		return sync;
	}

	@Test
	public void goingToSettingsOpensTheSecuritySettingsAndDontAskAgainTurnsSyncOff() {
		Sync sync = ask(false);
		// Positive opens the security settings and finishes Sync without changing sync; with the
		// box ticked, it also turns sync off.
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(sync).getNextStartedActivity().getAction());
		assertTrue(sync.isFinishing());
		assertTrue(prefs.getBoolean("sync", false));

		ask(true);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(prefs.getBoolean("sync", true));
	}

	@Test
	public void answeringNoKeepsSyncUnlessDontAskAgainIsTicked() {
		Sync sync = ask(false);
		// Negative finishes Sync the same way, and again only a ticked box turns sync off.
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(sync.isFinishing());
		assertTrue(prefs.getBoolean("sync", false));

		ask(true);
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prefs.getBoolean("sync", true));
	}
}

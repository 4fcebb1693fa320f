/*
 * Robolectric tests for the Approved launcher screen: its agreement dialog, the grid of approved
 * apps, the lock states driven by broadcasts, and the one-time update notice. Each test resets
 * static state through Host, launches Approved with its manifest launcher intent, and reads
 * dialogs, started activities and preferences back from Robolectric shadows. Lock state changes
 * only through the SmartLock broadcast actions, sent after Host has created the lock service from
 * the start the app requested.
 */
package com.ellero.smartlock.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: the child-lock launcher. */
@RunWith(RobolectricTestRunner.class)
public class ApprovedTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Host.reset();
		prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	/**
	 * setup creates, starts and resumes the activity, as a launcher tap would.
	 */
	private static Approved launch() {
		return Robolectric.buildActivity(Approved.class, Host.launcherIntent(Approved.class)).setup().get();
	}

	/**
	 * Returns onKeyDown's result, where true means Approved consumed the key.
	 */
	private static boolean key(Approved approved, int keyCode) {
		return approved.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void theLauncherShowsApprovedAppsAndHoldsTheChildInWhileLocked() {
		Host.installLauncherApp("com.example.game");
		// Only the approved Game should reach the grid; Mail is stored unapproved.
		Host.storeApp("Game", "com.example.game", true);
		Host.storeApp("Mail", "com.example.mail", false);
		Approved approved = launch();
		// No acceptance is stored yet, so the first dialog is the agreement.
		assertEquals(Host.app().getString(R.string.eula_title), shadowOf(Host.dialog()).getTitle());
		Host.press(DialogInterface.BUTTON_POSITIVE);

		GridView grid = (GridView) approved.findViewById(R.id.GridView01);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(1, grid.getAdapter().getCount());
		shadowOf(grid).performItemClick(0);
		// The started component is the package plus .Main, the activity Host.storeApp records for
		// it.
		assertEquals(new ComponentName("com.example.game", "com.example.game.Main"),
				shadowOf(approved).getNextStartedActivity().getComponent());
		assertTrue(SmartLockAccessibility.launchReset);

		// Marks the accessibility service live, so the enable button passes
		// isAccessibilityServiceSetup and does not open Settings.
		SmartLockAccessibility.AccessibilityRunning = 1;
		approved.findViewById(R.id.enable).performClick();
		assertEquals("Child Lock", prefs.getString("smartlock_type", null));
		assertTrue(prefs.getBoolean("from_approved", false));
		// Creates the service from the start request that the enable click queued.
		Host.startLockService();
		Host.broadcast(SmartLock.ACTION_SMARTLOCK_SERVICE_ON);
		TextView status = (TextView) approved.findViewById(R.id.status);
		assertEquals("Unlocked", status.getText().toString());
		assertEquals(View.INVISIBLE, approved.findViewById(R.id.enable).getVisibility());

		// While locked, Back is consumed with a toast instead of finishing, and the first menu
		// item is disabled.
		Host.broadcast(SmartLock.ACTION_SMARTLOCK_ON);
		assertEquals("Locked", status.getText().toString());
		assertTrue(key(approved, KeyEvent.KEYCODE_BACK));
		assertEquals("Locked: Press the Home Key", ShadowToast.getTextOfLatestToast());
		assertFalse(approved.isFinishing());
		// MenuBuilder gives a real menu to fill, since the test calls the menu callbacks itself.
		Menu menu = new MenuBuilder(approved);
		approved.onCreateOptionsMenu(menu);
		approved.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(0).isEnabled());

		// Volume keys are not consumed (false) yet still play the pop sound, read from the private
		// soundPool field.
		assertFalse(key(approved, KeyEvent.KEYCODE_VOLUME_UP));
		SoundPool sounds = ReflectionHelpers.getField(approved, "soundPool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.pop1));

		Host.broadcast(SmartLock.ACTION_SMARTLOCK_OFF);
		assertEquals("Unlocked", status.getText().toString());
		approved.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(0).isEnabled());
		assertTrue(shadowOf(approved).clickMenuItem(0));
		assertEquals(AppList.class.getName(), shadowOf(approved).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aGoneAppIsOfferedForRemoval() {
		Host.putPrefs("eula.accepted", true);
		Host.storeApp("Gone", "com.example.gone", true);
		Approved approved = launch();
		GridView grid = (GridView) approved.findViewById(R.id.GridView01);
		// The app is not installed, so the tap starts nothing and offers a dialog whose positive
		// button removes it from the grid.
		shadowOf(grid).performItemClick(0);
		assertNull(shadowOf(approved).getNextStartedActivity());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void theAgreementShowsUntilAcceptedAndRefusingCloses() {
		Approved approved = launch();
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(approved.isFinishing());

		// Refusing stored nothing, so this launch shows the agreement again; after accepting, a
		// third launch adds no dialog and the latest stays the same one.
		launch();
		AlertDialog eula = Host.dialog();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		launch();
		assertEquals(eula, Host.dialog());
	}

	@Test
	public void theUpdateNoticeShowsOnceAfterAnUpgrade() {
		Host.putPrefs("eula.accepted", true);
		launch();
		// The installed versionCode starts at 1: no notice shows, yet VERSION is stored as 1.
		assertNull(Host.dialog());
		assertEquals(1, prefs.getInt("VERSION", 0));

		// Raising the installed versionCode acts as an upgrade; the notice shows once, and the
		// next launch adds no dialog.
		shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName()).versionCode = 2;
		launch();
		AlertDialog notice = Host.dialog();
		assertTrue(shadowOf(notice).getMessage().toString().contains("updated to version 2"));
		assertEquals(2, prefs.getInt("VERSION", 0));
		launch();
		assertEquals(notice, Host.dialog());
	}
}

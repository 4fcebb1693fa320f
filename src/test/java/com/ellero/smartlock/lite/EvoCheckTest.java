/*
 * Robolectric tests for the dialogs EvoCheck.show opens when the main screen starts. One test
 * installs a home-screen activity and checks its lock-delay dialog until the opt-out box is
 * ticked; the other registers a fake settings provider and checks the lock-timer dialog, which the
 * value -1 suppresses. Host.reset restores EvoCheck's static flags, so a later start checks again.
 */
package com.ellero.smartlock.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 14: the custom-skin check on the main screen's start. */
@RunWith(RobolectricTestRunner.class)
public class EvoCheckTest {

	/** The Motorola settings provider of such a phone, holding its lock timer. */
	public static class MotorolaSettings extends ContentProvider {
		/**
		 * Static so a test sets the value before the provider is queried; every query returns it.
		 */
		static String lockTimer;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Any query gets one row, name lock_timer with the current value, whatever the uri,
			// projection or selection.
			MatrixCursor cursor = new MatrixCursor(new String[] { "name", "value" });
			cursor.addRow(new Object[] { "lock_timer", lockTimer });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		Host.reset();
	}

	private static SmartLockController start() {
		return Robolectric.buildActivity(SmartLockController.class, Host.launcherIntent(SmartLockController.class)).setup().get();
	}

	@Test
	public void theSenseLauncherGetsTheDialogUntilTheUserOptsOut() {
		// A MAIN activity with HOME and DEFAULT categories in that package is what makes the start
		// show the lock-delay dialog.
		Host.installActivity(new ComponentName("com.htc.launcher", "com.htc.launcher.Launcher"), Intent.CATEGORY_HOME,
				Intent.CATEGORY_DEFAULT);

		SmartLockController controller = start();
		assertEquals("Lock phone after", shadowOf(Host.dialog()).getTitle());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the system security settings.
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(controller).getNextStartedActivity().getAction());

		start();
		((CheckBox) Host.dialog().findViewById(R.id.dont_show_again)).setChecked(true);
		AlertDialog optedOut = Host.dialog();
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		start();
		assertSame(optedOut, Host.dialog());
	}

	@Test
	public void aMotorolaLockTimerGetsItsOwnDialogUnlessItIsOff() {
		Robolectric.setupContentProvider(MotorolaSettings.class, "com.motorola.android.providers.settings");
		// With the value -1 the start shows no dialog at all.
		MotorolaSettings.lockTimer = "-1";
		start();
		assertNull(Host.dialog());

		// Reset so the static flags let the check run again; the value 5000 then brings the
		// lock-timer dialog.
		Host.reset();
		MotorolaSettings.lockTimer = "5000";
		SmartLockController controller = start();
		assertEquals("Security lock timer", shadowOf(Host.dialog()).getTitle());
		assertEquals(Host.app().getString(R.string.moto_blur_check_description), shadowOf(Host.dialog()).getMessage());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(controller).getNextStartedActivity().getAction());
	}
}

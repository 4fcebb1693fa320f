/*
 * Robolectric tests for the app picker that Approved's first menu item opens. setUp captures
 * AsyncTask work into a list, and each test runs it by hand, so the progress dialog and the list
 * can be checked before and after loading; idling the main looper then delivers the results. Apps
 * come either from the shadow package manager, as installed launcher entries, or straight from the
 * database through Host.storeApp.
 */
package com.ellero.smartlock.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Job 8: choosing the approved apps. */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {
	/**
	 * Filled by the overridden executor; nothing in it runs until a test loops over it.
	 */
	private final List<Runnable> background = new ArrayList<Runnable>();

	@Before
	public void setUp() {
		Host.reset();
		// Queued tasks land here instead of running, which keeps the progress dialog up until the
		// test chooses.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// Robolectric knows no app's icon until it is told, as Android knows this app's.
		shadowOf(Host.app().getPackageManager()).setApplicationIcon(Host.app().getPackageName(),
				Host.app().getResources().getDrawable(R.drawable.smartlock_icon));
	}

	/**
	 * Closes the cursor after counting, so no test leaves database cursors open.
	 */
	private static int count(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void installedAppsAreLoadedWithProgressAndATapTogglesApproval() {
		Host.installLauncherApp("com.example.game");
		shadowOf(Host.app().getPackageManager()).setApplicationIcon("com.example.game",
				Host.app().getResources().getDrawable(R.drawable.ic_menu_add));
		// Pre-accepting the agreement keeps its dialog away, so the latest dialog below is the
		// progress dialog.
		Host.putPrefs("eula.accepted", true);
		Approved approved = Robolectric.buildActivity(Approved.class, Host.launcherIntent(Approved.class)).setup().get();
		assertTrue(shadowOf(approved).clickMenuItem(0));
		// AppList is built from the intent that Approved's menu item started, not from a fresh
		// intent.
		AppList list = Robolectric.buildActivity(AppList.class, shadowOf(approved).getNextStartedActivity()).setup().get();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		// Runs the queued load; the progress dialog stays up until the main looper delivers the
		// result below.
		for (Runnable task : background) {
			task.run();
		}
		ShadowLooper.idleMainLooper();
		assertFalse(progress.isShowing());
		ListView apps = list.getListView();
		assertEquals(2, apps.getAdapter().getCount()); // this app's package and the game

		// populateItems lays out the child rows, so getChildAt can return the game's row.
		shadowOf(apps).populateItems();
		int game = shadowOf(apps).findIndexOfItemContainingText("com.example.game");
		RelativeLayout row = (RelativeLayout) apps.getChildAt(game);
		apps.performItemClick(row, game, apps.getItemIdAtPosition(game));
		// Child 2 of the row is read as its checkbox; a layout change that moves it breaks this
		// check.
		assertTrue(((CheckBox) row.getChildAt(2)).isChecked());
		// mDbHelper is a static of AppList, read directly; one approved row shows the tap was
		// stored.
		assertEquals(1, count(AppList.mDbHelper.fetchApprovedApps()));
		assertTrue(shadowOf(list).clickMenuItem(1)); // Show Approved Apps
		assertEquals(1, apps.getAdapter().getCount());
		assertTrue(shadowOf(list).clickMenuItem(2)); // Show All Apps
		assertEquals(2, apps.getAdapter().getCount());

		// Tapping the same row again clears both the box and the stored approval.
		apps.performItemClick(row, game, apps.getItemIdAtPosition(game));
		assertFalse(((CheckBox) row.getChildAt(2)).isChecked());
		assertEquals(0, count(AppList.mDbHelper.fetchApprovedApps()));
	}

	@Test
	public void uninstalledAppsArePrunedWhenTheListIsLoaded() {
		// The stored app has no installed package, so loading is expected to drop it.
		Host.storeApp("Gone", "com.example.gone", true);
		AppList list = Robolectric.buildActivity(AppList.class).setup().get();
		// Before the load the one row is the stored app; after it the count is still 1, now only
		// this app's own package, and the stored row is gone.
		assertEquals(1, list.getListView().getAdapter().getCount());
		for (Runnable task : background) {
			task.run();
		}
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getListView().getAdapter().getCount());
		assertEquals(0, count(AppList.mDbHelper.fetchFilterApps("Gone")));
	}

	@Test
	public void theSearchIntentAndTheFilterBoxNarrowTheList() {
		Host.storeApp("Chess", "com.example.chess", false);
		Host.storeApp("Mail", "com.example.mail", false);
		// Restricting the intent to this package checks that the manifest routes ACTION_SEARCH to
		// AppList.
		Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(Host.app().getPackageName())
				.putExtra(SearchManager.QUERY, "hes");
		assertEquals(AppList.class.getName(), Host.app().getPackageManager().resolveActivity(search, 0).activityInfo.name);
		AppList list = Robolectric.buildActivity(AppList.class, search).setup().get();
		// The query hes matches Chess but not Mail, giving one row.
		assertEquals(1, list.getListView().getAdapter().getCount());

		AutoCompleteTextView filter = (AutoCompleteTextView) list.findViewById(R.id.search_box);
		CursorAdapter adapter = (CursorAdapter) filter.getAdapter();
		// A null constraint returns both stored apps; MAI still matches Mail, so the filter
		// ignores case.
		assertEquals(2, count(adapter.runQueryOnBackgroundThread(null)));
		assertEquals(1, count(adapter.runQueryOnBackgroundThread("MAI")));
	}
}

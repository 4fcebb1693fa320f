/*
 * Runs against the database that SmartLockDbAdapter opens in setUp and closes after each test;
 * names() drains a cursor into space-joined app names and closes it. The tests fix three things:
 * the approval values that toggleApprove cycles through, a sync pass (open, updateApp for each app
 * seen, then removeOldApps), and the name filter.
 */
package com.ellero.smartlock.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher database's rules that jobs 7 and 8 rest on. */
@RunWith(RobolectricTestRunner.class)
public class SmartLockDbAdapterTest {
	private SmartLockDbAdapter db;

	@Before
	public void setUp() {
		db = new SmartLockDbAdapter(Host.app()).open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	private static String names(Cursor cursor) {
		StringBuilder names = new StringBuilder();
		while (cursor.moveToNext()) {
			names.append(cursor.getString(cursor.getColumnIndex(SmartLockDbAdapter.KEY_APP_NAME))).append(' ');
		}
		cursor.close();
		// Two rows give "Game 2 Mail"; no rows give "" after the trim.
		return names.toString().trim();
	}

	@Test
	public void toggleApprovesAnUnapprovedAppAndUnapprovesAnyOtherValue() {
		long id = db.createApp("Game", "com.example.game", new byte[0], "Main");
		assertFalse(db.isEmpty());
		assertEquals("", names(db.fetchApprovedApps()));
		assertTrue(db.toggleApprove(id));
		assertEquals("Game", names(db.fetchApprovedApps()));
		db.toggleApprove(id);
		assertEquals("", names(db.fetchApprovedApps()));

		// Value 2 is not approved, so fetchApprovedApps hides it. The first toggle makes it
		// unapproved and the second approves it.
		db.updateApp(id, 2);
		assertEquals("", names(db.fetchApprovedApps()));
		db.toggleApprove(id);
		db.toggleApprove(id);
		assertEquals("Game", names(db.fetchApprovedApps()));
	}

	@Test
	public void aSyncUpdatesKnownAppsKeepingTheirApprovalAndPrunesTheUnseen() {
		long game = db.createApp("Game", "com.example.game", new byte[0], "Main");
		db.createApp("Gone", "com.example.gone", new byte[0], "Main");
		db.toggleApprove(game);

		db.open();
		// updateApp returns true for a known package, renaming it and changing its intent while
		// keeping its id and approval. It also returns true for a new package, which it adds.
		assertTrue(db.updateApp("Game 2", "com.example.game", new byte[0], "Main2"));
		assertTrue(db.updateApp("Mail", "com.example.mail", new byte[0], "Main"));
		db.removeOldApps();
		assertEquals("Game 2 Mail", names(db.fetchAllApps()));
		assertEquals("Game 2", names(db.fetchApprovedApps()));
		Cursor launch = db.fetchIntentToLanuch(game);
		assertTrue(launch.moveToFirst());
		assertEquals("Main2", launch.getString(launch.getColumnIndex(SmartLockDbAdapter.KEY_INTENT)));
		launch.close();

		// A new sync that has seen nothing yet prunes everything.
		db.open();
		db.removeOldApps();
		assertTrue(db.isEmpty());
	}

	@Test
	public void theFilterMatchesPartOfTheNameWhateverItHolds() {
		db.createApp("Chess", "com.example.chess", new byte[0], "Main");
		db.createApp("Bob's Mail", "com.example.mail", new byte[0], "Main");
		// Matching ignores case and takes the quote in "b's" as plain text.
		assertEquals("Chess", names(db.fetchFilterApps("HES")));
		assertEquals("Bob's Mail", names(db.fetchFilterApps("b's")));
		assertEquals("", names(db.fetchFilterApps("x")));
	}
}

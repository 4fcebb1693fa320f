package com.ellero.smartlock.lite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Responsible for all the database stuff. This class enables the program to
 * read/write/update/sync to the sqlite db. The db will store the apps in the
 * app list along with the icon, intent and other relavent info
 */
public class SmartLockDbAdapter {
	public static final String KEY_PACKAGE = "package_name";
	public static final String KEY_APP_NAME = "app_name";
	public static final String KEY_ICON = "icon";
	public static final String KEY_INTENT = "intent";
	public static final String KEY_APROVED = "approved";
	public static final String KEY_ROWID = "_id";

	private static final String TAG = "SmartLockDbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_TABLE = "apps";
	private static final String DATABASE_TEMP_TABLE = "apps_temp";
	private final Context mCtx;

	private static final String DATABASE_NAME = "data";
	/**
	 * Raising this version makes onUpgrade drop both tables and recreate them empty, so every
	 * stored approval is lost.
	 */
	private static final int DATABASE_VERSION = 8;

	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " ("
			+ KEY_ROWID + " integer primary key autoincrement, " + KEY_APP_NAME + " text not null, "
			+ KEY_PACKAGE + " text not null, " + KEY_ICON + " BLOB, " + KEY_INTENT + " text not null ,"
			+ KEY_APROVED + " tinyint not null" + ");";

	/**
	 * Holds the package names seen during the current sync; removeOldApps deletes every app whose
	 * package is not listed here.
	 */
	private static final String DATABASE_CREATE_TEMP = "create table " + DATABASE_TEMP_TABLE + " ("
			+ KEY_ROWID + " integer primary key autoincrement, " + KEY_PACKAGE + " text not null" + ");";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_TEMP);
			db.execSQL(DATABASE_CREATE);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TEMP_TABLE);
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public SmartLockDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the smartLock database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public SmartLockDbAdapter open() throws SQLException {
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(mCtx);
		}
		mDb = mDbHelper.getWritableDatabase();
		// The temp table is emptied on every open. A sync must therefore open, call updateApp for
		// each installed package, then call removeOldApps before the next open.
		mDb.delete(DATABASE_TEMP_TABLE, null, null);
		return this;
	}

	public void close() {
		mDbHelper.close();
	}


	/**
	 * New apps always start unapproved (approved = 0). Returns the new row id, or -1 if the insert
	 * fails.
	 */
	public long createApp(String app_name, String package_name, byte[] icon, String intent) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_APP_NAME, app_name);
		initialValues.put(KEY_PACKAGE, package_name);
		initialValues.put(KEY_ICON, icon);
		initialValues.put(KEY_INTENT, intent);
		initialValues.put(KEY_APROVED, 0);

		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Deletes a single app from the list of apps
	 * 
	 * @param rowId
	 * @return
	 */
	public boolean removeApp(long rowId) {
		// Returns false when no row has that id.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public int removeAllApps() {
		return mDb.delete(DATABASE_TABLE, null, null);
	}

	/**
	 * Return all apps in database
	 * 
	 * @return
	 */
	public Cursor fetchAllApps() {
		// Rows are distinct and sorted by app name. The intent column is left out;
		// fetchIntentToLanuch reads it.
		return mDbHelper
				.getReadableDatabase()
				.query(true, DATABASE_TABLE,
						new String[] { KEY_ROWID, KEY_APP_NAME, KEY_PACKAGE, KEY_ICON, KEY_APROVED }, null,
						null, null, null, KEY_APP_NAME, null);
	}

	/**
	 * Only approved = 1 counts here, so any other non-zero value stored through updateApp(long,
	 * int) is not returned.
	 */
	public Cursor fetchApprovedApps() {
		return mDbHelper
				.getReadableDatabase()
				.query(true, DATABASE_TABLE,
						new String[] { KEY_ROWID, KEY_APP_NAME, KEY_PACKAGE, KEY_ICON, KEY_APROVED },
						KEY_APROVED + "=1", null, null, null, KEY_APP_NAME, null);
	}

	/**
	 * Return the app alphabetically sorted based on the filter given by user
	 * 
	 * @param constraint
	 * @return
	 */
	public Cursor fetchFilterApps(CharSequence constraint) {
		// the user's filter text is bound as an argument, not spliced into the SQL
		return mDbHelper
				.getReadableDatabase()
				.query(true, DATABASE_TABLE,
						new String[] { KEY_ROWID, KEY_APP_NAME, KEY_PACKAGE, KEY_ICON, KEY_APROVED },
						KEY_APP_NAME + " like ?", new String[] { "%" + constraint + "%" }, null, null,
						KEY_APP_NAME, null);
	}

	/**
	 * Returns package and intent for one row id. The cursor is empty if the id no longer exists.
	 */
	public Cursor fetchIntentToLanuch(long id) {
		return mDbHelper.getReadableDatabase().query(true, DATABASE_TABLE,
				new String[] { KEY_PACKAGE, KEY_INTENT }, KEY_ROWID + " = " + id, null, null, null, null,
				null);
	}

	public boolean isEmpty() {
		Cursor cache = mDbHelper.getReadableDatabase().query(true, DATABASE_TABLE,
				new String[] { KEY_ROWID }, null, null, null, null, null, null);

		int count = cache.getCount();
		cache.close();

		// True when the apps table has no rows.
		return count < 1;
	}

	/**
	 * Method updates an app
	 * 
	 * @param package_name
	 * @param icon
	 * @param intent
	 * @return
	 */
	public boolean updateApp(String app_name, String package_name, byte[] icon, String intent) {
		// The package is first recorded in the temp table so that removeOldApps keeps it. The row
		// matched by package name is then updated, or a new unapproved row is created. An update
		// leaves the approved flag as it was, since args does not set it. Returns false only when
		// another thread holds the lock, and then nothing is written.
		boolean returnType;
		ContentValues cv = null;
		if (!mDb.isDbLockedByOtherThreads()) {
			cv = new ContentValues();
			cv.put(KEY_PACKAGE, package_name);
			mDb.insert(DATABASE_TEMP_TABLE, null, cv);

			ContentValues args = new ContentValues();
			args.put(KEY_APP_NAME, app_name);
			args.put(KEY_PACKAGE, package_name);
			args.put(KEY_ICON, icon);
			args.put(KEY_INTENT, intent);

			if (mDb.update(DATABASE_TABLE, args, KEY_PACKAGE + "='" + package_name + "'", null) > 0) {
				returnType = true;
			} else {
				returnType = true;
				createApp(app_name, package_name, icon, intent);
			}
		} else {
			returnType = false;
		}

		return returnType;
	}

	/**
	 * Update the app to which the row belongs to approved
	 * 
	 * @param rowId
	 * @return
	 */
	public boolean updateApp(long rowId, int isAproved) {
		ContentValues args = new ContentValues();
		// The value is stored as given; fetchApprovedApps treats only 1 as approved.
		args.put(KEY_APROVED, isAproved);

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Toggles the approve field
	 * 
	 * @param id
	 * @return
	 */
	public boolean toggleApprove(long id) {
		boolean returnType;
		// The current flag is read first: 0 becomes 1, and any other value becomes 0.
		Cursor isApproved = mDb.query(DATABASE_TABLE, new String[] { KEY_APROVED }, KEY_ROWID + " = "
				+ id, null, null, null, null);
		ContentValues args = new ContentValues();
		isApproved.moveToFirst();
		if (isApproved.getInt(0) == 0) {
			Log.e("DATABASE", "APPROVED");
			args.put(KEY_APROVED, 1);
		} else {
			Log.e("DATABASE", "NOT APPROVED");
			args.put(KEY_APROVED, 0);
		}
		isApproved.close();

		// The lock is checked only before the write. If another thread holds it, the flag stays
		// unchanged and false is returned.
		if (!mDb.isDbLockedByOtherThreads()) {
			mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + id, null);
			returnType = true;
		} else {
			returnType = false;
		}

		return returnType;
	}

	/**
	 * removes the apps that have been uninstalled since the last sync
	 */
	public void removeOldApps() {

		// Deletes every app whose package was not passed to updateApp since the last open. If
		// nothing was recorded, this empties the table.
		mDb.execSQL("delete from " + DATABASE_TABLE + " where " + KEY_PACKAGE + " not in (select "
				+ KEY_PACKAGE + " from " + DATABASE_TEMP_TABLE + ")");

	}
}

/*
 * Keeps one SQLite table keyed by duty date, holding check-in, check-out, duty text and a
 * timestamp for each day. open creates the helper and the writable database that putEntry and
 * close use, so it must be called first. putEntry writes with replace, so a date that is already
 * stored gets its row overwritten instead of failing on the key. Any schema version change drops
 * the table and rebuilds it empty.
 */
package com.raldatix.DroidAIMSlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Legacy per-day table written by OLD_WidgetSQL: one row per duty date with its check-in and
 * check-out. A later entry for the same date replaces the earlier one.
 */
public class OLD_RosterSQL {

	private static final String LOG_TAG = "OLD_RosterSQL";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "DroidAIMS_RosterSQL";
	static final String ROSTER_TABLE = "RosterTable";

	public static final String KEY_DUTYDATE = "DutyDate";
	public static final String KEY_CI = "CheckIn";
	public static final String KEY_CO = "CheckOut";
	public static final String KEY_DUTY = "Duty";
	public static final String KEY_TIMESTAMP = "TimeStamp";

	private DbHelper myDbHelper;
	private SQLiteDatabase myDb;
	private final Context myCtxt;

	public OLD_RosterSQL(Context ctxt) {
		myCtxt = ctxt;
	}

	private static class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// DutyDate is INTEGER PRIMARY KEY and therefore the row id, so only one row per date
			// can exist. Duty is NOT NULL, so a null sDuty makes the write fail.
			db.execSQL("CREATE TABLE " + ROSTER_TABLE + " (" + KEY_DUTYDATE + " INTEGER PRIMARY KEY, "
					+ KEY_CI + " INTEGER, " + KEY_CO + " INTEGER, " + KEY_DUTY + " TEXT NOT NULL, "
					+ KEY_TIMESTAMP + " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change throws away every stored row instead of migrating it.
			db.execSQL("DROP TABLE IF EXISTS " + ROSTER_TABLE);
			onCreate(db);
		}
	}

	public OLD_RosterSQL open() {
		myDbHelper = new DbHelper(myCtxt);
		myDb = myDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		myDbHelper.close();
	}

	public long putEntry(long lDutyDate, long lCIDate, long lCODate, String sDuty, Long timestamp) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_DUTYDATE, lDutyDate);
		cv.put(KEY_CI, lCIDate);
		cv.put(KEY_CO, lCODate);
		cv.put(KEY_DUTY, sDuty);
		cv.put(KEY_TIMESTAMP, timestamp);
		log("putEntry " + lDutyDate + " " + sDuty);
		// Returns the id of the written row, which is lDutyDate because of the key type, or -1
		// when the write fails, for example with a null duty text.
		return myDb.replace(ROSTER_TABLE, null, cv);
	}

	static void log(String text) {
		Log.d(LOG_TAG, text);
	}
}

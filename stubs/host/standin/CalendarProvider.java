package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

/**
 * Stand-in for the device's calendar provider (authority com.android.calendar): not part of the
 * app. The host has no calendar provider, so this small one, backed by an in-memory SQLite
 * database, answers what the app calls: the calendars and events tables with the columns the app
 * reads and writes, query (a null projection gives all columns), insert (returning the row's URI;
 * query parameters such as caller_is_syncadapter are accepted), update and delete, on the table
 * URIs and on id URIs like content://com.android.calendar/events/5.
 * Registered by the device stand-in and by the tests:
 * Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY).
 */
public class CalendarProvider extends ContentProvider {

	static String LOG_TAG = "STANDIN_CALENDAR";
	public static final String AUTHORITY = CalendarContract.AUTHORITY; // com.android.calendar

	private static final int CALENDARS = 1, CALENDARS_ID = 2, EVENTS = 3, EVENTS_ID = 4;
	private static final String CALENDARS_TABLE = "Calendars", EVENTS_TABLE = "Events";
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, "calendars", CALENDARS);
		uriMatcher.addURI(AUTHORITY, "calendars/#", CALENDARS_ID);
		uriMatcher.addURI(AUTHORITY, "events", EVENTS);
		uriMatcher.addURI(AUTHORITY, "events/#", EVENTS_ID);
	}

	private SQLiteOpenHelper myDbHelper;

	@Override
	public boolean onCreate() {
		// name null: an in-memory database that lives as long as this provider
		myDbHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + CALENDARS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "account_name TEXT, account_type TEXT, name TEXT, calendar_displayName TEXT, "
						+ "calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT, "
						+ "calendar_timezone TEXT, visible INTEGER, sync_events INTEGER);");
				// eventStatus, visibility, transparency and hasAlarm: what the debug screen's sample
				// insert puts
				db.execSQL("CREATE TABLE " + EVENTS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, "
						+ "dtstart INTEGER, dtend INTEGER, allDay INTEGER, eventTimezone TEXT, "
						+ "eventStatus INTEGER, visibility INTEGER, transparency INTEGER, hasAlarm INTEGER);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int iMatch = match(uri);
		log("query " + uri + " where " + selection);
		return myDbHelper.getReadableDatabase().query(table(iMatch), projection,
				where(iMatch, selection), args(uri, iMatch, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int iMatch = match(uri);
		if (iMatch != CALENDARS && iMatch != EVENTS) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		long lId = myDbHelper.getWritableDatabase().insert(table(iMatch), null, values);
		log("insert " + uri + " -> " + lId);
		if (lId < 0) {
			return null;
		}
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), lId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int iMatch = match(uri);
		int iRows = myDbHelper.getWritableDatabase().update(table(iMatch), values,
				where(iMatch, selection), args(uri, iMatch, selectionArgs));
		log("update " + uri + " -> " + iRows);
		return iRows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int iMatch = match(uri);
		SQLiteDatabase db = myDbHelper.getWritableDatabase();
		String sWhere = where(iMatch, selection);
		String[] saArgs = args(uri, iMatch, selectionArgs);
		if (iMatch == CALENDARS || iMatch == CALENDARS_ID) {
			// like the device: a deleted calendar takes its events with it
			db.delete(EVENTS_TABLE, "calendar_id IN (SELECT _id FROM " + CALENDARS_TABLE
					+ (sWhere == null ? "" : " WHERE " + sWhere) + ")", saArgs);
		}
		int iRows = db.delete(table(iMatch), sWhere, saArgs);
		log("delete " + uri + " -> " + iRows);
		return iRows;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static int match(Uri uri) {
		int iMatch = uriMatcher.match(uri);
		if (iMatch < 0) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return iMatch;
	}

	private static String table(int iMatch) {
		return (iMatch == CALENDARS || iMatch == CALENDARS_ID) ? CALENDARS_TABLE : EVENTS_TABLE;
	}

	/** An id URI narrows the selection to its row: "(_id=?)" first, its id the first argument. */
	private static String where(int iMatch, String selection) {
		if (iMatch != CALENDARS_ID && iMatch != EVENTS_ID) {
			return selection;
		}
		return "(_id=?)" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
	}

	private static String[] args(Uri uri, int iMatch, String[] selectionArgs) {
		if (iMatch != CALENDARS_ID && iMatch != EVENTS_ID) {
			return selectionArgs;
		}
		int iArgs = selectionArgs == null ? 0 : selectionArgs.length;
		String[] saArgs = new String[iArgs + 1];
		saArgs[0] = uri.getLastPathSegment();
		for (int i = 0; i < iArgs; i++) {
			saArgs[i + 1] = selectionArgs[i];
		}
		return saArgs;
	}

	static void log(String text) {
		Log.d(LOG_TAG, text);
	}
}

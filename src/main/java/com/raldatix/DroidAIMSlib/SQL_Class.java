/*
 * Stores flight-roster duties in one SQLite table and keeps them in step with repeated imports.
 * Each imported duty goes through putDuty, which uses searchDuty to find a stored row of the same
 * type and flight near the same time. It then updates that row, or inserts a new one, and widens
 * the static roster period. The changed row can also be mirrored to a calendar event. deleteDuties
 * must run after the putDuty calls of an import, because it only works on the period they
 * collected. It removes rows in that period whose timestamp is older than the saved one. The read
 * methods return rows as maps of column name to string, and getnextDuty builds the widget's
 * next-duty text. Time zones for display come from shared preferences read at construction.
 */
package com.raldatix.DroidAIMSlib;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class SQL_Class {
    // This is the class to write and read the SQL database.

// version number to upgrade database version
// each time if you Add, Delete or Modify columns
// you must have to change the database version.
    private static final int DATABASE_VERSION = 10;
// The index (key) column name for use in where clauses.
    public static final String KEY_ROWID = "_id";
    /**
     * Earliest start and latest start or end seen by putDuty, in epoch milliseconds. A value of 0
     * means unset. The array is static, so every instance shares it, and each constructor resets
     * it to zeros.
     */
    public static final Long lRosterPeriod[] = {0L, 0L};

    // Name of the database file
    private static final String DATABASE_NAME = "DroidAIMS_SQL";
    // Name of Table
    private static final String DUTY_TABLE = "DutyTable";
    static String LOG_TAG = "SQL_DUTIES";

    public static final String KEY_START = "TimeStart";// start of duty
    public static final String KEY_END = "TimeEnd"; // end of duty
    /**
     * Compared against TYPE_CI and TYPE_CO in searchDuty and ChangesLog, and against
     * ProcessRoster's type constants in getnextDuty.
     */
    public static final String KEY_TYPE = "DutyTypeCode"; // Type code like FL,
                                                          // CI, DH ??
    public static final String KEY_FLGHT = "FlightNumber";// flight number
    public static final String KEY_DESCRPT = "Description";// description
    public static final String KEY_DEP_AD = "AdDep"; // departure airport
    public static final String KEY_ARR_AD = "AdArr"; // arrival airport
    public static final String KEY_APPENDIX = "Append"; // appendix
    public static final String KEY_CREW = "Crew";   // Crew information
    public static final String KEY_TIMESTAMP = "TimeStamp";   // Time of Import/update
    public static final String KEY_TIMECREATED = "TimeCreated";   // Time of creation
    public static final String KEY_TIMEMODIFIED = "TimeModified"; // Time of modification
    /**
     * Holds the id returned by CalendarClass.addEvent. deleteDuties passes it to deleteEvent.
     */
    public static final String KEY_EVENTID = "CalEventID"; // ID in calendar
    static final String LAST_CAL_SYNC = "lLastCalSync";
    static String TYPE_FL = "FL"; // Sector
    static String TYPE_DH = "DH"; // Dead Head
    static String TYPE_NN = "NN"; // No Name
    static String TYPE_CI = "CI"; // Check in
    static String TYPE_CO = "CO"; // Check out
    static String TYPE_XX = "XX"; // Checkout+Checkin during Standby or else
    static String TYPE_SD = "SD"; // Standby

    private DbHelper myDbHelper;
    private SQLiteDatabase myDb;
    private final Context myCtxt;
    /**
     * Timestamp of the last saved import, read from the "timestamp" preference at construction.
     * deleteDuties compares row timestamps against it.
     */
    public Long lSavedTimeStamp;
    
    
    // CONSTRUCTOR
    public SQL_Class(Context ctxt) {
        myCtxt = ctxt;
        savedData = myCtxt.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
        sp_editor = savedData.edit();
        
        // Preference value 3 makes widget times use the device zone. Any other value uses UTC, and
        // long2Time and long2Date then add a "z" suffix.
        if( savedData.getInt("iWidgetTimeFormat", 2) == 3 ){
            tzWidget = TimeZone.getDefault();
        }
        else{
            tzWidget = TimeZone.getTimeZone("UTC");
        }
        // Resets the shared roster period, so periods from an earlier instance never leak into
        // deleteDuties.
        lRosterPeriod[0] = 0l;
        lRosterPeriod[1] = 0l;
        lSavedTimeStamp = savedData.getLong("timestamp", 0);
        // The database is opened before the calendar flag is read, so putDuty and the queries work
        // whether or not a calendar is attached.
        open();

        calendarenabled = savedData.getBoolean("calendarenabled", false);

        if (calendarenabled) {
            openCal();
        }
    }

    /**
     * Builds a new helper and takes a writable database. The first call creates or upgrades the
     * table through DbHelper. It also sets the zone used by getwholetable.
     */
    public SQL_Class open() {
        myDbHelper = new DbHelper(myCtxt);
        myDb = myDbHelper.getWritableDatabase();

        // via SharedPreferences check in which time zone times should be
        // displayed: default time zone(3), UTC(2) or UTC marked with "z"(1)
        String sTimes = savedData.getString("sTimes", "2");
        if (sTimes.equals("3")) {
            timeformat = TimeZone.getDefault();
        } else if (sTimes.equals("1")) {
            // A null zone tells getwholetable to format in UTC and append "z". "2" or any unknown
            // value gives UTC without the suffix.
            timeformat = null;
        } else {
            timeformat = TimeZone.getTimeZone("UTC");
        }

        return this;
    }

    public void close() {
        myDbHelper.close();
    }

    /**
     * The calendar stays enabled only when CalendarClass reports iInit above zero. A negative or
     * zero result disables it, and putDuty and deleteDuties then skip every calendar call.
     */
    private boolean openCal() {
        myCal = new CalendarClass(myCtxt);
        if (myCal.iInit < 0) {
            log("CalInit = " + myCal.iInit);
            calendarenabled = false;
        } else if (myCal.iInit == 0) {
            log("CalInit = " + myCal.iInit);
            calendarenabled = false;
        }
        return calendarenabled;
    }

    /**
     * Creates the duty table on first use and drops and recreates it whenever DATABASE_VERSION
     * rises. Stored duties do not survive an upgrade.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        // Creating the database
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("RosterSQL:", "onCreate()");
            // All text columns are NOT NULL, so putDuty callers must pass non-null strings. Start,
            // end, the three time columns and the event id may be null.
            final String db_create_sql =

            "CREATE TABLE " + DUTY_TABLE + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +

            KEY_START + " INTEGER, " +
                    KEY_END + " INTEGER, " +
                    KEY_TYPE + " TEXT NOT NULL, " +
                    KEY_FLGHT + " TEXT NOT NULL, " +
                    KEY_DESCRPT + " TEXT NOT NULL, " +
                    KEY_DEP_AD + " TEXT NOT NULL, " +
                    KEY_ARR_AD + " TEXT NOT NULL, " +
                    KEY_APPENDIX + " TEXT NOT NULL, " +
                    KEY_CREW + " TEXT NOT NULL, " +
                    KEY_TIMESTAMP + " INTEGER, " +
                    KEY_TIMECREATED + " INTEGER, " +
                    KEY_TIMEMODIFIED + " INTEGER, " +
                    KEY_EVENTID + " INTEGER);";

            Log.d("RosterSQL:", "execSQL: " + db_create_sql);
            db.execSQL(db_create_sql);
        }

        // Delete and recreate the entire Table
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            // normally you would not do this in an application with data in a
            // table
            Log.d("RosterSQL:", "onUpgrade()");
            // Dropping first lets onCreate run without a "table exists" error.
            db.execSQL("DROP TABLE IF EXISTS " + DUTY_TABLE);
            onCreate(db);
        }
    }

    /**
     * Zone used by getwholetable. Null means UTC with a "z" suffix.
     */
    private TimeZone timeformat;
    /**
     * Zone used by long2Time, long2Date, long2longDay and the widget day header.
     */
    private TimeZone tzWidget;
    
    /**
     * Text that ChangesLog builds up over the life of this object. Each entry is a duty line, a
     * line of changed fields and a blank line.
     */
    String sChangesLog = "";
    CalendarClass myCal;
    boolean calendarenabled = false;

    private SharedPreferences savedData;
    private SharedPreferences.Editor sp_editor;
    
    /**
     * Returns 0 when a matching row exists and nothing but its timestamp changed, 1 when a
     * matching row had differing columns, and 2 when a new row was inserted. lTimestamp marks the
     * import session. It is written to all three time columns on insert, so later duties of the
     * same import never match this row in searchDuty.
     */
    public int putDuty(Long lStart, Long lEnd, String sType, String sFlght,
            String sDescrpt, String sDepAD, String sArrAD, String sAppendix, String sCrew, Long lTimestamp) {

        // increase the size of the roster period ...
        if (lStart != null && (lStart<lRosterPeriod[0] || lRosterPeriod[0]==0) ) {
            lRosterPeriod[0] = lStart;
        }
        if (lEnd != null && lEnd > lRosterPeriod[1]) {
            lRosterPeriod[1] = lEnd;
        }
        if (lStart != null && lStart > lRosterPeriod[1]) {
            lRosterPeriod[1] = lStart;
        }

        // Initialize new ContentValues for the duty.
        ContentValues cv = new ContentValues();
        cv.put(KEY_START, lStart);
        cv.put(KEY_END, lEnd);
        cv.put(KEY_TYPE, sType);
        cv.put(KEY_FLGHT, sFlght);
        cv.put(KEY_DESCRPT, sDescrpt);
        cv.put(KEY_DEP_AD, sDepAD);
        cv.put(KEY_ARR_AD, sArrAD);
        cv.put(KEY_APPENDIX, sAppendix);
        cv.put(KEY_CREW, sCrew);
        cv.put(KEY_TIMESTAMP, lTimestamp);
        cv.put(KEY_TIMECREATED, lTimestamp);
        cv.put(KEY_TIMEMODIFIED, lTimestamp);

        // look in the SQL database for a Duty to compare it with
        ContentValues cvUpdate = searchDuty(cv);

        // now we have done the search, depending how much columns are updated
        // we know what we have to do with our existing duty
        int iresult = 0;
        Long generatedEventId = null;
        // searchDuty returns an empty set when nothing matches. On a match it always holds row id
        // and event id, so a size above 2 means at least one column differs.
        if (cvUpdate.size() > 0) {
            // we found a matching duty (same type and flight within the
            // time window).
            // More than row id and event id means at least one column is
            // different to our existing data set
            if (cvUpdate.size() > 2) {
                // The modified time changes only when content changed, so getnewduties reports
                // only real changes.
                cvUpdate.put(KEY_TIMEMODIFIED, lTimestamp);
                ChangesLog(cv, cvUpdate, "changed");
                iresult = 1; // duty has changed
            }
            // Stamping the row with the current session excludes it from further matches in this
            // import. deleteDuties also spares it, provided lTimestamp is not older than
            // lSavedTimeStamp.
            cvUpdate.put(KEY_TIMESTAMP, lTimestamp); // in any case update the
                                               // TimeStamp

            if (calendarenabled) {
                // prepare the Change for the Calendar ...
                generatedEventId = myCal.addEvent(cv, cvUpdate.getAsLong(KEY_EVENTID));
            }
            // When the calendar is disabled, generatedEventId is still null here, so the row's
            // stored event id is set to null.
            cvUpdate.put(KEY_EVENTID, generatedEventId);
            String whereClause = "(" + KEY_ROWID + "=?)";
            String[] whereArgs = {cvUpdate.getAsString(KEY_ROWID)};
            // Only the columns in cvUpdate are written: row id, event id, timestamp and any
            // differing fields.
            myDb.update(DUTY_TABLE, cvUpdate, whereClause, whereArgs);
        } else {
            // we found no matching duty in the SQL database,
            // so the new dataset is INSERTed.

            if (calendarenabled) {
                generatedEventId = myCal.addEvent(cv, null);
            }
            cv.put(KEY_EVENTID, generatedEventId);
            myDb.insert(DUTY_TABLE, null, cv);
            iresult = 2;
        }

        return iresult;
    }

    /**
     * Appends one entry to sChangesLog. The first line has the day of the duty, the action, and
     * "CheckIn", "CheckOut" or the flight number. The second line lists each field present in
     * cvUpdate. With deleteDuties passing the same values twice, every field is listed.
     */
    private void ChangesLog(ContentValues cv, ContentValues cvUpdate, String sAction) {
        String sDuty = long2Day(cv.getAsLong(KEY_START)) + " " + sAction + " ";
        String sType = cv.getAsString(KEY_TYPE);
        if (sType.equals(TYPE_CI)) {
            sDuty = sDuty + " CheckIn";
        } else if (sType.equals(TYPE_CO)) {
            sDuty = sDuty + " CheckOut";
        } else {
            // Empty flight numbers add nothing, so such a duty shows only its day and action.
            if (cv.getAsString(KEY_FLGHT).length() > 0) {
                sDuty = sDuty + cv.getAsString(KEY_FLGHT);
            }
        }

        String sChange = "";
        if (cvUpdate.containsKey(KEY_START)) {
            sChange = sChange + "start: " + long2Time(cvUpdate.getAsLong(KEY_START)) + ", ";
        }
        if (cvUpdate.containsKey(KEY_END)) {
            sChange = sChange + "end: " + long2Time(cvUpdate.getAsLong(KEY_END)) + ", ";
        }
        if (cvUpdate.containsKey(KEY_TYPE)) {
            sChange = sChange + "item: " + cvUpdate.getAsString(KEY_TYPE) + ", ";
        }
        if (cvUpdate.containsKey(KEY_FLGHT)) {
            sChange = sChange + "flight: " + cvUpdate.getAsString(KEY_FLGHT) + ", ";
        }
        if (cvUpdate.containsKey(KEY_DESCRPT)) {
            sChange = sChange + "info: " + cvUpdate.getAsString(KEY_DESCRPT) + ", ";
        }
        if (cvUpdate.containsKey(KEY_DEP_AD)) {
            sChange = sChange + "dep: " + cvUpdate.getAsString(KEY_DEP_AD) + ", ";
        }
        if (cvUpdate.containsKey(KEY_ARR_AD)) {
            sChange = sChange + "arr: " + cvUpdate.getAsString(KEY_ARR_AD) + ", ";
        }
        if (cvUpdate.containsKey(KEY_APPENDIX)) {
            sChange = sChange + "appendix: " + cvUpdate.getAsString(KEY_APPENDIX) + ", ";
        }
        if (cvUpdate.containsKey(KEY_CREW)) {
            sChange = sChange + "crew: " + cvUpdate.getAsString(KEY_CREW) + ", ";
        }

        sChangesLog = sChangesLog + sDuty + "\n" + sChange + "\n\n";
        
    }

    /**
     * Finds the earliest stored row with the same type and flight whose start, or end, lies within
     * the tolerance of the new duty. It then returns that row's id and event id plus only the new
     * values that differ. The result is empty when there is no match.
     */
    private ContentValues searchDuty(ContentValues cvNew) {
        ContentValues cvUpdate = new ContentValues();

        // get the new duty set
        Long lStart = cvNew.getAsLong(KEY_START);
        Long lEnd = cvNew.getAsLong(KEY_END);
        Long lTimeStamp = cvNew.getAsLong(KEY_TIMESTAMP);
        String sTimestamp = String.valueOf(lTimeStamp);
        String sType = cvNew.getAsString(KEY_TYPE);
        String sFlght = cvNew.getAsString(KEY_FLGHT);
        //+-3h time window, only 1s for duties without end (except check in/out)
        Long lTimeTolerance = (long) 3 * 3600 * 1000;
        if (lEnd == null && !sType.equals(TYPE_CI) && !sType.equals(TYPE_CO)){
            lTimeTolerance = 1000l;
        }

        // lStart is unboxed here, so a duty passed without a start throws before the query runs.
        String sStartMin = String.valueOf((lStart - lTimeTolerance));
        String sStartMax = String.valueOf((lStart + lTimeTolerance));

        // Without a new end, the end window collapses to 0..0, so only a stored end of exactly 0
        // can match through the end branch.
        String sEndMin = "0";
        String sEndMax = "0";

        if (lEnd != null) {
            sEndMin = String.valueOf((lEnd - lTimeTolerance));
            sEndMax = String.valueOf((lEnd + lTimeTolerance));
        }

        String[] sColumns = new String[5];
        sColumns[0] = KEY_TYPE;
        sColumns[1] = KEY_FLGHT;
        sColumns[2] = KEY_DEP_AD;
        sColumns[3] = KEY_ARR_AD;
        sColumns[4] = KEY_APPENDIX;

        String[] lColumns = new String[2];
        lColumns[0] = KEY_START;
        lColumns[1] = KEY_END;

        String whereClauseWhat = "((" + KEY_TYPE + "=?)AND(" + KEY_FLGHT + "=?))";
        String whereClauseTime = "(((" + KEY_START + ">=?)AND(" + KEY_START + "<=?))OR((" + KEY_END + ">=?)AND(" + KEY_END + "<=?)))";
        // Rows created or stamped in the current session have values equal to the new timestamp
        // and fail the strict "<". Two duties of one import therefore never merge into the same
        // row.
        String whereClauseSession = "((" + KEY_TIMECREATED + "<?)AND(" + KEY_TIMESTAMP + "<?))";
        String whereClause = "(" + whereClauseWhat + "AND" + whereClauseTime + "AND" + whereClauseSession + ")";
        String[] whereArgs = { sType, sFlght, sStartMin, sStartMax, sEndMin, sEndMax, sTimestamp, sTimestamp };

        // returns all values of that line
         Cursor cursor = myDb.query(DUTY_TABLE, null, whereClause, whereArgs, null, null, KEY_START);

        if (sFlght.contains("340")) {
            log("break point");
        }

        // Only the first row is used, which is the match with the earliest start.
        if (cursor.moveToFirst()) {
            int ColIdx = cursor.getColumnIndex(KEY_ROWID);
            cvUpdate.put(KEY_ROWID, cursor.getInt(ColIdx));

            ColIdx = cursor.getColumnIndex(KEY_EVENTID);
            cvUpdate.put(KEY_EVENTID, cursor.getInt(ColIdx));

            for (String KEY : sColumns) {
                ColIdx = cursor.getColumnIndex(KEY);
                String oldStr = cursor.getString(ColIdx);
                String newStr = cvNew.getAsString(KEY);
                // Stored text columns are NOT NULL, but a null new string would still count as a
                // change here.
                if (!oldStr.equals(newStr)) {
                    cvUpdate.put(KEY, newStr);
                }
            }

            for (String KEY : lColumns) {
                ColIdx = cursor.getColumnIndex(KEY);
                Long oldLong = cursor.getLong(ColIdx);
                Long newLong = cvNew.getAsLong(KEY);
                // A missing new time counts as 0. getLong also reads a stored null as 0, so two
                // missing ends compare as equal.
                if (newLong == null)
                    newLong = 0l;
                if (newLong.compareTo(oldLong) != 0) {
                    cvUpdate.put(KEY, newLong);
                }
            }

        }
        cursor.close();

        return cvUpdate;
    }

    /**
     * Removes the duties of the collected roster period that this import did not touch. It first
     * logs each one through ChangesLog and deletes its calendar event, then deletes the same set
     * in one statement. Returns the number of rows deleted, or 0 when putDuty has not run since
     * construction.
     */
    public int deleteDuties() {
        // works only on the roster period collected by putDuty()
        int deletions = 0;
        Long lStart = lRosterPeriod[0];
        Long lEnd = lRosterPeriod[1];
        if (lStart != null && lStart>0l && lEnd != null && lEnd>0l){
            lStart = long2longDay(lStart);
            // The period is widened to whole days in the widget zone. Example: an end at 15:30 is
            // floored to 00:00 of that day, and 86,400,000 ms is added to reach the next midnight.
            // The "<" bound then includes every duty starting that day.
            lEnd = long2longDay(lEnd) + 24*3600*1000;

            SimpleDateFormat dfTime = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS");
            dfTime.setTimeZone(tzWidget);
            log("deleting all duties in the period " 
                    + dfTime.format(lStart) + " - " + dfTime.format(lEnd)
                    + " which have not been updated on " + dfTime.format(lSavedTimeStamp));

            // Only the start column is tested. Rows with a timestamp not older than
            // lSavedTimeStamp are kept.
            String whereClause = "(" + KEY_START + ">=?) AND (" + KEY_START + "<?) AND (" + KEY_TIMESTAMP + "<?)";
            String[] whereArgs = {String.valueOf(lStart), String.valueOf(lEnd), String.valueOf(lSavedTimeStamp)};
            
            Cursor c = myDb.query(DUTY_TABLE, null, whereClause, whereArgs, null, null, KEY_START);
            
            //log all duties again to the file, that could be deleted
            if (c != null) {
                int nocolums = c.getColumnCount();
                int norows = c.getCount();
                log("found " + norows + " entries to delete in this time span in sql db");
                ArrayList<String> saColumnNames = new ArrayList<String>();
                for (int icolumn = 0; icolumn < nocolums; icolumn++) {
                    saColumnNames.add(c.getColumnName(icolumn)); }
            
                c.moveToFirst();
                // looping through all rows
                while (c.isAfterLast() == false) {
                    HashMap<String, String> hmRow = new HashMap<String, String>();
                    ContentValues cv = new ContentValues();
                    for (int icolumn = 0; icolumn < nocolums; icolumn++) {
                        String entry = c.getString(icolumn);
                        hmRow.put(saColumnNames.get(icolumn), entry);
                        cv.put(saColumnNames.get(icolumn), entry);
                    }
                    log("");
                    // Passing the row as both old and new values makes ChangesLog list every field
                    // of the deleted duty.
                    ChangesLog(cv, cv, "deleted");
                    //if linked to a calendar event, then delete the calendar entry
                    String sEventID = hmRow.get(KEY_EVENTID);
                    // Event ids are read as strings, so a stored null gives null here and the
                    // calendar call is skipped.
                    if (calendarenabled && sEventID!=null){
                        Long lEventID = Long.parseLong(sEventID);
                        myCal.deleteEvent(lEventID);
                    }
                    c.moveToNext();
                }
                c.close();
            }

            // Uses the same clause and arguments as the query above, so exactly the logged rows
            // are removed.
            deletions = myDb.delete(DUTY_TABLE, whereClause, whereArgs);

            log("deleted: " + deletions);
                
        }
        else{
            log("unknown roster period for 'deleteDuties()'");
        }
        return deletions;
    }

    /**
     * Passing a null where clause removes every row. The count returned is the number of deleted
     * rows.
     */
    public int deleteAll() {
        int deletions = myDb.delete(DUTY_TABLE, null, null);
        Log.d("SQL", "deleteAll: " + deletions + " entries deleted.");
        return deletions;
    }

    public String getName(long lRowId) {
        String[] columns = { KEY_ROWID, KEY_START, KEY_END };
        // The row id is built into the clause as a number. Column index 1 of this projection is
        // KEY_START, so the start time is returned as text.
        Cursor c = myDb.query(DUTY_TABLE, columns, KEY_ROWID + "=" + lRowId, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            String name = c.getString(1);
            c.close();
            return name;
        }
        return null;
    }

    /**
     * Returns every row modified after lLastUpdate, ordered by start, with values as raw strings.
     * putDuty sets TIMEMODIFIED on insert and on content change only, so rows whose timestamp
     * alone was refreshed are left out.
     */
    public ArrayList<HashMap<String, String>> getnewduties(Long lLastUpdate) {
        ArrayList<HashMap<String, String>> returnArrayList = new ArrayList<HashMap<String, String>>();
        String sLastUpdate = String.valueOf(lLastUpdate);
        String selection = "(" + KEY_TIMEMODIFIED + ">?)";
        String[] selectionArgs = { sLastUpdate };
        Cursor c = myDb.query(DUTY_TABLE, null, selection, selectionArgs, null, null, KEY_START);
        if (c != null) {
            int nocolums = c.getColumnCount();
            ArrayList<String> saColumnNames = new ArrayList<String>();
            for (int icolumn = 0; icolumn < nocolums; icolumn++) {
                saColumnNames.add(c.getColumnName(icolumn));
            }
            c.moveToFirst();
            // looping through all rows
            while (c.isAfterLast() == false) {
                HashMap<String, String> hmRow = new HashMap<String, String>();
                for (int icolumn = 0; icolumn < nocolums; icolumn++) {
                    String entry = c.getString(icolumn);
                    hmRow.put(saColumnNames.get(icolumn), entry);
                }
                returnArrayList.add(hmRow);
                c.moveToNext();
            }
            c.close();
        } else {
            log("getwholetable: cursor == null");
        }

        return returnArrayList;
    }

    // returns the whole table as an arraylist (each line = duty)
    // each line is a hashmap that contains each value.
    public ArrayList<HashMap<String, String>> getwholetable() {
        ArrayList<HashMap<String, String>> returnArrayList = new ArrayList<HashMap<String, String>>();
        Cursor c = myDb.query(DUTY_TABLE, null, null, null, null, null, KEY_START);
        if (c != null) {
            int nocolums = c.getColumnCount();
            ArrayList<String> saColumnNames = new ArrayList<String>();
            for (int icolumn = 0; icolumn < nocolums; icolumn++) {
                saColumnNames.add(c.getColumnName(icolumn));
            }
            c.moveToFirst();
            // looping through all rows
            while (c.isAfterLast() == false) {
                HashMap<String, String> hmRow = new HashMap<String, String>();
                for (int icolumn = 0; icolumn < nocolums; icolumn++) {
                    String entry = c.getString(icolumn);
                    try {
                        long ltime;
                        String debugStringStart = "60920456408442"; 
                        Long lOrgStart = Long.parseLong(debugStringStart);
                        String debugStringEnd = "64076216408444";
                        Long lOrgEnd = Long.parseLong(debugStringEnd);
                        // Values that are not numbers, including nulls, throw here. The catch
                        // leaves them unchanged, and the finally block still stores them.
                        ltime = Long.parseLong(entry);

                        SimpleDateFormat dtformat = new SimpleDateFormat("dd/MM/yy HH:mm");
                        // only values long enough to be millisecond timestamps are formatted
                        if (entry.length() >= 13) {
                            if (timeformat != null) {
                                dtformat.setTimeZone(timeformat);
                                entry = dtformat.format(ltime);
                            } else {
                                dtformat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                entry = dtformat.format(ltime) + "z";
                            }
                        }
                    } catch (Exception e) {

                    } finally {
                        hmRow.put(saColumnNames.get(icolumn), entry);
                    }
                }
                returnArrayList.add(hmRow);
                c.moveToNext();
            }
            c.close();
        } else {
            log("getwholetable: cursor == null");
        }

        return returnArrayList;
    }

    /**
     * Same rows and order as getwholetable, but every value is left as the raw stored string.
     */
    public ArrayList<HashMap<String, String>> getSQL_View() {
        ArrayList<HashMap<String, String>> returnArrayList = new ArrayList<HashMap<String, String>>();
        Cursor c = myDb.query(DUTY_TABLE, null, null, null, null, null, KEY_START);
        if (c != null) {
            int nocolums = c.getColumnCount();
            ArrayList<String> saColumnNames = new ArrayList<String>();
            for (int icolumn = 0; icolumn < nocolums; icolumn++) {
                saColumnNames.add(c.getColumnName(icolumn));
            }
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                HashMap<String, String> hmRow = new HashMap<String, String>();
                for (int icolumn = 0; icolumn < nocolums; icolumn++) {
                    String entry = c.getString(icolumn);
                    hmRow.put(saColumnNames.get(icolumn), entry);
                }
                returnArrayList.add(hmRow);
                c.moveToNext();
            }
            c.close();
        } else {
            log("getwholetable: cursor == null");
        }
        return returnArrayList;
    }

    /**
     * Returns "xx:xx" for null or non-positive times. The "z" suffix appears only when tzWidget is
     * UTC.
     */
    String long2Time(Long lTime) {
        String sTime = "xx:xx";
        if (lTime != null && lTime>0){
            SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm");
            dfTime.setTimeZone(tzWidget);
            sTime = dfTime.format(lTime);
            if (dfTime.getTimeZone().equals(TimeZone.getTimeZone("UTC"))) {
                sTime = sTime + "z";
            }
        }
        return sTime;
    }

    String long2Date(Long lTime) {
        SimpleDateFormat dfTime = new SimpleDateFormat("dd/MM/yy HH:mm");
        dfTime.setTimeZone(tzWidget);
        String sTime = dfTime.format(lTime);
        if (dfTime.getTimeZone().equals(TimeZone.getTimeZone("UTC"))) {
            sTime = sTime + "z";
        }
        return sTime;
    }

    /**
     * Floors a time to midnight of its day in the widget zone. Example: 15:30 on a day becomes
     * 00:00 of that same day in that zone.
     */
    Long long2longDay(Long lTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tzWidget);
        cal.setTimeInMillis(lTime);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal.getTimeInMillis();
    }

    String long2Day(Long lTime) {
        SimpleDateFormat dfTime = new SimpleDateFormat("dd/MM/yy");
        dfTime.setTimeZone(tzWidget);
        // Formats the day of a duty. ChangesLog uses it, so it needs a non-null start.
        return dfTime.format(long2longDay(lTime));
    }

    /**
     * Builds the text of the next duty block: a day header, then one line per duty starting after
     * now, in start order. It stops at a check-out, or before a duty starting more than 6 h after
     * the previous one ended. Returns null when no future duty exists. Otherwise "sTimestamp"
     * holds the oldest import timestamp among the shown rows.
     */
    public HashMap<String, String> getnextDuty() {
        // for display of the next duty day(s) on the widget
        
        Date dtNow = new Date();
        Long lnow = dtNow.getTime();
        String snow = String.valueOf(lnow);

        SimpleDateFormat dfDay = new SimpleDateFormat("EEE dd MMM");
        dfDay.setTimeZone(tzWidget);

        String[] columns = { KEY_ROWID, KEY_START, KEY_END, KEY_TYPE, KEY_FLGHT, KEY_DEP_AD, KEY_ARR_AD, KEY_TIMESTAMP };
        // The current time is placed into the clause as a number, so only strictly future starts
        // are returned.
        Cursor c = myDb.query(DUTY_TABLE, columns, KEY_START + ">" + snow, null, null, null, KEY_START);

        log("cursor.getCount = " + c.getCount());

        String sString = "";
        Long lSmallestTimeStamp = null;
        HashMap<String, String> returnMap = new HashMap<String, String>();
        Long lPreviousEnd = 0l;
        boolean b1stEntry = true;

        if (c == null) {
            log("Cursor Error");
        } else if (c.getCount() < 1) {
            log("Cursor is Empty");
        } else {
            c.moveToFirst();
            
            // looping through all rows
            while (c.isAfterLast() == false) {
                int iRowID = c.getInt(c.getColumnIndex(KEY_ROWID));
                Long lStart = c.getLong(c.getColumnIndex(KEY_START));
                Long lEnd = c.getLong(c.getColumnIndex(KEY_END));
                String sType = c.getString(c.getColumnIndex(KEY_TYPE));
                String sFlght = c.getString(c.getColumnIndex(KEY_FLGHT));
                String sDepAD = c.getString(c.getColumnIndex(KEY_DEP_AD));
                String sArrAD = c.getString(c.getColumnIndex(KEY_ARR_AD));
                Long lTimeStamp = c.getLong(c.getColumnIndex(KEY_TIMESTAMP));

                log("--- row " + iRowID + " ---");
                log("lStart " + lStart);
                log("lEnd " + lEnd);
                log("sType " + sType);
                log("sFlght " + sFlght);
                log("sDepAD " + sDepAD);
                log("sArrAD " + sArrAD);
                log("lTimeStamp " + lTimeStamp + " that is: " + long2Time(lTimeStamp));
                
                if (b1stEntry) {
                    b1stEntry = false;
                    sString = sString + dfDay.format(lStart) + ":" + "\n";
                    log("1st Entry: " + sString);
                } else if (lStart > (lPreviousEnd + 6 * 3600 * 1000)) {
                    log("lStart > lPreviousEnd + 6h ");
                    break;
                }
                
                if (sType.equals(ProcessRoster.TYPE_CI)) {
                    log("TYPE_CI");
                    sString = sString + "check-in " + long2Time(lStart);
                } else if (sType.equals(ProcessRoster.TYPE_CO)) {
                    log("TYPE_CO");
                    sString = sString + "check-out " + long2Time(lStart);
                    // The check-out line is written, then the loop ends without the trailing
                    // newline or the timestamp update for this row.
                    break;
                } else if (sType.equals(ProcessRoster.TYPE_FL)) {
                    log("TYPE_FL");
                    sString = sString + sFlght + " " + sDepAD + "-" + sArrAD;
                } else if (sType.equals(ProcessRoster.TYPE_DH)) {
                    log("TYPE_DH");
                    sString = sString + sFlght + " " + sDepAD + "-" + sArrAD;
                } else {
                    log("TYPE_XX");
                    sString = sString + sFlght;
                    if (lStart > 0 && lEnd > 0) {
                        sString = sString + " " + long2Time(lStart) + " " + long2Time(lEnd);
                    }
                }
                sString = sString + "\n";

                Log.d("sDuty", "sDuty is now:\n" + sString);

                // Uses the end when it is later than the start, so duties without an end fall back
                // to their start when gaps are measured.
                lPreviousEnd = lStart;
                if (lEnd != null && lEnd > lStart) {
                    lPreviousEnd = lEnd;
                }
                if (lSmallestTimeStamp == null || lTimeStamp < lSmallestTimeStamp) {
                    lSmallestTimeStamp = lTimeStamp;
                }

                c.moveToNext();
            }
        }

        // show the status from the oldest timestamp.
        String sTimeStamp = "no TimeStamp set";
        // A zero or missing timestamp is shown as "no TimeStamp set" rather than a number.
        if (lSmallestTimeStamp != null && lSmallestTimeStamp > 0) {
            sTimeStamp = String.valueOf(lSmallestTimeStamp);
        }

        returnMap.put("sDuty", sString);
        returnMap.put("sTimestamp", sTimeStamp);

        if (c != null) {
            c.close();
        }
        if (sString.length() > 0) {
            return returnMap;
        } else {
            return null;
        }
    }

    /**
     * Always writes to the Android debug log. When Main.LOGENABLED is set, it also appends a line
     * with the time of day to DroidAims_log.txt under the external storage directory. The file and
     * folder are created on first use. Write errors are printed and not thrown.
     */
    public void log(String text) {
        Log.d(LOG_TAG, text);
        if (Main.LOGENABLED) {
            String curtime = new SimpleDateFormat("HH:mm:ss").format(new Date());
            File fDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/DroidAIMS/");
            fDirectory.mkdirs();
            File logFile = new File(fDirectory, "DroidAims_log.txt");
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // BufferedWriter for performance, true to set append to
                // file flag
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                try {
                buf.append(curtime + ": " + text);
                buf.newLine();
                } finally {
                buf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

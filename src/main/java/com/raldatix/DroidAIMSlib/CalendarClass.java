/*
 * Wraps the Android calendar content provider for one target calendar. The constructor picks
 * provider URIs by SDK level and runs initialise, which reads the saved calendar setup and
 * resolves myCalId and the readiness flag iInit; addEvent only writes when both are set. Each
 * event description written here ends with DESCRPT_SUFFIX, and the delete methods remove only
 * events whose description ends that way, so other events in a shared calendar are left alone.
 * Other methods list writable non-local calendars, look up or create the local calendar, and log
 * to logcat and, when enabled, to a file.
 */
package com.raldatix.DroidAIMSlib;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

public class CalendarClass {

	static String LOG_TAG = "CALENDAR";
	
	String sCalNameCol = null;
	static String ORGANIZER = "DroidAIMS";
	/**
	 * Marker that ends every event description this class writes; deleteDroidAIMSEvents and
	 * deleteDay match on it with endsWith, so changing it orphans events already written.
	 */
	static String DESCRPT_SUFFIX = "(DroidAIMS)";
	/**
	 * Provider _id of the target calendar; stays -1 until initialise finds a match and is sent as
	 * calendar_id on every insert.
	 */
	int myCalId = -1;
	/**
	 * Readiness state set by initialise: -1 when the name column was not found or initialise
	 * threw, 0 when the column exists but no calendar matched, 1 when myCalId is resolved;
	 * addEvent and deleteDroidAIMSEvents require it to be above 0.
	 */
	int iInit = -1;
	TimeZone tzUTC = TimeZone.getTimeZone("UTC");
	
	private TimeZone timeformat;	
	Uri uri_cal;
	Uri uri_event;
	private final Context myContext;	 
	private SharedPreferences savedData;
	
	public CalendarClass(Context context) {
		savedData = context.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
		myContext = context;
		// API level 8 and later use the com.android.calendar authority, older levels the plain
		// calendar authority; uri_cal and uri_event must share the same one.
		if (Build.VERSION.SDK_INT >= 8) { //2.2 (8)
	        uri_cal = Uri.parse("content://com.android.calendar/calendars");
	        uri_event = Uri.parse("content://com.android.calendar/events");
		} else {
	        uri_cal = Uri.parse("content://calendar/calendars");
	        uri_event = Uri.parse("content://calendar/events");			
		}
		
		// Any exception from initialise is printed and leaves iInit at -1, so construction itself
		// never fails because of the provider.
		try {
			initialise();
		} catch (Exception e) {
			iInit = -1;
			e.printStackTrace();
		}
	}
	
	/**
	 * Recomputes iInit and myCalId from scratch and returns iInit. Setup 1 matches the saved
	 * calendar name against the name or display name of each calendar from getGoogleCalendars;
	 * setup 2 looks up the local calendar by name. Any other setup value, or a setup 1 with an
	 * empty saved name, leaves iInit at 0 and myCalId unchanged.
	 */
	public int initialise()  {
		iInit = -1;

		log("searching for name column");
		sCalNameCol = getCalNameCol();
		
		if (sCalNameCol != null) {
			iInit = 0;
			
			//get the calendar depending on selected calendar setup
			int iCalendarSetup = savedData.getInt("iCalendarSetup", 2); //2: DroidAIMS Cal is default
			
			switch (iCalendarSetup) {
				case 1: //existing calendar chosen
					String sCalName = savedData.getString(CalendarSetup.CALSETUP_SELCAL_NAME, "");
					if (sCalName.length() > 0) {
						ArrayList<LinkedHashMap<String, String>> alCalendars = getGoogleCalendars();
						for (LinkedHashMap<String, String> calendar : alCalendars) {
							String sName = calendar.get("name");
							String sDispName = calendar.get("calendar_displayName");
							String sId = calendar.get("_id");
							
							// Either the internal name or the display name may equal the saved
							// name; since the list is sorted by _id ascending, the lowest matching
							// id wins.
							if (  ((sName!=null)&&(sName.length()>0)&&(sName.equals(sCalName)))||
									((sDispName!=null)&&(sDispName.length()>0)&&(sDispName.equals(sCalName))) ) {
									this.myCalId = Integer.parseInt(sId);
									iInit = 1;
									break;
							}							
						}
					}	
					break;
					
				case 2: //DroidAIMS Cal
					this.myCalId = getDroidAIMSCalId();
					if (this.myCalId > 0) {iInit = 1;}
					break;
			}						
		}
		
		return iInit;
	}	
	
	/**
	 * Returns one map per calendar that the user can write to (contributor, editor, owner or root
	 * access) and whose account type is not local, sorted by _id. Each map is keyed by the
	 * provider's column names in projection order, with values as strings that may be null.
	 */
	public ArrayList<LinkedHashMap<String, String>> getGoogleCalendars() {
		// calendars with contributor, editor, owner or root access that are not local
		
		// Projection array. Creating indices for this array instead of doing
		// dynamic lookups improves performance.
		 	String[] projection = new String[] { "_id", // 0
			"name", // 1
			"calendar_displayName", //2
			"account_name", //3
			"account_type", //4
			"calendar_color", //5
			"calendar_access_level", //6
			"ownerAccount", //7
			"calendar_timezone" //8
		};

		List<Integer> l_iCalAccessLVL = new ArrayList<Integer>(Arrays
				.asList(Calendars.CAL_ACCESS_CONTRIBUTOR, Calendars.CAL_ACCESS_EDITOR,
						Calendars.CAL_ACCESS_OWNER, Calendars.CAL_ACCESS_ROOT));
		
		// build restriction
		String sAccLvl = "(calendar_access_level=?)";
		String sAccTyp = "(account_type!=?)";
		String sSelection = "((";
		// Produces "(((calendar_access_level=?) OR (…) OR (…) OR (…))AND(account_type!=?))"; the
		// five placeholders are filled in order by selectionArgs, four access levels then the
		// local account type.
		sSelection += sAccLvl +" OR "+ sAccLvl +" OR "+ sAccLvl +" OR "+ sAccLvl;
		sSelection += ")AND" + sAccTyp + ")";
		
		String sContributor = Integer.toString(Calendars.CAL_ACCESS_CONTRIBUTOR);
		String sEditor = Integer.toString(Calendars.CAL_ACCESS_EDITOR);
		String sOwner = Integer.toString(Calendars.CAL_ACCESS_OWNER);
		String sRoot = Integer.toString(Calendars.CAL_ACCESS_ROOT);
		String sLocal = CalendarContract.ACCOUNT_TYPE_LOCAL;
		
		String[] selectionArgs = new String[] { sContributor, sEditor, sOwner, sRoot, sLocal};		
		String sortOrder = "_id ASC";
				
		// Submit the query and get a Cursor object back.
		Cursor cursor = myContext.getContentResolver().query(uri_cal, projection,
				sSelection, selectionArgs, sortOrder);

		ArrayList<LinkedHashMap<String, String>> alCalendars =
				new ArrayList<LinkedHashMap<String, String>>();

		int colName = -1;
		if (cursor.moveToFirst()) {
			colName = cursor.getColumnIndex("name");
			int i;
			do {
				LinkedHashMap<String, String> lhmCalendar = new LinkedHashMap<String, String>();
				// Reads columns by position, so the map gets exactly the nine projected columns in
				// the order they were requested.
				for (i=0; i<projection.length; i++) {
					lhmCalendar.put(cursor.getColumnName(i), cursor.getString(i));
				}
				alCalendars.add(lhmCalendar);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return alCalendars;
	}	
	
	/**
	 * Inserts a one-hour event starting now into myCalId without checking iInit, and returns the
	 * new id parsed from the last path segment of the returned URI, or null when the insert
	 * returned no URI.
	 */
	Long addTestEvent() {
		long lnow = System.currentTimeMillis();
	    // try adding a new event
		ContentValues cvCal = new ContentValues();
		cvCal.put("eventTimezone", "UTC");
		cvCal.put("calendar_id", myCalId );
		cvCal.put("title", "DroidAIMS Test");
		cvCal.put("description", "Event created by DroidAIMS to test calendar setup" + DESCRPT_SUFFIX);
		cvCal.put("dtstart", lnow);
		cvCal.put("dtend", lnow + 3600000 ); //1h
		cvCal.put("allDay", 0);
	
		ContentResolver cr = myContext.getContentResolver();
		Uri eventUri = cr.insert(uri_event, cvCal);
		
		Long returnID = null;
		if (eventUri != null) {returnID = new Long(eventUri.getLastPathSegment());}
		
		return returnID;	
	} 
	
	/**
	 * Builds a calendar event from a duty row (DutyTypeCode, FlightNumber, Description, AdDep,
	 * AdArr, TimeStart, TimeEnd) and writes it to myCalId. When lEventID is positive and still
	 * exists it is updated and returned; otherwise a new event is inserted and its id returned.
	 * Returns null when iInit or myCalId show no resolved calendar, or when the insert gives no
	 * URI.
	 */
	Long addEvent(ContentValues cv, Long lEventID) {
		String type = cv.getAsString("DutyTypeCode");
		
		String title = cv.getAsString("FlightNumber");
		String description = cv.getAsString("Description");

		String AirportId = cv.getAsString("AdDep");
		
		Long lStart = cv.getAsLong("TimeStart");
		Long lEnd = cv.getAsLong("TimeEnd");
		boolean bAllDay = false;
		
		// A row without an end time becomes a zero-length event at TimeStart; it is marked all-day
		// unless the type is CI or CO.
		if (lEnd==null) {
			lEnd = lStart;
			// all day only if not CI or CO
			if ((!type.equals(SQL_Class.TYPE_CI))&&(!type.equals(SQL_Class.TYPE_CO))) {
				bAllDay = true;
			}
		}
		
		// CI and CO get fixed titles. FL and DH append the route to the flight number, e.g.
		// FlightNumber "X12", AdDep "AAA", AdArr "BBB" gives title "X12 AAA-BBB", which is also
		// appended to the description after a space when the description is not empty.
		if (type.equals(SQL_Class.TYPE_CI)) {title = "CI";}
		else if (type.equals(SQL_Class.TYPE_CO)) {title = "CO";}
		else if (type.equals(SQL_Class.TYPE_FL)||type.equals(SQL_Class.TYPE_DH)) {
			title += " " + cv.getAsString("AdDep") + "-" + cv.getAsString("AdArr");
			if (description.length()>0) {
				description += " ";
			}
			description += title;
		}		
		
		Long returnID = null;
		
		// Insert the event into the content provider.
		if ((iInit > 0) && (myCalId >= 0)) {
			// The space goes in only when there is text before the suffix, so an empty description
			// becomes exactly DESCRPT_SUFFIX and still matches endsWith in the delete methods.
			String suffixprefix = ""; if (description.length() > 0) {suffixprefix = " ";}
			
			ContentValues cvCal = new ContentValues();
			cvCal.put("eventTimezone", "UTC");
			cvCal.put("calendar_id", myCalId );
			cvCal.put("title", title);
			cvCal.put("description", description + suffixprefix + DESCRPT_SUFFIX);
			cvCal.put("dtstart", lStart);

			// dtend is kept strictly after dtstart: with start 1000 and no end, lEnd equals
			// lStart, so dtend becomes 1001, one millisecond later.
			if ((lEnd!=null)&&(lEnd>lStart)) {
				cvCal.put("dtend", lEnd );
			} else {			
				cvCal.put("dtend", lStart + 1 ); //1ms
			}
			
			if (bAllDay) {cvCal.put("allDay", 1);}
			else {cvCal.put("allDay", 0);}
	
			ContentResolver cr = myContext.getContentResolver();
			int iNumRowsUpdated = -1;
			try {
				// The id is checked with a query first because update on a deleted event affects
				// no rows; in that case iNumRowsUpdated stays at -1 or 0 and the code falls
				// through to insert, so a removed event comes back under a new id.
				if ((lEventID!=null)&&(lEventID>0)) { // event exists ?
					Uri existingUri = ContentUris.withAppendedId(uri_event, lEventID);
					Cursor cursor = cr.query(existingUri, null, null, null, null);
					int count = cursor.getCount();
					cursor.close();
					if (count>0) { //event exists => update event
						iNumRowsUpdated = cr.update(existingUri, cvCal, null, null);
					}
				}
				
				if (iNumRowsUpdated>0) {
					returnID = lEventID;
				} else {
					Uri eventUri = cr.insert(uri_event, cvCal);
					if (eventUri != null) {
						returnID = new Long(eventUri.getLastPathSegment());
					}
				}
			} finally {
				// Runs even when the provider throws, logging updated, created or an error before
				// the exception moves on to the caller.
				if (iNumRowsUpdated > 0) {log("CalEvent " + returnID.toString() + " updated.");}
				else if ((returnID!=null)&&(returnID>0)) {log("CalEvent " + returnID.toString() + " created.");}
				else {log("CalEvent error !!!");}
			}
		}
		return returnID;
	}	

	
	/**
	 * Deletes the calendar with the given _id and returns the provider's count of deleted rows.
	 */
	public int deleteCalendar(int iCalId) {
	    Uri deleteUri;
	    deleteUri = ContentUris.withAppendedId(uri_cal, iCalId);

	    return myContext.getContentResolver().delete(deleteUri, null, null);
	}	
	
	public int deleteEvent(Long lEventID) {
		Uri deleteUri = ContentUris.withAppendedId(uri_event, lEventID);
		return myContext.getContentResolver().delete(deleteUri, null, null);
	}
	
	/**
	 * Re-runs initialise to resolve the current calendar, then deletes every event in it whose
	 * description ends with DESCRPT_SUFFIX. Returns the total number of rows deleted, or -1 when
	 * no calendar could be resolved.
	 */
	public int deleteDroidAIMSEvents() {
		int iNoEventsDeleted = 0;
		if (initialise()>0) {
			// Projection array.
			// Creating indices for this array instead of doing
			// dynamic lookups improves performance.
		    String[] sProjection = new String[] { "_id", // 0
		    		"title",					 //1
		    		"description"				 //2
		    };
	
		    // get events of the calendar
			String sSelection = "(calendar_id=?)";
			String [] selectionArgs = new String[] {String.valueOf(myCalId)};
			String sortOrder = "_id ASC";
	
			// Submit the query and get a Cursor object back.
			 Cursor cursor = myContext.getContentResolver().query(uri_event, sProjection, sSelection, selectionArgs, sortOrder);
	
		    if (cursor.moveToFirst()) {
		    	do {
		    		String id = cursor.getString(0);
		    		String title = cursor.getString(1);
		    		String description = cursor.getString(2);
		    		
		    		if ((description != null) && description.endsWith(DESCRPT_SUFFIX)) {
		    			Uri deleteUri = ContentUris.withAppendedId(uri_event, Long.parseLong(id));
		    			int iRowsDeleted = myContext.getContentResolver().delete(deleteUri, null, null);
		    			iNoEventsDeleted += iRowsDeleted;
						log("deleted: "+iRowsDeleted+" - "+id + " " + title + " " + description);
		    		}
		    	} while (cursor.moveToNext());
		    }
		    cursor.close();
		} else {
			iNoEventsDeleted = -1;
		}
		return iNoEventsDeleted;
	}

	
	/**
	 * Deletes the tagged events of myCalId that start on the UTC day containing lDay and returns
	 * how many rows went. Formatting to dd/MM/yy and parsing back cuts the time of day, e.g. 14:30
	 * UTC becomes 00:00 UTC the same day; the window is then that midnight up to, but not
	 * including, 86400000 ms later.
	 */
	int deleteDay(long lDay) {
		int iNoEventsDeleted = 0;
		
		final SimpleDateFormat dtformat = new SimpleDateFormat("dd/MM/yy HH:mm");
		dtformat.setTimeZone(TimeZone.getTimeZone("UTC")); //reset to UTC
		
		// Use a default SimpleDateFormat format
		SimpleDateFormat redtformat = new SimpleDateFormat("dd/MM/yy");
		redtformat.setTimeZone(TimeZone.getTimeZone("UTC")); //reset to UTC	  	
		String strDay = redtformat.format(lDay);
		// On a parse failure lDay keeps its original value, so the 24-hour window starts at that
		// exact instant instead of at midnight.
		try {
			lDay = redtformat.parse(strDay).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		long lStart = lDay;
		long lEnd = lDay + 86400000;
		
		
		log("deleting from "+lStart+" "+dtformat.format((lStart)));
		log("deleting till "+lEnd+" "+dtformat.format((lEnd)));
		
		// Projection array. Creating indices for this array instead of doing
		// dynamic lookups improves performance.
		String[] sProjection = new String[] {
				"_id", // 0
				"title", //1
				"dtstart", //2
				"description"
		};
		
		// get events of the day
		String sSelection = "((calendar_id="+myCalId+") AND (dtstart>=?) AND (dtstart<?))";
		String [] selectionArgs = new String[] {Long.toString(lStart),Long.toString(lEnd)};
		String sortOrder = sProjection[2] + " ASC";
		
		// Submit the query and get a Cursor object back.
		Cursor cursor = myContext.getContentResolver().query(uri_event,
				sProjection, sSelection, selectionArgs, sortOrder);
		
		if (cursor.moveToFirst()) {

			int colId = cursor.getColumnIndex(sProjection[0]);
			int colTitle = cursor.getColumnIndex(sProjection[1]);
			int colBegin = cursor.getColumnIndex(sProjection[2]);
			int colDesc = cursor.getColumnIndex(sProjection[3]);

			do {
				String id = cursor.getString(colId);
				String title = cursor.getString(colTitle);
				String descrpt = cursor.getString(colDesc);
				String dateBegin = dtformat.format(Long.parseLong(cursor.getString(colBegin)));
				
				if ((descrpt != null) && descrpt.endsWith(DESCRPT_SUFFIX)) {
					// Column 0 is _id because it comes first in sProjection.
					Uri deleteUri = ContentUris.withAppendedId(uri_event, cursor.getInt(0));
					int iRowsDeleted = myContext.getContentResolver().delete(deleteUri, null, null);
					iNoEventsDeleted += iRowsDeleted;
				}

			} while (cursor.moveToNext());
		}
		cursor.close();
		return iNoEventsDeleted;
	}
	
			
	/**
	 * Queries the calendars table with all columns and returns the first column name containing
	 * "displayname" in any case, or null when the query gives no cursor or no such column;
	 * initialise treats null as the provider being unusable.
	 */
	private String getCalNameCol() {
		String sCalNameCol = null;
		
		log("getCalName: queri calendars..");
	    Cursor cursor = myContext.getContentResolver().
	    		query(uri_cal, null, null, null, null);
	    
	    if (cursor != null) {
	    	String[] colnames = cursor.getColumnNames();
	    	for (String sName : colnames) {
	    		if (sName.toLowerCase().contains("displayname")) {sCalNameCol = sName;log("Found ColName: "+sCalNameCol);break;}
	   		}
	    	cursor.close();
	    }
	   log("getCalName result: "+sCalNameCol);
	   return sCalNameCol;	   
	}

	/**
	 * Finds the local, owner-access calendar named with either sTitle or sTitle_old and returns
	 * its _id, taking the lowest id if several match; returns -1 when none does. The same name is
	 * what addDroidAIMSCalendar writes, so a calendar created there is found here by initialise's
	 * setup 2.
	 */
	public int getDroidAIMSCalId() {
		int iCalId = -1;
		
		// Projection array. Creating indices for this array instead of doing
		// dynamic lookups improves performance.
		 	String[] l_projection = new String[] { "_id", // 0
			"name", // 1
			"calendar_displayName", //2
		};

		String sSelection = "((name=? OR name=?) AND (calendar_access_level=?) AND (account_type=?))";
		String sTitle = "DroidAIMS";
		String sTitle_old = "DroidAIMS_Cal";
		String sAccLvL = Integer.toString(Calendars.CAL_ACCESS_OWNER);
		String sAccType = CalendarContract.ACCOUNT_TYPE_LOCAL;
		
		String[] selectionArgs = new String[] { sTitle, sTitle_old, sAccLvL, sAccType };		
		String sortOrder = "_id ASC";
		
		// Submit the query and get a Cursor object back.
		Cursor cursor = myContext.getContentResolver().query(uri_cal, l_projection, sSelection, selectionArgs, sortOrder);
		 
		String sId;
		String sCalendarName;
		String sCalendarDispName;

		if (cursor.moveToFirst()) {
			sId = cursor.getString(0);
			sCalendarName = cursor.getString(1);
			sCalendarDispName = cursor.getString(2);
			
			log("found Calendar: "+sCalendarName+" under Id: "+sId);
			
			iCalId = Integer.parseInt(sId);
		}
		cursor.close();
		return iCalId;
	}

	/**
	 * Returns every column of the calendar with _id iCalId as a map sorted by column name, or an
	 * empty map when no row matches.
	 */
	public SortedMap<String, String> getCalDetails(int iCalId) {
	
			// get all columns
			String sSelection = "(_id="+iCalId+")";
			Cursor cursor = myContext.getContentResolver().query(uri_cal,null,sSelection,null,null);		
			
			SortedMap<String, String> smCal = new TreeMap<String, String>();
			if (cursor.moveToFirst()) {

				String[] colnames = cursor.getColumnNames();
			
				int i;
				for (i=0; i<cursor.getColumnCount(); i++) {
					smCal.put(cursor.getColumnName(i), cursor.getString(i));
				}
			}
			cursor.close();
			return smCal;
		}
		
	/**
	 * Inserts a local, owner-access, synced and visible calendar for the given account, with both
	 * name and display name set to sCalName and the given time zone ID. The URI carries the
	 * account parameters and CALLER_IS_SYNCADAPTER=true, which the calendar provider requires for
	 * inserting calendars. Returns a message for the user with the new path, or a failure message
	 * when the insert returns null.
	 */
	public String addDroidAIMSCalendar(Account myaccount, String TimeZoneID) {
		
		log("adding DroidAIMS calendar");
		String sCalName = "DroidAIMS";		
		
		// building new Calendar
		// using ContentValues
		Uri calUri = uri_cal;

		ContentValues cv = new ContentValues();
		cv.put(Calendars.ACCOUNT_NAME, myaccount.name);
		cv.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);

		// set parameters

		// Choose a default calendar name
		cv.put(Calendars.NAME, sCalName);
		cv.put(Calendars.CALENDAR_DISPLAY_NAME, sCalName);

		// ARGB colour value with full alpha.
		cv.put(Calendars.CALENDAR_COLOR, 0xff993322);
		cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		
		cv.put(Calendars.OWNER_ACCOUNT, myaccount.name);
		
		cv.put(Calendars.SYNC_EVENTS, 1);
		
		cv.put("visible", 1);

		// time zone is device local or UTC
		cv.put(Calendars.CALENDAR_TIME_ZONE, TimeZoneID);

		log("building new calendar");
		Uri.Builder builder = calUri.buildUpon();

		builder.appendQueryParameter(Calendars.ACCOUNT_NAME, myaccount.name);
		builder.appendQueryParameter(Calendars.ACCOUNT_TYPE, myaccount.type);
		builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");

		log("create calendar for "+myaccount.name);
		Uri uri = myContext.getContentResolver().insert(builder.build(), cv);

		// uri is null if the provider rejected the insert; that is reported instead of a path.
		if (uri == null) {return "Failed to register new calendar for:\n" + myaccount.name;}
		return "calendar registered for:\n" + myaccount.name + "\n" + "(path: " + uri.getPath() + ")";
	}		
	
	
	/**
	 * Always writes to logcat under LOG_TAG; when Main.LOGENABLED is set, it also appends a line
	 * stamped HH:mm:ss to a log file in a folder on external storage, creating both when absent.
	 * I/O errors are printed and never passed to the caller.
	 */
	public void log(String text) {
		Log.d(LOG_TAG, text);

		if (Main.LOGENABLED) {
			String curtime = new SimpleDateFormat("HH:mm:ss").format(new Date());

			File fDirectory = new File (Environment.getExternalStorageDirectory().toString()+"/DroidAIMS/");
			fDirectory.mkdirs();

			File logFile = new File(fDirectory, "DroidAims_log.txt");
			if (!logFile.exists()) {try {logFile.createNewFile();} 
			catch (IOException e) { e.printStackTrace(); }}

			try {BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			try {
			buf.append(curtime + ": " + text);
			buf.newLine();
			} finally {
			buf.close();}} 
			catch (IOException e) {e.printStackTrace();}
		}
	}	

}

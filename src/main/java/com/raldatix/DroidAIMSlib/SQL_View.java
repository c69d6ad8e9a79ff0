/*
 * Reads duty rows from the database and shows them as a scrolling roster, with one table per UTC
 * day inside the LLsql layout and one tappable row per event. onCreate drives everything. For each
 * row it decides whether a new day table is needed by comparing TimeStart with the current day
 * start plus 24 hours. It then adds separator lines, a date header and an event row built by
 * addCICO, addFlightOrDeadHead or addOther according to the duty type code. Tapping an event row
 * opens showDetails, a dialog listing every field of that row. All dates are formatted with
 * SimpleDateFormat in UTC, and times go through long2Time.
 */
package com.raldatix.DroidAIMSlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raldatix.DroidAIMSpro.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class SQL_View extends Activity {
	/**
	 * Application context set in onCreate; every helper passes it to setTextAppearance, so helpers
	 * must only run after onCreate has assigned it.
	 */
	private static Context context;
	
	LinearLayout linlay;
	TableLayout tablelay;
	TableRow tr;
	TextView tv;

	List<String> lMonths =  Arrays.asList("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec");

	SharedPreferences savedData;	
	long timestamp;
	/**
	 * Both zones are set to UTC in onCreate; TimeZoneUSER drives long2Time and therefore whether
	 * times get the "z" suffix.
	 */
	TimeZone TimeZoneUTC;
	TimeZone TimeZoneUSER;

	static String LOG_TAG = "SQLVIEW";

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(R.layout.sqlview);

		savedData = getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
		linlay = (LinearLayout) findViewById(R.id.LLsql);
		linlay.setBackgroundResource(android.R.color.white);

		SQL_Class mySQL = new SQL_Class(this);
		// Each map holds one database row keyed by column name; the maps outlive mySQL.close()
		// because the click listeners keep references to them.
		final ArrayList<HashMap<String, String>> sqlArrayList=mySQL.getSQL_View();
		mySQL.close();

		ArrayList<String> keyset = new ArrayList<String>();
		keyset.add("DutyTypeCode");
		keyset.add("Description");
		keyset.add("FlightNumber");
		keyset.add("TimeStart");
		keyset.add("AdDep");
		keyset.add("AdArr");
		keyset.add("TimeEnd");
		keyset.add("Append");
		keyset.add("_id");
		keyset.add("TimeStamp");

		TimeZoneUTC = TimeZone.getTimeZone("UTC");
		TimeZoneUSER = TimeZone.getTimeZone("UTC");
		// l1Day is 24 * 60 * 60 * 1000 ms, one day. lDay stays null until the first table exists.
		Long lDay = null, l1Day = 86400000L;

		// Day grouping relies on rows arriving in ascending TimeStart order: a row earlier than
		// the current day start plus one day is appended to the current table, whatever its actual
		// date.
		for (HashMap<String, String> hmRow:sqlArrayList) {
			//get all fields out of map
			String sType = hmRow.get("DutyTypeCode");
			String sDescrpt = hmRow.get("Description");
			String sFlght = hmRow.get("FlightNumber");
			String sStart = hmRow.get("TimeStart");
			String sDepAd = hmRow.get("AdDep");
			String sArrAd = hmRow.get("AdArr");
			String sEnd = hmRow.get("TimeEnd");
			String sAppendix = hmRow.get("Append");
			String sId = hmRow.get("_id");
			String sTimestamp = hmRow.get("TimeStamp");

			//convert to long for difference between events
			Long lStart = 0L;
			// A missing TimeStart becomes 0, the epoch, so such a row is grouped and shown as
			// 01/01/1970 00:00z.
			if (sStart != null) {
				lStart = Long.parseLong(sStart);
			}
			Long lEnd = 0L;
			if (sEnd != null) {lEnd = Long.parseLong(sEnd);}
			// TimeStamp has no null check, unlike TimeStart and TimeEnd; Long.parseLong throws
			// NumberFormatException for null or non-numeric text.
			Long lTimestamp = Long.parseLong(sTimestamp);

			TableRow trEntry = null;
			//create new TABLE for every day, and for the first row
			if (lDay == null || lStart >= lDay + l1Day ) {
				//adding change of day line
				tablelay = new TableLayout(this);
				TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				tablelay.setLayoutParams(params);
				linlay.addView(tablelay);

				// getDay truncates to UTC midnight, e.g. lStart 90,000,000 ms gives lDay
				// 86,400,000; a later row at 100,000,000 stays in this table because it is below
				// 86,400,000 + 86,400,000. A gap of several days jumps straight to the new row's
				// day, with no tables for the days in between.
				lDay = getDay(lStart);
				// The black 2px line, the date header and a second black line frame each day;
				// onCreate adds them before any event row of that day.
				TableRow tablerow = addLine(1);		//type 1: black line
				tablelay.addView(tablerow);
				TableRow trDate = addDay(lDay);
				tablelay.addView(trDate);
				tablerow = addLine(1);
				tablelay.addView(tablerow);
			} else {
				// Further rows of the same day are separated only by a 1px dark grey line.
				TableRow tablerow = addLine(0);		//type 0: dark grey line
				tablelay.addView(tablerow);
			}

			//adding text
			if (sType.equals(ProcessRoster.TYPE_CI) || sType.equals(ProcessRoster.TYPE_CO)) {
				trEntry = addCICO(sType, lStart);
			} else if (sType.equals(ProcessRoster.TYPE_FL) || sType.equals(ProcessRoster.TYPE_DH)) {
				trEntry = addFlightOrDeadHead(sType, sFlght, lStart, lEnd, sDepAd, sArrAd, sAppendix);
			} else if (sType.equals(ProcessRoster.TYPE_XX)) {	//other stuff
				trEntry = addOther(sType, sDescrpt, sFlght, lStart, lEnd, sDepAd, sArrAd, sAppendix);
			}

			// A type code matching none of the five ProcessRoster constants leaves trEntry null,
			// so only the separator line is added for that row.
			if (trEntry != null) {
				trEntry.setBackgroundResource(R.color.LightGrey);
				tablelay.addView(trEntry);
				//add on click actions
				trEntry.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Each listener captures its own loop's hmRow, so a tap shows the fields
						// of exactly the row that was touched.
						showDetails(hmRow,SQL_View.this);
					}
				});
				//add on click effect
				trEntry.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						// Pressing darkens the row and any other action, including move, up or
						// cancel, restores LightGrey; returning false leaves the event unconsumed
						// so the click listener still fires.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundResource(R.color.EvenDarkerGrey);
						} else {
							v.setBackgroundResource(R.color.LightGrey);
						}
						return false;
					}
				});
			}
		}
	}

	/**
	 * Builds a dialog with one key/value TableRow per entry of hmRow, in HashMap iteration order,
	 * so field order is not fixed.
	 */
	private void showDetails(HashMap<String, String> hmRow, Context c) {
		String sDutyTypeCode = hmRow.get("DutyTypeCode");
		String sDescription = hmRow.get("Description");
		String sFlightNumber = hmRow.get("FlightNumber");
		String sTimeStart = hmRow.get("TimeStart");
		String sAdDep = hmRow.get("AdDep");
		String sAdArr = hmRow.get("AdArr");
		String sTimeEnd = hmRow.get("TimeEnd");
		String sAppend = hmRow.get("Append");
		String sId = hmRow.get("_id");
		String sTimeStamp = hmRow.get("TimeStamp");

		Dialog dialog = new Dialog(c);
		dialog.setContentView(R.layout.sqldetails);
		dialog.setTitle("Title...");

		TableLayout tl_dialog = (TableLayout) dialog.findViewById(R.id.tablelay_details);
		tl_dialog.setBackgroundResource(R.color.LightGrey);

		for (String sKey:hmRow.keySet()) {
			String sEntry = hmRow.get(sKey);
			// Keys containing "Time" (TimeStart, TimeEnd, TimeStamp) are formatted as UTC date and
			// time, e.g. "86400000" becomes "02/01/1970 00:00"; null values skip formatting.
			if(sKey.contains("Time") && sEntry!=null) {
				SimpleDateFormat dateFormater = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				dateFormater.setTimeZone(TimeZoneUTC);
				sEntry = dateFormater.format(Long.parseLong(sEntry));
			}
			//add TABLEROW to tableDetails
			TableRow xtablerow = new TableRow(c);
			//add textview KEY to xtablerow
			TextView tvKey = new TextView(c);
			tvKey.setText(sKey);
			tvKey.setTextAppearance(context, android.R.style.TextAppearance_Small);
			tvKey.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			tvKey.setGravity(Gravity.LEFT);	
			//add textview ENTRY to xtablerow
			TextView tvEntry = new TextView(c);
			tvEntry.setText(sEntry);
			tvEntry.setTextAppearance(context, android.R.style.TextAppearance_Small);
			tvEntry.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			tvEntry.setGravity(Gravity.END);
			//add to TABLEROW
			xtablerow.addView(tvKey);
			xtablerow.addView(tvEntry);
			tl_dialog.addView(xtablerow);
		}
		dialog.show();
	}

	/**
	 * Builds the row for TYPE_XX events: icon, a two-line label and a time range.
	 */
	private TableRow addOther(String sType, String sDescrpt, String sFlght,
			Long lStart, Long lEnd, String sDepAd, String sArrAd,
			String sAppendix) {
		String sLine1 = "";
		String sLine2 = "";
		String sTime;

		//set Line1 details
		if (sType.equals(ProcessRoster.TYPE_XX)) {
			// With a flight number, it takes the first line and the description moves to the
			// second; without one, the description is the first line and the second stays empty.
			if (sFlght.length()>0) {
				sLine1 = sFlght;
				if (sDescrpt.length()>0){
					sLine2 = sDescrpt;
				}
			} else {
				if (sDescrpt.length()>0){
					sLine1 = sDescrpt;
				}
			}
		} else {
			// Only reached for a type other than TYPE_XX; onCreate calls this method only for
			// TYPE_XX.
			sLine1 = "error";
		}
		
		//set/add Times
		sTime = long2Time(lStart);
		// onCreate turns a missing TimeEnd into 0, so such events show only the start, e.g.
		// "08:00z", while others show "08:00z - 17:00z".
		if (lEnd > 0L) {
			sTime = sTime + " - " + long2Time(lEnd);
		}

		TableRow tablerow = new TableRow(this);

		//add icon
		ImageView ivIcon = new ImageView(this);
		if (lEnd > 0L) {	//has end time
			ivIcon.setImageResource(R.drawable.light_event);	//xx with end
		} else {	//has no end time
			ivIcon.setImageResource(R.drawable.light_event);	//xx no end
		}
		if (sDescrpt.contains("OFF") || sDescrpt.contains("LEAVE")) {	//LEAVE
			ivIcon.setImageResource(R.drawable.light_event);	//xx OFF, LEAVE
		}

		//setText and add to tablerow
		TextView tv1 = new TextView(this);
		// The label is always two lines; an empty sLine2 leaves a blank second line, which keeps
		// row heights uniform.
		tv1.setText(sLine1 + "\r\n" + sLine2);
		tv1.setTextAppearance(context, android.R.style.TextAppearance_Small);
		tv1.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		tv1.setGravity(Gravity.END);
		// tv1 and tv2 both use weight 0.5, so they split the width left after the icon equally.
		tv1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, (float) 0.5));

		TextView tv2 = new TextView(this);
		tv2.setText(sTime);
		tv2.setTextAppearance(context, android.R.style.TextAppearance_Small);
		tv2.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		tv2.setGravity(Gravity.END);
		tv2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, (float) 0.5));

		tablerow.addView(ivIcon);
		tablerow.addView(tv1);
		tablerow.addView(tv2);

		return tablerow;
	}

	/**
	 * Returns a one-view row used as a separator: type 0 is a 1px dark grey line, type 1 a 2px
	 * black line, type 2 a 2px orange line; other values leave the view with no colour or layout
	 * params of its own.
	 */
	private TableRow addLine(int itype) {
		TableRow tablerow = new TableRow(this);
		tablerow.setBackgroundResource(android.R.color.black);
		View vLine = new View(this);
		if (itype==0) {
			vLine.setBackgroundResource(R.color.EvenDarkerGrey);
			vLine.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1, (float) 1.0));
		} else if (itype==1) {
			vLine.setBackgroundResource(android.R.color.black);
			vLine.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 2, (float) 1.0));
		} else if (itype==2) {
			vLine.setBackgroundResource(android.R.color.holo_orange_light);
			vLine.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 2, (float) 1.0));
		}
		
		tablerow.addView(vLine);
		return tablerow;
	}

	/**
	 * FL and DH rows look the same: airplane icon, "DEP - ARR" above the flight number, and the
	 * start–end times. A missing TimeEnd (0 from onCreate) prints as "00:00z".
	 */
	private TableRow addFlightOrDeadHead(String sType, String sFlght,
			Long lStart, Long lEnd, String sDepAd, String sArrAd, String sAppendix) {
		String sStart = long2Time(lStart);
		String sEnd = long2Time(lEnd);

		TableRow tablerow = new TableRow(this);

		//add image
		ImageView ivIcon = new ImageView(this);
		ivIcon.setImageResource(R.drawable.light_airplane);

		//add Type
		TextView tvType = new TextView(this);
		tvType.setText(sDepAd + " - " + sArrAd + "\r\n" + sFlght);
		tvType.setTextAppearance(context, android.R.style.TextAppearance_Small);
		tvType.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		tvType.setGravity(Gravity.LEFT);
		tvType.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, (float) 0.5));
		
		//add Time
		TextView tvTime = new TextView(this);
		tvTime.setText(sStart + " - " + sEnd);
		tvTime.setTextAppearance(context, android.R.style.TextAppearance_Small);
		tvTime.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		tvTime.setGravity(Gravity.END);
		// Weight 0.3 against the route's 0.5 gives the route text the larger share of the width.
		tvTime.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, (float) 0.3));

		tablerow.addView(ivIcon);
		tablerow.addView(tvType);
		tablerow.addView(tvTime);
		return tablerow;
	}

	/**
	 * Builds a check-in or check-out row with a clock icon, the label and the start time; the
	 * "error" label is never reached from onCreate, which calls this only for CI and CO.
	 */
	private TableRow addCICO(String sType, Long lStart) {
		String sTime = long2Time(lStart);
		String sWhat;

		if (sType.equals(ProcessRoster.TYPE_CI)) {
			sWhat = "check in";
		} else if (sType.equals(ProcessRoster.TYPE_CO)) {
			sWhat = "check out";
		} else {
			sWhat = "error";
		}

		TableRow tablerow = new TableRow(this);

		//add image
		ImageView ivIcon = new ImageView(this);
		if (sType.equals(ProcessRoster.TYPE_CI)) {
			ivIcon.setImageResource(R.drawable.light_clock);
		} else {
			ivIcon.setImageResource(R.drawable.light_clock);
		}

		//add Type
		TextView tvType = new TextView(this);
		tvType.setText(sWhat);
		tvType.setTextAppearance(context, android.R.style.TextAppearance_Small);
		tvType.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		tvType.setGravity(Gravity.END);
		tvType.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, (float) 0.5));

		//add Time
		TextView tvTime = new TextView(this);
		tvTime.setText(sTime);		
		tvTime.setTextAppearance(context, android.R.style.TextAppearance_Small);
		tvTime.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		tvTime.setGravity(Gravity.END);
		tvTime.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, (float) 0.5));

		//assemble row 
		tablerow.addView(ivIcon);		//clock
		tablerow.addView(tvType);		//check in/check out
		tablerow.addView(tvTime);		//time
		
		return tablerow;
	}

	/**
	 * Day header row tagged "tr_" plus the date, e.g. "tr_02/01/1970", showing the weekday
	 * abbreviation in the default locale and the date, both in UTC to match getDay.
	 */
	private TableRow addDay(Long lTime) {
		//add date and day of week
		SimpleDateFormat dateFormater = new SimpleDateFormat("dd/MM/yyyy");
		dateFormater.setTimeZone(TimeZoneUTC);
		SimpleDateFormat dfDayOfWeek = new SimpleDateFormat("EEE");
		dfDayOfWeek.setTimeZone(TimeZoneUTC);
		
		String sDate = dateFormater.format(lTime);
		String sDayOfWeek = dfDayOfWeek.format(lTime);
		String trTag = "tr_" + sDate;
		TableRow tablerow = new TableRow(this);
		//add tag
		tablerow.setTag(trTag);
		//give background
		tablerow.setBackgroundResource(R.drawable.date_tablerow);
		//add Textview dayOfWeek
		TextView tvDayOfWeek = new TextView(this);
		tvDayOfWeek.setText(sDayOfWeek);
		tvDayOfWeek.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		tvDayOfWeek.setTextColor(getResources().getColor(android.R.color.white));
		tvDayOfWeek.setGravity(Gravity.END);
		tvDayOfWeek.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, (float) 0.5));
		//add Textview Date
		TextView tvDate = new TextView(this);
		tvDate.setText(sDate);
		tvDate.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		tvDate.setTextColor(getResources().getColor(android.R.color.white));
		tvDate.setGravity(Gravity.END);
		tvDate.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, (float) 0.5));
		//assemble
		tablerow.addView(tvDayOfWeek);
		tablerow.addView(tvDate);
		
		return tablerow;
	}

	/**
	 * Drops the time of day by formatting lTime as a UTC date and parsing it back, e.g. 90,000,000
	 * ms becomes 86,400,000; returns null if parsing fails.
	 */
	private Long getDay(Long lTime) {
		//truncate to start of day (UTC)
		SimpleDateFormat dateFormater = new SimpleDateFormat("dd/MM/yyyy");
		dateFormater.setTimeZone(TimeZoneUTC);
		String sDate = dateFormater.format(lTime);
		Long lDate = null;
		try {
			Date dDate = dateFormater.parse(sDate);
			lDate = dDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return lDate;
	}

	/**
	 * Formats lTime as HH:mm in TimeZoneUSER and appends "z" when that zone is UTC, e.g.
	 * 90,000,000 ms gives "01:00z".
	 */
	String long2Time(Long lTime) {
		SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm");
		dfTime.setTimeZone(TimeZoneUSER);
		String sTime = dfTime.format(lTime);
		if (dfTime.getTimeZone().equals(TimeZone.getTimeZone("UTC"))) {
			sTime += "z";
		}
		return sTime;
	}

	/**
	 * Always writes to logcat; when Main.LOGENABLED is set it also appends "HH:mm:ss: text", in
	 * the default time zone, to DroidAims_log.txt in a DroidAIMS folder on external storage,
	 * creating the folder and file as needed.
	 */
	public void log(String text) { 
		Log.d(LOG_TAG, text);
		if (Main.LOGENABLED) {
			String curtime = new SimpleDateFormat("HH:mm:ss").format(new Date());
			//check or make directory
			File fDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/DroidAIMS/");
			fDirectory.mkdirs();
			//assemble file
			File logFile = new File(fDirectory, "DroidAims_log.txt");
			if (logFile.exists() == false) {	//create file
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			//append line
			try {
				// Opening the FileWriter in append mode keeps earlier lines; the finally block
				// closes the writer even if append fails, and IO errors are only printed, never
				// rethrown.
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

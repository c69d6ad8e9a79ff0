/*
 * Debug screen backed by the shared preferences file and the duty database reached through
 * SQL_Class. onCreate must run first, because it binds the layout, fetches the preferences and
 * wires four buttons. The export button runs ProcessRoster, and on failure it swaps in the send
 * dialog of sendSchedule, which writes the stored roster HTML to external storage and offers it by
 * mail. The show and delete buttons read or clear the duty table, and the calendar button inserts
 * one sample event. log mirrors messages to logcat and, when enabled, to a text file.
 */
package com.raldatix.DroidAIMSlib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Debug screen that lists the stored duty table and offers export, delete and a sample calendar
 * insert. The views below are set on each onCreate.
 */
public class Test extends Activity {
	
	static File logFile;
	static String LOG_TAG = "TEST"; 
	
	/**
	 * Set to the application context on every onCreate; being static, it is shared by all
	 * instances of this screen.
	 */
	private static Context context;	
	/**
	 * Fetched in onCreate and fetched again in the send handler; the export handler reads the
	 * roster through it.
	 */
	SharedPreferences savedData;	
	long timestamp;
	// month abbreviations
	List<String> lMonths = Arrays.asList("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" );
	TableLayout tablelay;
	/**
	 * Scratch row and text view reused by showSQL while it builds the table; after a build they
	 * hold only the last views created.
	 */
	TableRow tr ;
	TextView tv;
	HorizontalScrollView horizontalscrollview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Test.context = getApplicationContext();
		// The layout must be set before the findViewById calls below, or those lookups return
		// null.
		setContentView(R.layout.sqltable);
		savedData = getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
		// table layout used for showing the SQL table
		tablelay = (TableLayout)findViewById(R.id.tablelay);
		horizontalscrollview = (HorizontalScrollView)findViewById(R.id.sVsql);
		Button bExpSQL  = (Button) findViewById(R.id.bExpSQL);
		Button bShowSQL = (Button) findViewById(R.id.bShowSQL);
		Button bDelSQL  = (Button) findViewById(R.id.bDelSQL);
		Button bExpCal  = (Button) findViewById(R.id.bExpCal);
		bExpSQL.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				savedData.getString("roster", "&#12483;</br>&#8594; Hit the menu button on your android device to get started..");				
				// doit returns false on an export problem, and the screen then switches to the
				// send dialog so the stored roster can be mailed; a ProcessException is only
				// printed, with no toast.
				ProcessRoster myProcessRoster = new ProcessRoster(Test.this);
				try {
					boolean bNoProb = myProcessRoster.doit();
					if (bNoProb) Toast.makeText(Test.this, "Export OK", Toast.LENGTH_LONG).show();
					else {
						Toast.makeText(Test.this, "Export Error", Toast.LENGTH_LONG).show();
						sendSchedule();
					}
				} catch (ProcessRoster.ProcessException e) {
					e.printStackTrace();
				}
			}
		});
		bShowSQL.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				showSQL();
			}
		});
		bDelSQL.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				delSQL();
			}
		});
		bExpCal.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				long lStartDate = 0;
				long lEndDate = 0;
				// Both strings are parsed as UTC wall-clock times; if parsing fails, the values
				// stay 0.
				TimeZone timeformat = TimeZone.getTimeZone("UTC");
				SimpleDateFormat dateFormater = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				dateFormater .setTimeZone(timeformat);
				try {
					lStartDate = dateFormater.parse("03/12/2012 14:00").getTime();
					lEndDate = dateFormater.parse("03/12/2012 16:00").getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				// This formatter uses the device's default time zone, so the logged times are
				// shifted from the UTC input by the device offset.
				log("lStartDate: "+new SimpleDateFormat("dd/MM/yy HH:mm").format(lStartDate));
				log("lEndDate: "+new SimpleDateFormat("dd/MM/yy HH:mm").format(lEndDate));
				
					ContentValues l_event = new ContentValues();
					l_event.put("calendar_id", 3);
					l_event.put("title", "sample calendar tutorial test");
					l_event.put("description", "This is a simple test for calendar api");
					l_event.put("eventLocation", "@home");
					// The event starts at the moment of the click and ends 1800000 ms, which is 30
					// minutes, later.
					l_event.put("dtstart", System.currentTimeMillis());
					l_event.put("dtend", System.currentTimeMillis()+1800000);
					l_event.put("allDay", 0);
					//status: 0~ tentative; 1~ confirmed; 2~ canceled
					l_event.put("eventStatus", 1);
					l_event.put("visibility", 0);
					l_event.put("transparency", 0);
					l_event.put("hasAlarm", 1);
					
					Uri  l_eventUri;
					// Platform level 8 and above exposes events under the com.android.calendar
					// authority; older levels use the calendar authority.
					if (Build.VERSION.SDK_INT >= 8) {
						l_eventUri = Uri.parse("content://com.android.calendar/events");
					} else {
						l_eventUri = Uri.parse("content://calendar/events");
					} 
					// insert returns null if the provider rejects the row; that is logged as "null".
					Log.v("++++++test", String.valueOf(getContentResolver().insert(l_eventUri, l_event)));
				
			}
		});
	
		}
	
	private void sendSchedule() {
		// Replaces the whole screen, so the table and buttons bound in onCreate are no longer
		// shown; both buttons of this dialog end the activity.
		setContentView(R.layout.infowindow);
			setTitle(Main.APP_NAME +" - support development");
			TextView tv = (TextView)findViewById(R.id.tvinfo1);
			tv.setText(R.string.sendrosterdialog);
			ImageView iv = (ImageView)findViewById(R.id.iv_playlogo);
			iv.setVisibility(View.GONE);
			Button button1 = (Button)findViewById(R.id.binfo1);
			button1.setText("send");
			Button button2 = (Button)findViewById(R.id.binfo2);
			button2.setText("cancel");
           
	        button1.setOnClickListener(new View.OnClickListener() {
	       	 public void onClick(View v) {
	       		 Uri file_uri = null;
	       		 try {
					//saving the stored roster as .htm file
					savedData = getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
					String sAirline = savedData.getString("airline","airline");
					long timestamp = savedData.getLong("timestamp", 0);
					// The name is built from the airline and the stored update time as
					// debug_<airline>_<yy-MM-dd_HHmm_>.htm, so it ends in an underscore before the
					// extension; a missing timestamp formats as the epoch in the local zone.
					String sTimeStamp = new SimpleDateFormat("yy-MM-dd_HHmm_").format(timestamp);
					String sFilename = "debug_"+sAirline + "_" + sTimeStamp + ".htm";
					File fDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/DroidAIMS/");
					//attempt to create the folder if it doesnt exist yet
					fDirectory.mkdirs();
					File fFile = new File(fDirectory, sFilename);
					log("FileName: "+ fFile.toString());
					// Deleting any old file first and writing with append set to false means the
					// file holds only the currently stored roster.
					if(fFile.exists()) {
						Log.d("SaveRoster","deleting existing file");
						fFile.delete();
					}
					if (fFile.createNewFile()) Log.d("SaveRoster","new file created.");
					else Log.d("SaveRoster","file still existing!");						
					String html_roster = savedData.getString("roster", "No roster stored.");
					BufferedWriter buf = new BufferedWriter(new FileWriter(fFile, false));
					try {
					buf.write(html_roster);
					} finally {
					buf.close();
					}
					// Reached only when writing succeeded; the null check below relies on this to
					// skip the mail intent after an IOException.
					file_uri = Uri.fromFile(fFile);
					Log.d("SaveRoster","file_uri: "+ file_uri.toString());
				} catch (IOException e) {
					Toast.makeText(Test.this, "Error: Could not save .htm file", Toast.LENGTH_LONG).show();
					e.printStackTrace();				
				}
				//Creating the email intent and sending .htm file for roster:
	        	if (file_uri != null) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@roster-app.example" });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "DroidAIMS - debug schedule");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "schedule attached..");
					// The roster is attached as a file URI with HTML type, and the chooser lets
					// the user pick the app that sends it.
					emailIntent.putExtra(Intent.EXTRA_STREAM, file_uri);
					emailIntent.setType("text/html");
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));	       	    		
	        	}
	    		// Runs whether or not the file was written, ending this screen once the chooser
	    		// has been started.
	    		finish();	
	       	 }
	        }); 
	        button2.setOnClickListener(new View.OnClickListener() {
	           	 public void onClick(View v) {
		    		finish();       	 }
	        }); 
	}

	/**
	 * Opens the duty database, removes every row, shows the count that deleteAll returns, then
	 * closes it; an empty table reports 0 entries deleted.
	 */
	private void delSQL() {
		SQL_Class dutyinfo=new SQL_Class(this);
		dutyinfo.open();
		int deleted = dutyinfo.deleteAll();
		Toast.makeText(this, "DelAll: "+deleted+" entries deleted.", Toast.LENGTH_LONG).show();
		dutyinfo.close();
	}

	/**
	 * Draws the table transposed: each key in keyset becomes one TableRow tagged "tr" plus its
	 * index, and each stored record adds one column of cells across those rows.
	 */
	private void showSQL() {
		SQL_Class dutyinfo=new SQL_Class(this);
        ArrayList<HashMap<String, String>> sqlArrayList = dutyinfo.getwholetable();
        dutyinfo.close();
        String sKey, sEntry;
        int iRow;
        //manually specifying keyset and order of it -->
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
        
        // now remove all views left from the last query:
        iRow = 0;         
        // Clearing first lets repeated presses rebuild the table instead of appending to the
        // previous one.
        tablelay.removeAllViews();
        //adding header for each row
        for (String item:keyset) {
        	tr = new TableRow(this);
            tr.setTag("tr"+iRow);            // set the tag for referencing this tr below
            tablelay.addView(tr);
        	tv = new TextView(this);            
            tv.setText(item);
            tr.addView(tv);
            iRow++;
        	
        }
        for (int column=0; column<sqlArrayList.size(); column++) {        	
            HashMap<String, String> hmRow = sqlArrayList.get(column);
        	iRow = 0; //start top row        		
                for (String skey:keyset) {
                	sKey = skey;
                	sEntry = hmRow.get(sKey);
                	if (sEntry == null) sEntry = "";
                	// special formatting for timestamps (UTC date)
                	if (sKey.equals("TimeStart") || sKey.equals("TimeEnd") || sKey.equals("TimeStamp")) {
                		// For a 13-character value, characters 0 to 7 stay on the first line, the
                		// one at index 8 is dropped, and 9 to 12 move to a second line; a value of
                		// 10 characters or fewer shows only the separator on its second line.
                		if (sEntry.length()>10) sEntry = sEntry.substring(0, 8)+"\n |   "+sEntry.substring(9, sEntry.length());
                		else sEntry ="\n |";
                	}
                	// adding some formatting
                	
                	sEntry = " | "+sEntry;
                	// Scans all rows for the one whose tag matches the current key index; tags are
                	// set once per key after the clear, so exactly one row receives the cell.
                	int childcount=tablelay.getChildCount(); 
                	for (int r=0;r<childcount;r++) { 
                		TableRow tempTableRow = (TableRow) tablelay.getChildAt(r); 
                		// only proceed if referenced and current tr found:
                		if (tempTableRow.getTag().equals("tr"+iRow)) {
	                		tv = new TextView(this);            
	                        tv.setText(sEntry);
	                        tempTableRow.addView(tv);
	                        }
	                	}
                	iRow++; //advance row.
                }
            }
        
	}

	/**
	 * Always writes to logcat; when Main.LOGENABLED is set, it also appends one "HH:mm:ss: text"
	 * line to DroidAims_log.txt in the DroidAIMS folder on external storage, opening and closing
	 * the file on each call.
	 */
	public void log(String text) {
		Log.d(LOG_TAG,text);
		if (Main.LOGENABLED) {
			String curtime = new SimpleDateFormat("HH:mm:ss").format(new Date());
			File fDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/DroidAIMS/");
			//attempt to create the folder if it doesnt exist yet
			fDirectory.mkdirs();
			File logFile = new File(fDirectory, "DroidAims_log.txt");
			// A failed create is only printed; FileWriter in append mode below also creates a
			// missing file, and any failure there is caught and printed as well.
			if (!logFile.exists())
		        try
		        {
		        	logFile.createNewFile();
		        } 
		        catch (IOException e)
		        {
		        	e.printStackTrace();
		        }
		    try 
		    {
		        //BufferedWriter for performance, true to set append to file flag
		        BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
		        try {
		        buf.append(curtime + ": " + text);
		        buf.newLine();
		        } finally {
		        buf.close();
		        }
		    }
		    catch (IOException e)
		    {
		    	e.printStackTrace();
		    }
		}
	}
	
}

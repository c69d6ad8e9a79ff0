package com.raldatix.DroidAIMSlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OLD_WidgetSQL {
	
static String LOG_TAG = "PRCSRSTR";
static File logFile;
  
static String TYPE_FL = "FL"; static String TYPE_DH = "DH"; static String TYPE_CI = "CI";
static String TYPE_CO = "CO"; static String TYPE_XX = "XX";
SharedPreferences savedData;
Long timestamp;
List<String> lMonths =  Arrays.asList("Jan", "Feb", "Mar", "Apr","May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");
Integer iYear = null;
Integer iMonth = null;
Integer iDay = null;
SortedMap<Integer, ArrayList<Integer>> linesleftvalue = null;
SortedMap<Integer, ArrayList<String>> cleanedroster = null;
SortedMap<String, String> Codes = null;
SortedMap<String, String> DeadHeading = null;
SortedMap<String, String> Indicators = null;
SortedMap<String, String> Memos = null;
String errorString = null;


private final Context ourContext;

public OLD_WidgetSQL(Context c) {
    ourContext = c;
    log("context created: " + c.toString());
}
	
	
TimeZone timeformat;
	
public void doit(){
		
	savedData = ourContext.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
	String shtml = savedData.getString("roster", "");
	timestamp = savedData.getLong("timestamp", 0L);
	
	// Parsing runs only when the roster states its times are in UTC; every date and time below is
	// parsed in that zone, so any other roster is skipped rather than stored with shifted times.
	if (shtml.contains("All&nbsp;times&nbsp;in&nbsp;UTC,")) {
		log("Roster time format is UTC.");
		timeformat=TimeZone.getTimeZone("UTC");
		
		// Regular expression pattern to find stuff in DIVS in roster
		Pattern pattern = Pattern.compile("<(?:div style|DIV STYLE)=\"top:\\s*(\\d+)px; left:\\s*(\\d+)px; width:\\s*(\\d+)px;?\" [Cc]lass=\"(S\\d)\">([^<]*)</(?:div|DIV)>");
		
		Matcher matcher = pattern.matcher(shtml);
		int iTop; int iLeft; int noleftvalues;
	
		linesleftvalue = new TreeMap<Integer, ArrayList<Integer>>();
		cleanedroster = new TreeMap<Integer, ArrayList<String>>();	
		
		while (matcher.find())
		{
			iTop = 0; iLeft = 0;
			try {
			iTop = Integer.parseInt(matcher.group(1));
			iLeft = Integer.parseInt(matcher.group(2));
			} catch (NumberFormatException e) { log("parsing integer iTop or iLeft failed!!"); }
			
			String sEntry = matcher.group(5);
			// exchange HTML code space with normal space
			sEntry = sEntry.replace("&nbsp;", " ");
		
			// Entries are grouped by their pixel top value, so each key is one visual line; the
			// first entry of a line starts both parallel lists.
			if(!linesleftvalue.containsKey(iTop)) {
				ArrayList<Integer> leftvalues = new ArrayList<Integer>();
				leftvalues.add(iLeft);
				linesleftvalue.put(iTop, leftvalues);
				
				ArrayList<String> stringvalues = new ArrayList<String>();
				stringvalues.add(sEntry);
				cleanedroster.put(iTop,stringvalues );
			
			}
			else {
				if (iTop == 15) {
					log("sEntry: " + sEntry);
				}
				// add String sEntry to cleanedroster, sorted by its left position
				ArrayList<Integer> leftvalues;
				leftvalues = new ArrayList<Integer>();
				leftvalues = linesleftvalue.get(iTop);
				// Finds the insertion point after every left value that is not greater than iLeft,
				// keeping both lists ordered left to right; equal left values keep arrival order,
				// e.g. lefts [10, 40] with a new 40 insert at index 2.
				int newpos = 0;
				noleftvalues = leftvalues.size();
				for (int i = 0; i < noleftvalues; i++) {
					int curleft = leftvalues.get(i);
					if (curleft > iLeft) { break; }
					newpos = i + 1;
				}
				// linesleftvalue and cleanedroster must receive the same index so position i in
				// one always matches position i in the other.
				leftvalues.add(newpos, iLeft);
				linesleftvalue.put(iTop, leftvalues);
				
				ArrayList<String> stringvalues = new ArrayList<String>();
				stringvalues = cleanedroster.get(iTop);
				
				stringvalues.add(newpos, sEntry);
				cleanedroster.put(iTop,stringvalues );
				
			}
		}
		log("~~~ MATCHER FINISHED ~~~");

	
			try {
				
				// Get Year from Subline
				String sYearLine = cleanedroster.get( cleanedroster.keySet().toArray()[0]).get(1);
				// The year is read from the second entry of the topmost line; if that line has
				// fewer than two entries or the text does not match, the catch leaves iYear null
				// and every later date string fails to format.
				Pattern yearPattern = Pattern.compile("PERSONAL CREW SCHEDULE FROM \\d{2}/\\d{2}/(\\d{4})");
				Matcher yearMatcher = yearPattern.matcher(sYearLine);
				yearMatcher.find();
				iYear = Integer.parseInt(yearMatcher.group(1));
				
			}
			catch (Exception e) {
				log("Error extracting iYear: " + e.toString());
			}
			finally {
				log("Extracted Year: " + iYear);
			}
		
	
			
			ArrayList <ArrayList<String>> rostertable = new ArrayList<ArrayList<String>>();
			boolean dateline; boolean weekdayline;
			boolean datelinefound = false;
			boolean weekdaylinefound = false;

	
		    for (int key:   cleanedroster.keySet()) {
			    ArrayList <String> stringvalues; 
			    stringvalues = new ArrayList<String>();
			    stringvalues = cleanedroster.get(key);
			    dateline = true; weekdayline = true;
			    
			    // Patterns to find a date line!!!
			    
			    for (String sEntry : stringvalues){
			    	// A date line has only entries like "Jan05": a known month plus a two-digit
			    	// day from 01 to 31; after the first date line is found no later line
			    	// can qualify.
			    	if (datelinefound || sEntry.length() != 5) { dateline = false;}
			    	else { if(!( (lMonths.contains(sEntry.substring(0,3))) && sEntry.substring(3, 5).matches("[0-3][0-9]")  )) {dateline = false; }
			    	}
			    
			    	// A weekday line has only three-letter entries and counts only after the date
			    	// line and only once.
			    	if (!( !weekdaylinefound && sEntry.matches("[a-zA-Z]{3}"))) {weekdayline = false; }
			    }
			    
				// The date line is accepted only before anything has been put in the table, so it
				// always becomes row 0 of each column.
				if (dateline && rostertable.size() == 0 ) 
				{  datelinefound = true; }
				else
						{ dateline = false; }
				
				if (weekdayline && datelinefound) 
				{ weekdaylinefound = true;}
					else { weekdayline = false; 
			    }
			 
			    // only wide lines and the date/weekday lines go into the column table
			    if (stringvalues.size() > 5 || dateline || weekdayline) {
			    	int icolumn;
			  	
			    	for (icolumn =0; icolumn < stringvalues.size(); icolumn++){
			    		String sEntry =stringvalues.get(icolumn);
			    		ArrayList<String> saColumn;
			    		if (rostertable.size() > icolumn) {
			    			saColumn = rostertable.get(icolumn);
			    			saColumn.add(sEntry);
			    		} else {
			    			saColumn = new ArrayList<String>();
			    			saColumn.add(sEntry);
			    			rostertable.add(saColumn);
			    		}
			    	}			
			    	
			    	// reduce rostertabe size once "Duty" found
			 
			    	if (stringvalues.contains("Duty")) {
			    	
			    		log("found 'Duty' String");
			    		int iDutyIndex = stringvalues.indexOf("Duty");
			    		
			    		// Columns from the "Duty" index onward are dropped, and no line after the
			    		// "Duty" line is read.
			    		while(rostertable.size() > iDutyIndex) {
			    			rostertable.remove(rostertable.size()-1);
			    		}
			    		// the table ends with the "Duty" line
			    		break;
			    	}
			    } 	
			}
			
		    ArrayList <String> alBlockTimes = new ArrayList<String>();
		    ArrayList <String> alDutyTimes = new ArrayList<String>();
			
			// Handling the lines of that roster table
			for (int icolumn = 0; icolumn < rostertable.size(); icolumn++){
				ArrayList <String> alColumn = rostertable.get(icolumn);
				// The last two rows of each column are taken as duty and block time; a value that
				// is not HH:mm is recorded as "error". A column with fewer than two rows, begun by
				// a later and wider line, has no such rows and is left as it is.
				if (alColumn.size() < 2) continue;
				String sDuty = alColumn.get(alColumn.size()-1);

				if (sDuty.matches("\\d{2}:\\d{2}")) {
					alDutyTimes.add(sDuty);
				} else {
					alDutyTimes.add("error");
				}
				
				String sBlock = alColumn.get(alColumn.size()-2);
				if (sBlock.matches("\\d{2}:\\d{2}")) {
					alBlockTimes.add(sBlock);
				} else {
				    alBlockTimes.add("error");
				}

				// Both time rows are removed so the remaining column holds only the day's header
				// and activity entries.
				alColumn.remove(alColumn.size()-1);
				alColumn.remove(alColumn.size()-1);
				rostertable.set(icolumn,alColumn);
		    }
			
			ArrayList<String> dbentries = new ArrayList<String>();
			ArrayList<ArrayList<String>> dbentrydailies = new ArrayList<ArrayList<String>>();
			int iRosterDays=0; 
		   for(int icolumn = 0; icolumn < rostertable.size(); icolumn++) {
				String scolumn = "";
				ArrayList<String> column = new ArrayList<String>();
				column = rostertable.get(icolumn);
				int iline;
				
				// put the column into a nice printable string 
				for (iline = 0; iline < column.size(); iline++) {
					scolumn = scolumn + String.format("%s\n", column.get(iline));
				}
				
				/*
				 * --------------------------------
				 * - This section extracts DATE of the roster
				 * - here the roster is branched into those non empyt days which have 
				 * - a roster in it
				 * --------------------------------
				 */
				boolean didwork = true;
				try {

					String sDutyTime = "";				
					long lDutyDate = 0, lCIDate = 0, lCODate = 0;
					String sDate = column.get(0);
					String sDuty = scolumn;
					
					// Only columns headed by a month-day label become database entries; other
					// columns are skipped.
					if (sDate.length()==5 && lMonths.contains(sDate.substring(0,3))) {
		
							iRosterDays += 1;
							iMonth =(lMonths.indexOf(sDate.substring(0,3))+1);
							iDay =Integer.parseInt(sDate.substring(3, 5));
							
							// the roster runs into the next year
							if (iDay==1 && iMonth==1 && iRosterDays>1) {
								iYear++;
							}
							
							String dateStr = String.format("%02d/%02d/%04d", iDay, iMonth, iYear);
							log("Date: " + sDate + " converted to: " + dateStr);
			
							// Get default Roster date from Entry of non empty days
							SimpleDateFormat dateFormater = new SimpleDateFormat("dd/MM/yyyy");
							dateFormater.setTimeZone(timeformat);
							Date dateDutyDay = dateFormater.parse(dateStr);
							lDutyDate = dateDutyDay.getTime();
	
							// extract CI Time and CO Time
							try {

								Pattern timePattern = Pattern.compile("\\d{2}:\\d{2}");
										
								Matcher timeMatcher = timePattern.matcher(sDuty);
						
										while (timeMatcher.find())
										{
											sDutyTime = timeMatcher.group(0);
											
											SimpleDateFormat dateTimeFormater = new SimpleDateFormat("dd/MM/yyyy|HH:mm");
											dateTimeFormater.setTimeZone(timeformat);
											Date dateDutyTime = dateTimeFormater.parse(dateStr + "|" + sDutyTime);
											long lDutyTime = dateDutyTime.getTime();
											
											
											// take first time as CI
											if(lCIDate == 0) {
												lCIDate = lDutyTime;
											}
											
											// otherwise sinc/last time as CO										
											lCODate = lDutyTime;
											
										}
										// A day with no times falls back to midnight of that day
										// for check-in, while check-out stays 0.
										if (lCIDate == 0) { lCIDate = lDutyDate; }
							}		
							
							catch (Exception e){
							log("Error extracting Dutytime: " + e.toString());
							}
		
			// A new database helper is opened and closed for each roster day.
			OLD_RosterSQL dutyentry = new OLD_RosterSQL(ourContext);
			dutyentry.open();
			dutyentry.putEntry(lDutyDate, lCIDate, lCODate, sDuty ,timestamp);
			dutyentry.close();
					}
			
	}
		
		
	catch (Exception e) {
	didwork = false;
	log("SQL Error: " + e.toString());
	}
}
}

else {
	log("Roster time format is not UTC. Database Update disabled");
	}
}

public void log(String text) {
Log.d(LOG_TAG, text);
if ((Main.LOGENABLED)) {
	
	SimpleDateFormat timeFormater = new SimpleDateFormat("HH:mm:ss");
	String curtime = timeFormater.format(new Date() );
	
	// The relative path resolves against the process working directory, unlike logerr, which
	// writes under the external storage directory.
	File logFile = new File("sdcard/DroidAims_log.txt");
	if (!logFile.exists())
	{
		try {
			logFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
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





public void logerr(String text) {
Log.e("LOG ERR", text);
	if ((Main.LOGENABLED)) {

		SimpleDateFormat timeFormater = new SimpleDateFormat("HH:mm:ss");
		String curtime = timeFormater.format(new Date() );
	
		File fDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/DroidAIMS/");	
		fDirectory.mkdirs();
		File logFile = new File(fDirectory , "DroidAims_log.txt");

		if (!logFile.exists())
		{
		try {
		logFile.createNewFile();
		} catch (IOException e1) {
		e1.printStackTrace();
		}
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
		} catch (IOException e1) {
		e1.printStackTrace();
		}
}
}

}

/*
 * Static helpers that classify rows and cells of a parsed roster table and convert roster date and
 * time text into epoch milliseconds. The row tests (date, time-only, empty, memo, airport) build
 * on the cell tests (isDate, isTime, isAirport, isFlght). Several helpers read shared static state
 * from ProcessRoster, such as Indicators, Codes, DeadHeading, iYear and bYearBreak. The
 * constructor must run before any code that uses ctx or the preferences. Errors go through logerr,
 * which logs and then throws ProcessRoster.ProcessException, so a caller never continues past a
 * failed parse.
 */
package com.raldatix.DroidAIMSlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessTools {
	/**
	 * Static, so every instance and every static helper shares one context; each new ProcessTools
	 * replaces the previous one.
	 */
	static Context ctx;
	
	static String LOG_TAG_ERR = "LOG ERR";
    static String LOG_TAG = "ProcessTools";
	  
	  /**
	   * Time zone used by convertTimeString, getTimeString and getDate; it has to be assigned
	   * before those helpers are called.
	   */
	  static TimeZone timeformat;
	  
	  static SharedPreferences savedData; 
	  static SharedPreferences.Editor sp_editor;
	
	/**
	 * Stores the context and opens the preferences file with an editor, all held in static fields
	 * that later static calls use.
	 */
	public ProcessTools(Context context) {
		ctx = context;
		
		savedData = ctx.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
		sp_editor = savedData.edit();			
	}
	
	/**
	 * Logs with the error tag, which log sends to Log.e, and then always throws, so code after a
	 * logerr call in the same branch never runs.
	 */
	public static void logerr(String text) throws ProcessRoster.ProcessException {
	    String sError;
	    sError = LOG_TAG + " ("+ProcessRoster.sPhase+ ")\nError Message:\n" + text;
	    log(LOG_TAG_ERR,sError);
	    throw new ProcessRoster.ProcessException(sError);
	}
	
	/**
	 * Any tag other than LOG_TAG_ERR goes to Log.d. When Main.LOGENABLED is set, the line is also
	 * appended with an HH:mm:ss prefix to a text file under the sdcard path, and the file is
	 * created if it is missing; IO failures are printed but not thrown.
	 */
	public static void log(String sLogTag,String text) {
		if (sLogTag.equals(LOG_TAG_ERR)) Log.e(sLogTag, text);
	    else Log.d(sLogTag, text);
		
		if (Main.LOGENABLED) {
			String curtime = new SimpleDateFormat("HH:mm:ss").format(new Date());
			BufferedWriter buf;
			File logFile = new File("sdcard/DroidAims_log.txt");
			if (!logFile.exists()){
				try
				{
					logFile.createNewFile();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			try
			{
				buf = new BufferedWriter(new FileWriter(logFile, true));
				try {
				buf.append(curtime+": "+text);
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
	
	/**
	 * Three-letter lowercase month abbreviations per language, where index plus one is the month
	 * number; getDate checks the lists in a fixed order, so an abbreviation shared by several
	 * lists (such as "mar") resolves through the first list that has it.
	 */
	static List<String> lMonths_EN = Arrays.asList("jan","feb","mar","apr","may","jun","jul","aug","sep","oct","nov","dec");
	static List<String> lMonths_DE = Arrays.asList("jan","feb","mrz","apr","mai","jun","jul","aug","sep","okt","nov","dez");
	static List<String> lMonths_SP = Arrays.asList("ene","feb","mar","abr","may","jun","jul","ago","sep","oct","nov","dic");
	static List<String> lMonths_PT = Arrays.asList("jan","fev","mar","abr","mai","jun","jul","ago","set","out","nov","dez");
	/**
	 * Roman numerals, used only by the isDateROM and getDate path, never by isDateMMMDD or
	 * isDateDDMMM.
	 */
	static List<String> lMonths_RO = Arrays.asList("i","ii","iii","iv","v","vi","vii","viii","ix","x","xi","xii");
	static List<String> lMonths_FR = Arrays.asList("jan","fev","mar","avr","mai","jun","jul","aou","sep","oct","nov","dec");
	static List<String> lMonths_RU = Arrays.asList("янв","фев","мар","апр","май","июн","июл","авг","сен","окт","ноя","дек");
	
	/**
	 * A row counts as a date row when every cell's first line is a date, except that a blank cell
	 * equal to the last cell is skipped; any other non-date cell rejects the row at once.
	 */
	@SuppressWarnings("serial")
	static boolean isDateRow(ArrayList<String> alRow) {
		boolean bCouldBeDateRow = true;
		int iNoOfDateElements = 0;
		for (String sEntry : alRow) {
			String[] sDate;
			// Entries that already read as a date (such as Russian months, in either order and
			// case) are kept as they are, because normalizing strips every non-ASCII character
			// and would erase the Cyrillic text.
			if (!isDate(sEntry.split("\n")[0])) {
				sEntry = normalize(sEntry);
			}
			sDate = sEntry.split("\n");
			if (isDate(sDate[0])) {
				iNoOfDateElements++;
			} else if ((isEmptyString(sEntry)) && (isLastElement(sEntry, alRow))) {
				continue;
			} else {
				bCouldBeDateRow = false;
				break;
			}
		}
		
		// A row made only of blank trailing cells has no dates and is rejected.
		return bCouldBeDateRow && iNoOfDateElements > 0;
	}

	/**
	 * NFD splits accented letters into base letter plus combining mark, so "Fév" becomes "Fev"
	 * once non-ASCII is removed; characters with no ASCII base, such as Cyrillic, vanish entirely.
	 */
	static String normalize(String sEntry) {
		return Normalizer.normalize(sEntry, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").replaceAll("\\p{M}", "");
	}

	/**
	 * Cells that are blank or contain "block" or "duty" in any case are tolerated; any other
	 * non-time cell rejects the row, and at least one time is required, so a row of blanks gives
	 * false.
	 */
	static boolean isTimeOnlyRow(ArrayList<String> alRow) {
		boolean bCouldBeTimeOnlyRow = true;
		int iNoOfTimeElements = 0;
		for (String sEntry : alRow) {
			if (isTime(sEntry)) {
				iNoOfTimeElements++;
			} else if ((isEmptyString(sEntry)) || (sEntry.toLowerCase().contains("block")) || (sEntry.toLowerCase().contains("duty"))){
				continue;
			} else {
				bCouldBeTimeOnlyRow = false;
				break;
			}
		}
		
	    if ((bCouldBeTimeOnlyRow) && (iNoOfTimeElements > 0)) {
			bCouldBeTimeOnlyRow = true;
		} else {
			bCouldBeTimeOnlyRow = false;
		}
		
		return bCouldBeTimeOnlyRow;
	}
	
	/**
	 * True for "" and for whitespace-only text such as "  ".
	 */
	static boolean isEmptyString(String sValue) {		
	    return sValue.isEmpty() || (sValue.matches("\\s+"));
	}
	
	/**
	 * Compares by value, so any cell equal in text to the final cell counts as last.
	 */
	static boolean isLastElement(String sValue, ArrayList<String> alRow) {
	    return sValue.equals(alRow.get(alRow.size() - 1));
	}
	
	/**
	 * Unlike isTimeOnlyRow, this stricter test accepts only blank cells and times with an optional
	 * single leading whitespace, such as " 7:45", and returns true for an empty or all-blank row
	 * because it keeps no count.
	 */
	static boolean bIsTimeOnlyRow(ArrayList<String> alRow) {	
		boolean bIsTimeOnly = true;
		for (String sElement : alRow) {
			if ((sElement.matches("\\s*")) || (sElement.matches("\\s?\\d{1,2}:\\d{2}"))) {
				continue;					
			} else {
				bIsTimeOnly = false;
				break;
			}
		}
		
		return bIsTimeOnly;
	}

	/**
	 * True for an empty list as well as for a row whose every cell is blank.
	 */
	@SuppressWarnings("serial")
	static boolean bIsEmptyRow(ArrayList<String> alRow) {
		boolean bIsEmptyOnly = true;
		for (String s : alRow) {
			if (!s.matches("\\s*")) {
				bIsEmptyOnly = false;
				break;
			}
		}

		return bIsEmptyOnly;
	}
	
	/**
	 * A memo row has at least one whitespace-free cell, and each character of every such cell is a
	 * key of ProcessRoster.Indicators; false whenever Indicators is null or empty.
	 */
	static boolean bIsMemoRow(ArrayList<String> alRow) {
		boolean bResult = false;
		
		if ((ProcessRoster.Indicators != null) && !ProcessRoster.Indicators.isEmpty()) {
		    Set<String> MemoKeys =  ProcessRoster.Indicators.keySet();

		    String sDutyElement;
		    int j, k;
		    String sChar;

		    // check if current line is a memo line
		    boolean  memoline = true,
		             emptyline = true;


		    for (j=0; j < alRow.size(); j++) {
		      sDutyElement = alRow.get(j);
		      // Cells containing any whitespace, including blank ones, are skipped and can neither
		      // make nor break a memo row.
		      if (sDutyElement.matches("\\S+")) {
		    	  // if not empty, check if it's a memoline
		    	  emptyline = false;
		    	  if (memoline)
		    		  for (k = 0; k < sDutyElement.length(); k++) {
		    			  sChar = sDutyElement.substring(k,k+1);
		    			  if (!MemoKeys.contains(sChar)) {
		    				  memoline = false;
		    				  break;
		    			  }
		    		  }
		      }
		    }
		    
		    if (memoline && !emptyline) {
		    	bResult = true;
		    }
		}
	    
		return bResult;
	}
	
	/**
	 * True as soon as one cell is a parenthesised word such as "(A)" or passes isAirport.
	 */
	static boolean bHasAirportOrAppendixRow(ArrayList<String> alRow) {
		boolean bHasAirportOrAppendix = false;
		
		for (String sElement : alRow) {
			if (sElement.matches("^[(]\\w+[)]$") || isAirport(sElement)) {
				bHasAirportOrAppendix = true;
				break;
			}
		}
		
		return bHasAirportOrAppendix;
	}
	
	/**
	 * Strips an optional duty prefix, then a two- or three-capital carrier prefix, then letter
	 * suffixes, and accepts what is left only if it is one to four digits. Example: "LH1234A"
	 * fails the three-capital test because '1' is not a capital, the two-capital rule leaves
	 * "1234A", splitting on capitals gives ["1234"], and that is valid.
	 */
	static boolean isFlght(String sValue) {
		boolean bValid = true;

	    // One of T, L or P followed by three capitals is accepted without the digit checks.
	    boolean bXfer = sValue.matches("^[TLP]{1}[A-Z]{3}$");

	    if (!bXfer) {
			// remove duty prefix from flight no, like "f LHABC": remove first 2 char
			if (sValue.matches("[a-zC]\\s[A-Z]{2,3}\\w{2,5}") || sValue.matches("[a-z][A-Z0-9]{1,5}")) {
				sValue = sValue.substring(2, sValue.length());
			}
			// remove prefixes like HAT, SXA, HGZ etc. from flight number
			if (sValue.matches("[A-Z]{3}\\w{2,5}")) {
				sValue = sValue.substring(3, sValue.length());
			} else  if (sValue.matches("[A-Z]{2}\\w{2,5}")) {
				sValue = sValue.substring(2, sValue.length());
			}
			// Splitting on capitals drops the letters; when there are two or fewer pieces they are
			// glued back together, and more pieces leave the value as it was, which then fails the
			// digit test.
			String[] fields = sValue.split("[A-Z]"); // remove suffixes
			if (fields.length <= 2){
			    sValue = "";
			    for (String field :  fields) {
				    sValue += field;
			    }
			}
			if (!sValue.matches("\\d{1,4}")) {
				bValid = false;
			}
	    }
	    
		return bValid;
	}
	
	static boolean isAirport(String sValue) {
	    return sValue.matches("^[*#@X1O]{0,2}[A-Z]{3}$") || sValue.matches("[A-Z]\\d[A-Z]");
	}
	
	static boolean isIndicator(String sValue) {
		return ((ProcessRoster.Indicators != null) && ProcessRoster.Indicators.containsKey(sValue));
	}
	
	static boolean isCode(String sValue) {
		return ((ProcessRoster.Codes != null) && ProcessRoster.Codes.containsKey(sValue));
	}
	
	/**
	 * Matches "7:30", " 7:30" and "17:30".
	 */
	static boolean isTime(String sValue) {
		    return (sValue.matches("[0123456789\\s]?\\d:[012345]?\\d"));
	}
	
	static boolean isSummaryTime(String sValue) {
	    return (sValue.matches("[1234256789\\s]?\\d:[012345]?\\d"));
	}
	
	/**
	 * Parsing "HH:mm" gives the milliseconds since the epoch day start in timeformat, which are
	 * added to the day value; with timeformat set to UTC, "01:30" adds 5,400,000. On a parse
	 * failure the result is null.
	 */
	static Long convertTimeString(String sValue, Long lDate) {
		Long lDutyTime = null;
		SimpleDateFormat timeFormater = new SimpleDateFormat("HH:mm");
		timeFormater.setTimeZone(timeformat);
		try { 
			lDutyTime = lDate + timeFormater.parse(sValue).getTime();
		} 
		catch (ParseException e) { 
			log(LOG_TAG, "Error parsting time string: "+ sValue);
			e.printStackTrace(); 
		}
		
		return lDutyTime;
	}
	
	/**
	 * Formats an epoch value as day/month/two-digit-year plus time in timeformat, or returns "" if
	 * formatting throws.
	 */
	static String getTimeString(Long lTime) {
		SimpleDateFormat timeFormater = new SimpleDateFormat("dd/MM/yy HH:mm");
		timeFormater.setTimeZone(timeformat);
		
		String sTime = "";
		try {
			sTime = timeFormater.format(lTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sTime;
	}
	
	static int noTimes(ArrayList<String> alElement) {
		int iCount = 0;
		for (String sElement : alElement) {
			if (isTime(sElement)) {
				iCount++;
			}
		}
		return iCount;
	}
	
	static ArrayList<String> getTimes(ArrayList<String> alElement) {
		ArrayList<String> alTimes = new ArrayList<String>();
		for (String sElement : alElement) {
			if (isTime(sElement)) {
				alTimes.add(sElement);
			}
		}
		return alTimes;
	}
	
	/**
	 * Formatting to a date only and parsing it back in UTC drops the time of day, giving the UTC
	 * midnight of the same day.
	 */
	static Long getDay(Long lTime) {
		SimpleDateFormat dateFormater = new SimpleDateFormat("dd/MM/yyyy");
		TimeZone TimeZoneUTC = TimeZone.getTimeZone("UTC");
		dateFormater.setTimeZone(TimeZoneUTC);
		String sDate = dateFormater.format(lTime);

		Long lDate = null;
		try {
			lDate = dateFormater.parse(sDate).getTime();
		} catch (ParseException e) { 
			e.printStackTrace(); 
		}
		return lDate;
	}
	
	/**
	 * Reads a day and month from forms such as "mar05", "05mar" or Roman "iii05", and returns
	 * midnight in timeformat for ProcessRoster.iYear. Example: "Mar05" is lowercased, matched as
	 * month-day, "mar" is found at index 2 of the English list, giving month 3 and day 5.
	 */
	static Long getDate(String sDate) throws ProcessRoster.ProcessException {
		String s = sDate.toLowerCase();
		int iMonth = 0, iDay = 0,
			iYear = ProcessRoster.iYear;
		String	sMonth = null,
				sDay = null;
		
		try {
			if (isDateMMMDD(s)) {
				sMonth = s.substring(0, 3);
				sDay = s.substring(3, 5);
			} else if (isDateDDMMM(s)) {
				sMonth = s.substring(2, 5);
				sDay = s.substring(0, 2);
			}
			if ( (sDay != null) && (sMonth != null)) {
				if (lMonths_EN.contains(sMonth)) {
					iMonth = lMonths_EN.indexOf(sMonth) + 1;
				} else if (lMonths_DE.contains(sMonth)) { // German month
					iMonth =  lMonths_DE.indexOf(sMonth) + 1;
				} else if (lMonths_SP.contains(sMonth)) { // Spanish month
					iMonth =  lMonths_SP.indexOf(sMonth) + 1;
				} else if (lMonths_PT.contains(sMonth)) { // Portuguese month
					iMonth =  lMonths_PT.indexOf(sMonth) + 1;
				} else if (lMonths_RU.contains(sMonth)) { // Russian month
					iMonth =  lMonths_RU.indexOf(sMonth) + 1;
				} else if (lMonths_FR.contains(sMonth)) { // French month
					iMonth =  lMonths_FR.indexOf(sMonth) + 1;
				}
				iDay = Integer.parseInt(sDay);
			} else if (isDateROM(s)) {
				// Greedy letters followed by the day digits, so "xii31" gives month "xii" (12) and
				// day 31.
				Pattern pattern = Pattern.compile("([a-z]{1,4})([0123][0-9])");
			    Matcher matcher = pattern.matcher(s);
			    if (matcher.find() && (matcher.groupCount() == 2)) {
			      sMonth = matcher.group(1);
			      iMonth =  lMonths_RO.indexOf(sMonth) + 1;
			      iDay = Integer.parseInt(matcher.group(2));
			    }
			}
			// Only rejects input where neither day nor month was found; a day with an unknown
			// month keeps month 0.
			if ((iDay <= 0) && (iMonth <= 0)) {
				logerr("error parsing date: "+s);
			}			
			// A first of January after some column dates have been collected marks a year change,
			// which stays set on the shared ProcessRoster flag.
			if ( (iDay == 1) && (iMonth == 1) && (ProcessRoster.alColumnDates.size() > 0)) ProcessRoster.bYearBreak = true;
			// After the break, months before June belong to the next year: a later "jan05" gets
			// iYear + 1, while "dec31" keeps the base year.
			if (ProcessRoster.bYearBreak && iMonth < 6) {
				iYear++;
			}
			String dateStr = String.format("%02d/%02d/%04d", iDay, iMonth, iYear);
			SimpleDateFormat dateFormater = new SimpleDateFormat("dd/MM/yyyy");
			dateFormater.setTimeZone(timeformat);
			return dateFormater.parse(dateStr).getTime();
		} 
		catch (Exception e) {
			e.printStackTrace();
			logerr("getDate - error parsing: "+s);
			return null;
		} 
	}
	
	/**
	 * Date when the text reads as month-day, day-month or Roman month with day.
	 */
	static boolean isDate(String sDate) {
		return (isDateMMMDD(sDate) || 
			    isDateDDMMM(sDate) || 
			    isDateROM(sDate));
	}
	
	/**
	 * Checks only the first three characters against the month lists, so trailing text does not
	 * affect the result.
	 */
	static boolean isDateMMMDD(String sDate) {
		String s = sDate.toLowerCase();
		return ((s.length() >= 3) && (
				(lMonths_EN.contains(s.substring(0, 3))) ||
                (lMonths_DE.contains(s.substring(0, 3))) ||
                (lMonths_SP.contains(s.substring(0, 3))) ||
                (lMonths_PT.contains(s.substring(0, 3))) ||
                (lMonths_RU.contains(s.substring(0, 3))) ||
                (lMonths_FR.contains(s.substring(0, 3)))));
	}
		
	/**
	 * Checks characters three to five, which suits a two-digit day in front, as in "05mar".
	 */
	static boolean isDateDDMMM(String sDate) {
		String s = sDate.toLowerCase();
		return ((s.length() >= 5) && (
				(lMonths_EN.contains(s.substring(2, 5))) ||
                (lMonths_DE.contains(s.substring(2, 5))) ||
                (lMonths_SP.contains(s.substring(2, 5))) ||
                (lMonths_PT.contains(s.substring(2, 5))) ||
                (lMonths_RU.contains(s.substring(2, 5))) ||
                (lMonths_FR.contains(s.substring(2, 5)))));
	}
	
	static boolean isDateROM(String sDate) {
		return (sDate.toLowerCase().matches("[ivx]{1,4}[0123][0-9]"));		
	}

	/**
	 * True for the fixed ground codes, or when a DeadHeading entry falls on lCurDate and the value
	 * equals its code, or contains both its code and its flight number.
	 */
	@SuppressWarnings("serial")
	static boolean isDeadHead(String sValue, Long lCurDate) throws ProcessRoster.ProcessException {
		
		List<String> slExceptions = new ArrayList<String>(Arrays.asList("CAR", "TAXI", "OWNA", "OWNP", "ICEX"));
		boolean bExcept = slExceptions.contains(sValue);
		boolean bDeadHeading = false;
		
		if ((ProcessRoster.DeadHeading != null) && !ProcessRoster.DeadHeading.isEmpty()) {
			
			for (TreeMap<String, String> dhEntry : ProcessRoster.DeadHeading) {
				String sCode = "no dead-head code found";
				if (dhEntry.containsKey("code")) {
					sCode = dhEntry.get("code");
				}
				String sFlt = "no dead-head flight found";
				if (dhEntry.containsKey("flt")) {
					sFlt = dhEntry.get("flt");
				}

				boolean bCurDay = false;
				if (dhEntry.containsKey("date")) {
					if (lCurDate != null) {
						String sDate = dhEntry.get("date");
						Long lDate = getDate(sDate);
						// Both values are midnight from getDate, so a difference under one second
						// means the same day.
						if (Math.abs(lDate - lCurDate) < 1000) {
							bCurDay=true;
						}
					}
				}
					
				if (bCurDay && ( (sValue.equals(sCode)) || ((sValue.contains(sCode) && (sValue.contains(sFlt)))) )) {
					bDeadHeading = true;
				}
			
			}
		}
		
		return (bExcept || bDeadHeading);
	}
	
}

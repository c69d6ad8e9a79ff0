package com.raldatix.DroidAIMSlib;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreProcess_classic {

	// Constants /////////////////////////////////////////////////
	static String LOG_TAG = "PreProClassic";

	// Variable Objects //////////////////////////////////////////////////
	Context ctx;
	ProcessTools myTools;


	SharedPreferences savedData; // the Settings storage
	SharedPreferences.Editor sp_editor;

	// Arrays ///////////////////////////
	SortedMap<Integer, ArrayList<Integer>> linesleftvalue = null;
	SortedMap<Integer, ArrayList<String>> cleanedroster = null;

	// Variables //////////////////////
	String sPhase = "init..";
	int iProgress, iProgressMax = 100;

	/** Constructor */
	public PreProcess_classic(Context c) {
		this.ctx = c;
		this.myTools = ProcessRoster.myTools;
		log("context created: " + c.toString());
		savedData = ctx.getSharedPreferences(
				Main.PREFS_FILE, Context.MODE_PRIVATE);
        sp_editor = savedData.edit();
	}

	// Methods ////////////////////////////////////////////////////

	void go(String shtml) throws ProcessRoster.ProcessException {

		/*
		 *  Tasks:
		 *  - Check for correct time format
		 *  - Parsing roster with roster layout (coordinates and content)
		 *  - Create a roster string array and parse it
		 *  - Populate several arrays with Key:value pairs
		 *   (codes, indicators, memopad, DH flights)
		 *  - Finally create the rostertable object with date/weekday row
		 *   and duty rows
		 */

		setPhase("starting..");

		// Parsing only goes on when the export states UTC times, in either its escaped or plain
		// form, or when this is not a release build. Otherwise logerr throws and the database
		// update is skipped.
		if (shtml.contains("All&nbsp;times&nbsp;in&nbsp;UTC")
				|| shtml.contains("All times in UTC") || !Main.RELEASE) {	// todo: remove "|| !Main.RELEASE" when release version
		} else {
			logerr("Info: Roster time format is not UTC so Database update skipped.");
			return ;
		}
		log("Roster time format is UTC.");
		myTools.timeformat = TimeZone.getTimeZone("UTC");


		/*
		 * parsing roster roster
		 * 
		 * Windows Schedule Export:
		 * <div style="top:xxpx; left:ypx; width:zpx; Class="SN">content</div>
		 */
		linesleftvalue = new TreeMap<Integer, ArrayList<Integer>>();
		cleanedroster = new TreeMap<Integer, ArrayList<String>>();
		Pattern patt;

		setPhase("parsing html code..");

		// Groups are top, left, width, class and content, so group 5 holds the cell text. When
		// nothing matches this strict layout, the looser pattern below is used, which has only
		// top, left and content.
		patt = Pattern.compile("<(?:div style|DIV STYLE)=\"top:\\s*(\\d+)px; left:\\s*(\\d+)px; width:\\s*(\\d+)px;?\\s?\" [Cc]lass=\"(S\\d+)\">(.*?)</(?:div|DIV)>");
		int groupTop = 1;
		int groupLeft = 2;
		int groupEntry = 5;
		Matcher matcher = patt.matcher(shtml);
		if (!matcher.find()) {
			patt = Pattern.compile("<(?:div style|DIV STYLE)=\".*?top:\\s*(\\d+)px;\\s?left:\\s*(\\d+)px;.*?\">\\s*(.*?)\\s*</(?:div|DIV)>");
			groupTop = 1;
			groupLeft = 2;
			groupEntry = 3;
		}
		// The matcher is built again because the find() above already used up the first match.
		// Without this, the first div would be lost from the loop.
		matcher = patt.matcher(shtml);
		while (matcher.find()) {
			int iTop = 0, iLeft = 0;
			try {
				iTop = Integer.parseInt(matcher.group(groupTop));
				iLeft = Integer.parseInt(matcher.group(groupLeft));
			} catch (NumberFormatException nfe) {
				logerr("parsing integer iTop or iLeft failed. " + nfe); // this shouldn't occur as the pattern already only matches digits.
			}
			String sEntry = matcher.group(groupEntry);
			sEntry = sEntry.replace("&nbsp;", " ");

			// The two maps are parallel. For each top value, index i in linesleftvalue gives the
			// left position of the text at index i in cleanedroster. Every insert must go into
			// both lists at the same index.
			if (!linesleftvalue.containsKey(iTop)) {
				ArrayList<Integer> leftvalues = new ArrayList<Integer>();
				leftvalues.add(iLeft);
				linesleftvalue.put(iTop, leftvalues);

				ArrayList<String> stringvalues = new ArrayList<String>();
				stringvalues.add(sEntry);
				cleanedroster.put(iTop, stringvalues);
			} else {

				if (iTop == 15) {
					log("sEntry: " + sEntry);
				}

				int newpos;
				ArrayList<Integer> leftvalues = new ArrayList<Integer>();
				leftvalues = linesleftvalue.get(iTop);
				int noleftvalues = leftvalues.size();
				// Finds the first left position strictly greater than the new one, so each row
				// stays sorted left to right. Equal positions keep their arrival order. Example:
				// lefts [10, 50] with a new 30 gives pos 1, and the row becomes [10, 30, 50].
				for (newpos = 0; newpos < noleftvalues; newpos++) {
					int curleft = leftvalues.get(newpos);
					if (curleft > iLeft) {
						break;
					}
				}

				leftvalues.add(newpos, iLeft);
				linesleftvalue.put(iTop, leftvalues);

				// refill the stringvalues too
				ArrayList<String> stringvalues = new ArrayList<String>();
				stringvalues = cleanedroster.get(iTop);
				// The same newpos is used here so the text stays aligned with its left position.
				stringvalues.add(newpos, sEntry);
				cleanedroster.put(iTop, stringvalues);

			}
		}
		log("~~~ MATCHER FINISHED ~~~");

		// logerr always throws, so an empty parse stops go() at this point.
		if (cleanedroster.size() <= 0) {
			logerr("cleanedroster is empty");
		}

		/*
		 * find the year
		 */
		setPhase("exctracting year..");
		try {
			// The year is searched across the string form of the whole map, so the header may sit
			// in any cell of any row.
			String strYear = cleanedroster.toString();
			patt = Pattern
					.compile("PERSONAL CREW SCHEDULE FROM \\d{2}[/\\-\\.]\\d{2}[/\\-\\.](\\d{4})");
			matcher = patt.matcher(strYear);
			if (matcher.find()) {
				ProcessRoster.iYear = Integer.parseInt(matcher.group(1));
			}
		} catch (Exception e) {
			logerr("Error extracting iYear: " + e.toString());
		} finally {
			// This runs even after the catch. A year that is missing or below 2000 makes logerr
			// throw, which ends go().
			if (ProcessRoster.iYear == null || ProcessRoster.iYear < 2000) {
				logerr("error extracting year");
			}
		}

		/*
		 * Codes extract codes and explanation
		 */
		setPhase("extracting info boxes..");
		String[] saCodeLabel = new String[1];
		saCodeLabel[0] = "CODE|DESCRIPTION";
		try {
			ProcessRoster.Codes = getInfoBox("CODE EXPLANATIONS", saCodeLabel);
		} catch (Exception e) {
			ProcessRoster.Codes = null;
			logerr("error extracting code explanations box: " + e.toString());
		}
		if (ProcessRoster.Codes != null) {
			log("--- CODES (" + ProcessRoster.Codes.size() + ") ---");
			for (String key : ProcessRoster.Codes.keySet()) {
				log("Key: " + key + " Value: " + ProcessRoster.Codes.get(key));
			}
			log("--- ----- ---\r\n");
		} else {
			log("Codes == null!");
		}

		/*
		 * extract (*)DEAD-HEADING flights from memo pad
		 */
		String[] saDeadHeadLabel = new String[4];
		saDeadHeadLabel[0] = "CODE|DESCRIPTION";
		saDeadHeadLabel[1] = "Date";
		saDeadHeadLabel[2] = "Dep";
		saDeadHeadLabel[3] = "Flt";
		try {
			ProcessRoster.DeadHeading = getDeadHead("(*)DEAD-HEADING",
					saDeadHeadLabel);
		} catch (Exception e) {
			ProcessRoster.DeadHeading = null;
			logerr("error extracting dead-heading box: " + e.toString());
		}

		if (ProcessRoster.DeadHeading != null) {
			log("--- DEAD-HEADING (" + ProcessRoster.DeadHeading.size()
					+ ") ---");
			for (int i = 0; i < ProcessRoster.DeadHeading.size(); i++) {
				String strDeadHeadLine = "";
				for (String key : ProcessRoster.DeadHeading.get(i).keySet()) {
					strDeadHeadLine = strDeadHeadLine
							+ " "
							+ key
							+ ": "
							+ ProcessRoster.DeadHeading.get(i).get(key)
							+ " |";
				}
				log("DeadHead " + i + ":" + strDeadHeadLine);
			}
			log("--- ----- ---\r\n");
		} else {
			log("DeadHeading == null!");
		}

		/*
		 * extract indicator box
		 */
		String[] saIndicators = new String[1];
		saIndicators[0] = "CODE|DESCRIPTION";
		try {
			ProcessRoster.Indicators = getInfoBox("INDICATORS", saIndicators);
		} catch (Exception e) {
			ProcessRoster.Indicators = null;
			logerr("error extracting indicators box: " + e.toString());
		}
		if (ProcessRoster.Indicators != null) {
			log("--- INDICATORS (" + ProcessRoster.Indicators.size() + ") ---");
			for (String key : ProcessRoster.Indicators.keySet()) {
				log("Key: " + key + " Value: "
						+ ProcessRoster.Indicators.get(key));
			}
			log("--- ----- ---\r\n");
		} else {
			log("Indicators == null!");
		}

		/*
		 * extract memos
		 */
		String[] saMemosLabel = new String[2];
		saMemosLabel[0] = "DATE";
		saMemosLabel[1] = "MEMO";
		try {
			ProcessRoster.Memos = getInfoBox("MEMOS", saMemosLabel);
		} catch (Exception e) {
			ProcessRoster.Memos = null;
			logerr("error extracting memobox: " + e.toString());
		}
		if (ProcessRoster.Memos != null) {
			log("--- MEMOS (" + ProcessRoster.Memos.size() + ")---");
			for (String key : ProcessRoster.Memos.keySet()) {
				log("Key: " + key + " Value: " + ProcessRoster.Memos.get(key));
			}
			log("--- ----- ---\r\n");
		} else {
			log("Memos == null!");
		}

		setPhase("puzzle roster table..");

		/*
		 * puzzle roster table has ----- Date entries 
		  * ----- Day of the week entries 
		  * ----- Duty lines from roster
		 */
		ProcessRoster.rostertableT = new ArrayList<ArrayList<String>>();
		int iNoOfColumns = -1;
		boolean bdateline, bweekdayline;
		boolean datelinefound = false, weekdaylinefound = false, blockfound = false, bexit = false;
		for (Integer key : cleanedroster.keySet()) {
			ArrayList<String> stringvalues = new ArrayList<String>();
			stringvalues = cleanedroster.get(key);
			bdateline = true;
			bweekdayline = true;

			// find date line
			for (String sEntry : stringvalues) {
				// NFD splits accented letters into a base letter plus combining marks. Removing
				// every non-ASCII character then keeps only the base letter, so accented weekday
				// names can still match the ASCII patterns below.
				String sNormalized = Normalizer.normalize(sEntry, Normalizer.Form.NFD);
				// strip non-ASCII characters and combining marks
				sNormalized = sNormalized.replaceAll("[^\\p{ASCII}]", "");
				sNormalized = sNormalized.replaceAll("\\p{M}", "");
				
				
				sEntry = sNormalized;
				
				if (!ProcessTools.isDate(sEntry)) {
					// validate date line
					bdateline = false;
				}
				// validate week day line
				if (!datelinefound
						|| !(sEntry.toLowerCase().matches("[a-z]{2,3}\\.*")
								|| sEntry.toLowerCase().matches("\\D{2}") || sEntry.toLowerCase().matches("s\\Sb"))) { // special case "s\Sb" e.g. "s0b" for the "sb" of "sa-sb"
					bweekdayline = false;
				}
			}

			// save datelines
			if (bexit) {
				break;
			}
			// Only the first all-date row is taken as the date row. Its cell count sets the number
			// of columns for the duty rows.
			if (bdateline && ProcessRoster.rostertableT.size() == 0) {
				datelinefound = true;
				ProcessRoster.rostertableT.add(stringvalues);
				iNoOfColumns = stringvalues.size();
			} else if (bweekdayline && datelinefound) {
				weekdaylinefound = true;
			} else if (stringvalues.size() > 5 && datelinefound
					&& !bweekdayline && !bdateline) {
				// A row with more than 5 cells that names Duty, Block or Credit marks the end of
				// the date and duty table, so the scan stops there.
				if (!blockfound
						&& (stringvalues.indexOf("Duty") >= 0
								|| stringvalues.indexOf("Block") >= 0 || stringvalues
								.indexOf("Credit") >= 0)) {
					int i = ProcessRoster.rostertableT.size() + 1; // right now
																	// we just
																	// want to
																	// know
																	// where
																	// this is
																	// located.
					break; // succesfully found  where info starts (after the end of the date/weekday table.
				} else {
					if (iNoOfColumns > 0) { // we have found at least one data line before.
						// delete junk in dutylines
						while (stringvalues.size() > iNoOfColumns) {
							stringvalues.remove(iNoOfColumns);
						}
					}
					ProcessRoster.rostertableT.add(stringvalues); // add duty line
				}
			}
		}
		// if all found, no errors => return
		if (!datelinefound) {
			logerr("no dateline found!");
			return;
		} else if (!weekdaylinefound) {
			logerr("no week day line found!");
			return;
		} else if (ProcessRoster.rostertableT.size() <= 1) {
			logerr("Roster format error: found only one duty day.\r\n\r\nSometimes this is a malfunction of AIMS e-rew. Please try setting a different roster length under 'Roster Options' and try to 'update' again.");
			return;
		}

		if (!datelinefound) {
			logerr("Failed to find the dateline.\r\n\r\nIf the problem persits, please use the 'Roster Export' function and email a copy of your .htm schedule to feedback@app.example to help improving the analysis algorithm.");
		}

		return;
	}

	/**
	 * finds boxes that have a header line and the description below.
	 * Key:Value are found and populated into a SortedMap
	 * sLabel: if sLabel = {"CODE|DESCRIPTION"} then we are looking for entries like "SN|SUNDAY" and it will be added with Key:Value "SN","SUNDAY".
	 *         if sLabel = {"DATE", "MEMO"} will return Key (Date, "2/1/2013") and Value (Memo, "Invitation for ...")
	 * iLeftTolerance: lines and block elements might not be perfectly aligned. iLeftTolerance defines allowed tolerance
	 * iLineTolerance: in some cases the content might have two or more lines with desription text => allow empty lines in between these entries
	 * 
	 * @param sHeadLine  text for searching the headline 
	 * @param saLabel  strings for searching labels e.g. {"CODE|DESCRIPTION"} 
	 * @return SortedMap<String, String> with Key:Value pairs
	 */
	private SortedMap<String, String> getInfoBox(String sHeadLine, String[] saLabel) {

		// The parser moves through three states in top order: find the headline, then the label
		// line aligned with it, then collect value lines. A value line is used only while its top
		// is within iLineTolerance of the last accepted line.
		SortedMap<String, String> smTreasure = new TreeMap<String, String>();

		int iLineTolerance = 20, iLeftTolerance = 10;
		// -100 keeps the line-tolerance test from matching anything before the headline sets
		// iLine.
		int iLine = -100, iLeft = 0;
		boolean bFound, bDate = false;
		boolean bHeadLine = false, bLabel = false;
		if (saLabel == null) {
			bLabel = true;
		}
		String sLine, sKey = null, sVal;

		// find title
		for (Integer iTop : cleanedroster.keySet()) {
			ArrayList<String> stringvalues = new ArrayList<String>();
			stringvalues = cleanedroster.get(iTop);

			if (bHeadLine && bLabel) {
				if (iTop > iLine + iLineTolerance) {
					break; // finished with this box
				}

				// this is for creating a
				// TreeMap<Key:String,Value:String>
				ArrayList<Integer> leftvalues = linesleftvalue.get(iTop);
				for (int left : leftvalues) {
					// Both bounds are strict. With iLeft 100 and a tolerance of 10, lefts 91 to
					// 109 are accepted.
					if (left > iLeft - iLeftTolerance
							&& left < iLeft + iLeftTolerance) {
						// indexOf returns the first cell with this left value. When two cells
						// share a left position, both lookups give the first cell's text.
						sLine = stringvalues.get(leftvalues.indexOf(left));
						while (sLine.matches("^\\s.*")) {
							sLine = sLine.substring(1);
						} // remove leading blanks
						while (sLine.matches(".*\\s$")) {
							sLine = sLine.substring(0, sLine.length() - 1);
						} // remove trailing blanks

						/*
						 * To find Key and Value there are several cases
						 * (examples):
						 * 1. sLine = 28/01/2013 New flights added to your roster!
						 * 2. sLine = SN|SUNDAY
						 * 3. sLine = P30 30%
						 * 4. sLine = SOMETHING
						 * 5. sLine = 71 asdfsdffdf
						 */
						if (sLine.matches("^\\d{2}/\\d{2}/\\d{4}.*")) {
							// case 1: starts with a date
							if (Arrays.asList(saLabel).contains("DATE")) { // DATE is required as key
								// Once a date line is seen in a box labelled DATE, bDate stays
								// true. From then on, the "|" and uppercase-key cases are skipped
								// for the rest of that box.
								bDate = true;
							}
							// A leading dd/mm/yyyy date is exactly 10 characters. The value starts
							// at 11, which skips the one separator character after the date.
							sKey = sLine.substring(0, 10);
							if (sLine.length() > 10) {
								sVal = sLine.substring(11, sLine.length());
							} else {
								sVal = "";
							}
						} else if (!bDate && sLine.contains("|")) { // case 2: delimiter | --> value / description
							int idelim = sLine.indexOf("|");
							sKey = sLine.substring(0, idelim);
							sVal = sLine.substring(idelim + 1, sLine.length());
						} else if (!bDate && sLine.matches("^[A-Z]{1,5}\\s+.+")) { // case 3 and 4 (uppercase): key = up to 5 letters, value the rest
							// The key is the leading uppercase word; the value starts at the
							// blanks after it and is trimmed below.
							sKey = sLine.split("\\s+", 2)[0];
							sVal = sLine.substring(sKey.length(), sLine.length());
						} else if (!smTreasure.isEmpty()
								&& !sKey.equals(String.format("%02d",
										smTreasure.size() + 0))) { // case 5: continuation of the previous entry
							sVal = sLine;
						} else { // last possibilty. add consecutive
									// number as Key
							sKey = String.format("%02d", smTreasure.size() + 1);
							sVal = sLine;
						}
						while (sKey.matches("^\\s.*")) {
							sKey = sKey.substring(1);
						} // remove leading blanks from key
						while (sKey.matches(".*\\s$")) {
							sKey = sKey.substring(0, sKey.length() - 1);
						} // remove trailing blanks from key
						while (sVal.matches("^\\s.*")) {
							sVal = sVal.substring(1);
						} // remove leading blanks from value
						while (sVal.matches(".*\\s$")) {
							sVal = sVal.substring(0, sVal.length() - 1);
						} // remove trailing blanks from value

						// A repeated key does not overwrite. The new text is appended after ", ".
						if (smTreasure.containsKey(sKey)) { // exception for existing Key entries
							sVal = smTreasure.get(sKey) + ", " + sVal; // add new text to existing Value
						}

						smTreasure.put(sKey, sVal);
						iLine = iTop;
					}
				}
			} else if (!bHeadLine) {

				// 1. Find the header line
				for (int i = 0; i < stringvalues.size(); i++) {
					if (stringvalues.get(i).contains(sHeadLine)) {
						bHeadLine = true;
						iLine = iTop;
						iLeft = linesleftvalue.get(iTop).get(i);
						break;
					}
				}
			} else {

				// Find Label line. With iLeft we make sure that the Label
				// line and the following value lines are all aligned to the same
				// left position value
				for (int i = 0; i < stringvalues.size(); i++) {
					bFound = true;
					int iNewLeft = linesleftvalue.get(iTop).get(i);
					if (Math.abs(iLeft - iNewLeft) < iLeftTolerance) {
						// search for sLabel array
						for (int j = 0; j < saLabel.length; j++) {
							if (stringvalues.get(i).contains(saLabel[j])) {
								continue;
							} else {
								bFound = false;
								break;
							}
						}
						if (bFound == true) {
							sLine = stringvalues.get(i);
							bLabel = true;
							iLine = iTop;
							iLeft = linesleftvalue.get(iTop).get(i);
							break;
						}
					}
				}

			}
		}

		return smTreasure;

	}

	/**
	 * (*)DEAD-HEADING lines are found and populated into an arraylist containing sorted key:value pairs
	 * saLabel: if sLabel = {"DATE","DEP","FLT"} then we will create an ArrayListof a TreeMap with key:value.
	 * 
	 * example input:  sHeadLine = "(*)DEAD-HEADING", sLabel = {"DATE","DEP","FLT"}
	 * example output: ArrayList( Key:Date Value:16/01/13; Key:Dep Value:ATH; Key:Flt Value:AA 813)
	 *                 ArrayList( Key:Date Value:11/02/13; Key:Dep Value:BCN; Key:Flt Value:AA 687)
	 *                 ...
	 * 
	 * iLeftTolerance: lines and block elements might not be perfectly aligned. iLeftTolerance defines allowed tolerance
	 * iLineTolerance: in some cases the content might have two or more lines with desription text => allow empty lines in between these entries
	 * 
	 * @param sHeadLine  text for searching the headline 
	 * @param saLabel  strings for searching labels e.g. {"CODE|DESCRIPTION"} 
	 * @return ArrayList of TreeMap<String, String> with column label:value pairs, one per dead-heading line
	 */
	private ArrayList<TreeMap<String, String>> getDeadHead(String sHeadLine,
			String[] saLabel) {

		ArrayList<TreeMap<String, String>> smTreasure = new ArrayList<TreeMap<String, String>>();
		// This maps each column label to its {start, end} character range in the label line. The
		// same ranges are used to cut every dead-heading row.
		TreeMap<String, int[]> tmLabelPos = new TreeMap<String, int[]>(); // stores the positions of column labels

		int iLineTolerance = 20, iLeftTolerance = 10; // = Math.abs( iLeft -
														// iNewLeft)
		int iLine = -100, iLeft = 0;
		boolean bFound;
		boolean bHeadLine = false, bLabel = false;

		if (saLabel == null) {
			bLabel = true;
		}

		// find title
		for (Integer iTop : cleanedroster.keySet()) {
			ArrayList<String> stringvalues = new ArrayList<String>();
			stringvalues = cleanedroster.get(iTop);

			if (bHeadLine && bLabel) {
				if (iTop > iLine + iLineTolerance) {
					break; // finished with this box
				}

				// this is for creating a TreeMap<Key:String,Value:String>
				ArrayList<Integer> leftvalues = linesleftvalue.get(iTop);
				for (int left : leftvalues) {
					if (Math.abs(left - iLeft) < iLeftTolerance) { // a new
																	// dead-head
																	// line

						// Column_Label:Value date,from,to,flt
						String sLine = stringvalues.get(leftvalues.indexOf(left));
						TreeMap<String, String> tmDeadHeadLine = new TreeMap<String, String>();
						int istart, iend;
						String sVal;
						// TreeMap walks the labels alphabetically, not in column order. A failed
						// date check clears and abandons the whole row, including columns that
						// were already read.
						for (String key : tmLabelPos.keySet()) {
							int[] iLabelPos = tmLabelPos.get(key);
							istart = iLabelPos[0];
							iend = iLabelPos[1];
							// The locator column, and any range that runs past the row, is
							// extended to the end of the line.
							if (iend > sLine.length()
									|| key.toLowerCase().contains("locator")) {
								iend = sLine.length(); // locator column I
														// normally don't care.
														// It's just adding extra
														// text
							}
							// A column starting past the end of a short row gets an empty value
							// instead of a substring exception.
							if (istart > sLine.length() - 1) {
								log("getDeadHeading: out of bounds.");
								sVal = "";
							} else {
								sVal = sLine.substring(istart, iend);
							}
							while (sVal.matches("^\\s.*")) {
								sVal = sVal.substring(1);
							} // remove leading blanks from value
							while (sVal.matches(".*\\s$")) {
								sVal = sVal.substring(0, sVal.length() - 1);
							} // remove trailing blanks from value
							if (key.toLowerCase().contains("date")
									&& !ProcessTools.isDate(sVal)) {
								log("DeadHeading: is not date2: " + sVal);
								tmDeadHeadLine.clear();
								break;
							}
							// Keys are stored lowercased, so "Date" becomes "date".
							tmDeadHeadLine.put(key.toLowerCase(), sVal);
						}
						// Rows with no columns, or with an invalid date, are not added.
						if (!tmDeadHeadLine.isEmpty()) {
							smTreasure.add(tmDeadHeadLine);
						}
						iLine = iTop;
					}
				}
			} else if (!bHeadLine) {

				// 1. Find the header line
				for (int i = 0; i < stringvalues.size(); i++) {
					if (stringvalues.get(i).contains(sHeadLine)) {
						bHeadLine = true;
						iLine = iTop;
						iLeft = linesleftvalue.get(iTop).get(i);
						break;
					}
				}
			} else {

				// 2. Find DEAD-HEADING: line. With iLeft we make sure
				// that the
				// Label line and the following value lines are all aligned to
				// the same
				// left position value
				for (int i = 0; i < stringvalues.size(); i++) {
					bFound = true;
					int iNewLeft = linesleftvalue.get(iTop).get(i);
					if (iLeft + iLeftTolerance > iNewLeft
							&& iLeft - iLeftTolerance < iNewLeft) {
						// search for sLabel array
						for (int j = 0; j < saLabel.length; j++) {
							if (stringvalues.get(i).contains(saLabel[j])) {
								continue;
							} else {
								bFound = false;
								break;
							}
						}
						if (bFound == true) {
							String sLabelLine = stringvalues.get(i);

							// Find the start and end positions of each column
							// for example Dead Heading line may look like this:
							// (*)DEAD-HEADING Date Dep Flt Seat Status Locator
							// Column size can be different between column labels.
							// Date (date: 19/02), Dep (airport), Flt (flt nr),
							// Seat (23A), Status (OK, OD=Open Delta, CN=cancel,
							// CD=confirmed delta), Locator (booking reference)
							if (sHeadLine.toLowerCase().contains("dead-head")) { // only create a label positions map for the dead-heading box
								String[] saLabelLineLabels = sLabelLine
										.split("[|]+|\\s+"); // parse the label columns
																		// (delimiters
																		// are single
																		// vertical
																		// line
																		// or whitespaces
								for (int iLbl = 0; iLbl < saLabelLineLabels.length; iLbl++) {
									if (saLabelLineLabels[iLbl].length() > 0) {
										// if column label text is not empty
										int istart = sLabelLine
												.indexOf(saLabelLineLabels[iLbl]);
										int iend = sLabelLine.length();
										if (iLbl < saLabelLineLabels.length - 1) {
											iend = sLabelLine
													.indexOf(saLabelLineLabels[iLbl + 1]);
										}
										int[] iLabelPos2 = { istart, iend };
										tmLabelPos.put(
												saLabelLineLabels[iLbl],
												iLabelPos2);
									}
								}
							}
							bLabel = true;
							iLine = iTop;
							iLeft = linesleftvalue.get(iTop).get(i);
							break;
						}
					}
				}

			}
		}

		return smTreasure;

	} // end getDeadHead
	
	
	/////// set and log functions ///////////////////////////////////////////////////////////
	void setPhase(String sNewPhase) {

		sPhase = sNewPhase;
		// Each phase change advances progress by one, out of iProgressMax.
		iProgress++;
	}

	public void log(String text) {
		// use this for general output
		myTools.log(LOG_TAG, text);
	}
	
	/**
	 * This always throws. Callers never continue past a logerr call. The message includes
	 * ProcessRoster.sPhase, not this class's sPhase.
	 */
	public void logerr(String text) throws ProcessRoster.ProcessException {
		// this function also adds the LOG_TAG and phase to the error message
		// and throws it as a ProcessException.
		String sError = LOG_TAG + " (" + ProcessRoster.sPhase + ")"
				+ "\nError Message:\n" + text;
		myTools.log(ProcessTools.LOG_TAG_ERR, sError);
		throw new ProcessRoster.ProcessException(sError);
	}
	
}

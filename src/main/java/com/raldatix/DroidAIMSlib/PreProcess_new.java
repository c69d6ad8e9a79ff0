/*
 * Turns an HTML roster export into lists of cleaned cell text and stores the results in static
 * fields of ProcessRoster. go() runs the whole job in order. It splits rows and cells with regexes
 * and drops page-break rows. It then finds the date row and the end of the duty table, reads the
 * schedule year and trims the date-row cells to bare dates. Next it parses the info boxes below
 * the table with one of two extractors and copies the duty rows to ProcessRoster.rostertableT. The
 * extractors read cleanedroster, alTextClasses and iEndOfDutyTable, so they depend on go() having
 * filled these first. Every failure goes through logerr, which throws ProcessException and ends
 * the run.
 */
package com.raldatix.DroidAIMSlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds per-run parse state; a single instance may call go() repeatedly because the row lists are
 * rebuilt at the start of each run.
 */
public class PreProcess_new {
	static String LOG_TAG = "PreProNew";
	
	Context ctx;
	ProcessTools myTools;
	
	int iProgress, iProgressMax = 100;
	/**
	 * Character class matching '/', '-' or '.', placed between the day, month and year parts of
	 * the year pattern so mixed separators still match.
	 */
	String sPhase = "init..", sDateDivRegex = "[/\\-\\.]";
	
	SharedPreferences savedData;
	SharedPreferences.Editor sp_editor;
	
	/**
	 * Parallel to alTextClasses: index i in both lists refers to the same kept table row, and
	 * index j to the same classed cell within it.
	 */
	ArrayList<ArrayList<String>> cleanedroster = new ArrayList<ArrayList<String>>();
	/**
	 * Numeric part of each cell's class="sNN" attribute, one or two digits.
	 */
	ArrayList<ArrayList<Integer>> alTextClasses = new ArrayList<ArrayList<Integer>>();
	
	/**
	 * Index in cleanedroster of the first row after the date row that has fewer cells than the
	 * date row; set by go() and read by both extractors as the start of the info area.
	 */
	int iEndOfDutyTable;
	
	/**
	 * ProcessRoster.myTools is read here once, so it must be set before construction or every
	 * later tool call fails.
	 */
	public PreProcess_new (Context c) {
		this.ctx = c;
		
		myTools = ProcessRoster.myTools;
		
		log ("context created: " + c.toString());
		
		this.savedData = ctx.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
		sp_editor = savedData.edit();
	}
	
	/**
	 * Throws ProcessException through logerr as soon as any required element is missing, leaving
	 * ProcessRoster fields partly filled by steps that already ran.
	 */
	public void go (String shtml) throws ProcessRoster.ProcessException {
	
		setPhase("starting..");

		// Rosters without the UTC marker are rejected only when Main.RELEASE is set; the check
		// accepts both plain and &nbsp;-joined spellings.
		if (!shtml.contains("All times in UTC") && !shtml.contains("All&nbsp;times&nbsp;in&nbsp;UTC") && Main.RELEASE){
			this.logerr("Info: Roster time format is not UTC so database update skipped.");
		} else {
			setPhase("parsing html..");
			
			// Sets the time zone shared by all ProcessTools users to UTC, matching the marker the
			// roster was checked for above.
			ProcessTools.timeformat = TimeZone.getTimeZone("UTC");
			
			// Initialisierungen bei jedem go() !
			boolean bDashType = false;
			
			// Without DOTALL, '.' stops at line breaks, so a row is captured only when its inner
			// content contains no newline.
			Pattern patternTR = Pattern.compile("<tr[^>]*?>\\s*(.*?)\\s*</tr>");
			Matcher matcherTR = patternTR.matcher(shtml);
	
			cleanedroster = new ArrayList<ArrayList<String>>();
			alTextClasses = new ArrayList<ArrayList<Integer>>();
			
			while (matcherTR.find()) {
				String sRow = matcherTR.group(1);
	
				// Only cells carrying a class of 's' plus one or two digits are captured;
				// unclassed cells are skipped, so column indices count classed cells only.
				Pattern patternTD = Pattern.compile("<td[^>]*?class=\"s(\\d{1,2})\"[^>]*?>\\s*(.*?)\\s*</td>");
				Matcher matcherTD = patternTD.matcher(sRow);
	
				ArrayList<String> alRow = new ArrayList<String>();
				ArrayList<Integer> alClass = new ArrayList<Integer>();
				
				while(matcherTD.find()) {
					String sClass = matcherTD.group(1);
					alClass.add(Integer.parseInt(sClass));
					String sData = matcherTD.group(2);
					// Extract text from HTML
					String sCleanedData = Html.fromHtml(sData).toString().replaceAll("\u00A0", " ");
					alRow.add(sCleanedData);
					
					if (!bDashType && ( sCleanedData.contains("--------") ) &&
							(sCleanedData.contains("CODE|DESCRIPTION") || sCleanedData.contains("TOTALS") || sCleanedData.contains("MEMOS") || sCleanedData.contains("EXPIRIES") || sCleanedData.contains("O T H E R C R E W") ) ){
						bDashType = true;
					}
				}
				
				// A row of exactly two cells whose second is like "Page 3" is a page break and is
				// left out of both lists.
				boolean bSkipRow = (alRow.size()==2 && alRow.get(1).matches("[p|P]age\\s*\\d+") ? true : false);
				if (bSkipRow) log("found page break: " + alRow.toString());
				
				// Rows with no classed cells are dropped as well, so cleanedroster indices differ
				// from <tr> positions in the HTML.
				if (alRow.size()>0 && !bSkipRow){
					cleanedroster.add(alRow);
					alTextClasses.add(alClass);
				}
			}

			log("End on TR Matcher. No of found rows: " + cleanedroster.size());
			
			int iDateRow=-1, iNoOfDutyDays=-1;
			iEndOfDutyTable=-1;
			
			// The date row is the first row isDateRow accepts, and its cell count becomes the
			// duty-day count. Example: a 31-cell date row at index 4, rows 5 to 20 with 31 cells
			// and row 21 with 3 cells gives iEndOfDutyTable 21.
			for (int i=0; i<cleanedroster.size(); i++){
				ArrayList<String> alRow = cleanedroster.get(i);
				int isize = alRow.size();
				
				log("row " + i + " size: " + isize);
				// DateRow suchen
				if (iDateRow<0){
					if (myTools.isDateRow(alRow)) {
						iDateRow=i;
						// Assumption: NoOfDutyDays equals number of columns in the date row
						iNoOfDutyDays = alRow.size();
					}
				}
				// EndOfDuty Table suchen
				if (iEndOfDutyTable<0){
					// The date row itself never qualifies because its size equals iNoOfDutyDays,
					// so the end row always lies after the date row.
					if (iNoOfDutyDays>0 && alRow.size()<iNoOfDutyDays ){
						// found end of duty axis
						iEndOfDutyTable = i;
	
					}
				}
			}
			// END iRow-LOOP
			
			log("Found DateRow: " + iDateRow + " EndOfDutyTable: " + iEndOfDutyTable + " NoOfDutyDays: " + iNoOfDutyDays);
			
			// logerr throws, so past these checks iDateRow >= 0 and iEndOfDutyTable > iDateRow
			// hold for all later steps.
			if (iDateRow < 0) logerr("Unable to find date row");
			if (iEndOfDutyTable < 0) logerr("Unable to find end of duty table");
			if (iNoOfDutyDays < 1) logerr("Unable to determine number of duty day columns");
			
			setPhase("extracting year..");
			
			try {
				for (int i=0; i<cleanedroster.size(); i++){
					// The row is searched as ArrayList.toString ("[a, b]"), so the range may sit
					// anywhere in any cell of the row.
					String sRow = cleanedroster.get(i).toString();
					
					// Example: "01/03/2024 to 31/03/2024" gives group 1 "2024"; the first matching
					// row wins because of the break.
					Pattern yearPattern = Pattern.compile("\\d{2}"+sDateDivRegex+"\\d{2}"+sDateDivRegex+"(\\d{4}) to \\d{2}"+sDateDivRegex+"\\d{2}"+sDateDivRegex+"\\d{4}");
					Matcher yearMatcher = yearPattern.matcher(sRow);
					
					if (yearMatcher.find()){
						ProcessRoster.iYear = Integer.parseInt( yearMatcher.group(1) );
						break;
					}
				}
			}  catch (Exception e){
				logerr("error extracting iYear: " + e.toString());
			}finally{
				// This method does not clear iYear before the search, so the check tests whatever
				// value the field holds after the loop; a null or a year below 2000 throws.
				if (ProcessRoster.iYear==null)
					logerr("error extracting schedule year.");
				else if (ProcessRoster.iYear<2000) logerr("error extracting schedule year.");
			}
			
			setPhase("extracting date line..");

			if (iDateRow>=0 && ProcessRoster.iYear!=null){
				ArrayList<String> alDateRow = cleanedroster.get(iDateRow);
				

				// Cells are rewritten in place in the shared row list, so the date row later
				// copied into rostertableT holds bare dates.
				for (int i=0; i<alDateRow.size(); i++){
					String sDateEntry = alDateRow.get(i);
					sDateEntry = myTools.normalize( sDateEntry );
					
					// The first cell that is not a word followed by more text ends the loop; the
					// remaining cells are left unchanged.
					if (!sDateEntry.matches("\\w+\\s.+")){ // nur reguläre Datumseinträge mit Folgeinhalt
						// aktuelle DateCol-Gruppe beendet --> rausspringen (außerdem sind Folgezellen leer/irrelevant)
						log("now only empty columns follow..");
						int iDatesFound = ProcessRoster.alColumnDates.size();

						break;
					}
					
					// Extract only the date part
					String sDate = sDateEntry.split("\\s")[0];
					
					if (myTools.isDate(sDate)){
						alDateRow.set(i, sDate);
					} else {
						log("error with date row!");
					}
				}
			} else {
				logerr("error extracting date line");
			}
			
			
			
			setPhase("collecting info boxes..");
			if (bDashType) {
				extractInfos_DashType();
			} else {
				extractInfos();
			}
			
			setPhase("sorting roster table..");
			// Extract roster table
			for (int i=iDateRow; i<=iEndOfDutyTable; i++){
				ArrayList<String> alDutyRow = cleanedroster.get(i);
				ProcessRoster.rostertableT.add(alDutyRow);
			}
			
			
			log("breaks");
		}
	}

	/**
	 * Scans rows below the duty table for the first CODE/DESCRIPTION cell and the first TOTALS
	 * cell that contain a dashed rule. Cell index 3 of either heading row becomes the indicator
	 * text, but only when that heading was seen at or before index 3. Each block found replaces
	 * the matching ProcessRoster map.
	 */
	private void extractInfos_DashType() {
		
		String sCodes="", sTotals="", sIndicators="";
		int iCodeRow=-1, iTotalsRow=-1;
		
		// scan all rows below the duty table
		for (int i=iEndOfDutyTable+1; i<cleanedroster.size(); i++){
			ArrayList<String> alRow = cleanedroster.get(i);
			
			for (int j=0; j<alRow.size(); j++){
				
				String sElement = alRow.get(j);
					
				if (sCodes.isEmpty() && sElement.contains("CODE") && sElement.contains("DESCRIPTION") && sElement.contains("--------")){
					iCodeRow=i;
					sCodes = sElement;
				}
				if (sTotals.isEmpty() && sElement.contains("TOTALS") && sElement.contains("--------")){
					iTotalsRow=i;
					sTotals = sElement;
				}
				if (sIndicators.isEmpty() && (i==iCodeRow || i==iTotalsRow) && j == 3){
					sIndicators = sElement;
				}
			}
		}
		
		if (!sCodes.isEmpty()){
			// '.' accepts any single separator between CODE and DESCRIPTION, and [\s\S]* takes
			// everything after the dashes, newlines included.
			Pattern patternDump = Pattern.compile("CODE.DESCRIPTION\\s*[-]+\\s*([\\s\\S]*)");
			Matcher matcherDump = patternDump.matcher(sCodes);
			if (matcherDump.find()){
				String sEntries = matcherDump.group(1);
				
				// prepare container
				ProcessRoster.Codes = new TreeMap<String, String>();
				
				// Code is 1 to 6 non-space characters, then one space, then the rest of the line:
				// "OFF Day off" gives "OFF" and "Day off". A repeated code keeps its last
				// description.
				Pattern patternCodes = Pattern.compile("(\\S{1,6})[ ]([^\n]+)");
				Matcher matcherCodes = patternCodes.matcher(sEntries);
				while (matcherCodes.find()) {
					String code = matcherCodes.group(1).trim();
					String desc = matcherCodes.group(2).trim();
				
					if (!code.contains("CODE") && !desc.contains("DESCRIPTION")) {
						ProcessRoster.Codes.put(code, desc);
					}
				}
			} else {
				log("failed to dump headline of CODEsB");
			}
		}
		
		if (!sTotals.isEmpty()){
			Pattern patternDump = Pattern.compile("TOTALS\\s*[-]+\\s*([\\s\\S]*)");
			Matcher matcherDump = patternDump.matcher(sTotals);
			if (matcherDump.find()){
				String sEntries = matcherDump.group(1);
				
				// prepare container
				ProcessRoster.Totals = new TreeMap<String, String>();
				
				// Lazy label followed by a duration. Example: "BLOCK 85:30 DUTY 120:15" yields
				// "BLOCK" with "85:30", then "DUTY" with "120:15".
				Pattern patternTotals = Pattern.compile("(.*?)\\s*(\\d{0,3}:?\\d{1,3})");
				Matcher matcherTotals = patternTotals.matcher(sEntries);
				while (matcherTotals.find()) {
					String code = matcherTotals.group(1).trim();
					String time = matcherTotals.group(2).trim();
					ProcessRoster.Totals.put(code, time);
				}
			} else {
				log("failed to dump headline of TOTALsB");
			}
		}
		
		if (!sIndicators.isEmpty()){
			ProcessRoster.Indicators = new TreeMap<String, String>();
			
			// The first non-space character is the key and the rest of the line the description,
			// e.g. "* Standby" gives "*" and "Standby".
			Pattern patternIndicators = Pattern.compile("(\\S)([^\n]+)");
			Matcher matcherIndicators = patternIndicators.matcher(sIndicators);
			while (matcherIndicators.find()) {
				String code = matcherIndicators.group(1).trim();
				String desc = matcherIndicators.group(2).trim();
				ProcessRoster.Indicators.put(code, desc);
			}
		} else {
			log("no Indicators found!");
		}
		
	}
	
	/**
	 * For each section, the first cell holding its heading fixes a column and row, and the cell in
	 * that column of the next row is its body. When that body cell is a column-header line, the
	 * row pointer moves down one. The header is kept with a newline, and the cell one row further
	 * down is appended. Row indices start at -1, but i starts at iEndOfDutyTable+1 >= 1, so the
	 * row+1 tests never fire before a heading is found.
	 */
	private void extractInfos() {

		String sCodes="", 	sTotals="", 	sIndicators="", 	sMemos="", 		sHotels="", 	sTransfer="", 	sDeadHeading="", 	sExpiries="", 	sCrews="";
		int iCodeCol=-1,	iTotalsCol=-1, 	iIndicatorsCol=-1, 	iMemosCol=-1,	iHotelCol=-1, 	iTransferCol=-1,iDeadHeadingCol=-1,	iExpiriesCol=-1,iCrewCol=-1;
		int iCodeRow=-1, 	iTotalsRow=-1, 	iIndicatorsRow=-1,	iMemosRow=-1, 	iHotelRow=-1, 	iTransferRow=-1,iDeadHeadingRow=-1,	iExpiriesRow=-1,iCrewRow=-1;
		
		// scan all rows below the duty table
		for (int i=iEndOfDutyTable+1; i<cleanedroster.size(); i++){
			ArrayList<String> alRow = cleanedroster.get(i);
			
			for (int j=0; j<alRow.size(); j++){
				
				String sElement = alRow.get(j);
				
				// CODES
				if (iCodeCol < 0 && sElement.contains("CODE") && sElement.contains("EXPLANATIONS")){
					iCodeCol = j;
					iCodeRow=i;
					
					int iClass = alTextClasses.get(i).get(j);
				}
				// iCodeRow + 1 und iCodeCol..
				if (i == (iCodeRow+1) && j == iCodeCol){
					if (sElement.contains("CODE") && sElement.contains("DESCRIPTION")){
						iCodeRow=i;
						// Example: heading at row 30, "CODE|DESCRIPTION" at row 31, then sCodes
						// becomes the header, a newline and the row-32 cell of the same column.
						sCodes = sElement + "\n";
					} else {
						sCodes += sElement;
					}
					int iClass = alTextClasses.get(i).get(j);
				}
				
				// TOTALS
				if (iTotalsCol < 0 && sElement.contains("TOTALS")){
					iTotalsCol = j;
					iTotalsRow=i;
					
					int iClass = alTextClasses.get(i).get(j);
					// Unlike codes, the heading cell is stored first and the next row's cell then
					// replaces it, not appended.
					sTotals = sElement;
				}
				if (i == (iTotalsRow+1) && j == iTotalsCol){
					sTotals = sElement;
					int iClass = alTextClasses.get(i).get(j);
				}
				
				// INDICATORS
				if (iIndicatorsCol < 0 && sElement.contains("INDICATORS")){
					iIndicatorsCol = j;
					iIndicatorsRow=i;
					
					int iClass = alTextClasses.get(i).get(j);
				}
				if (i == (iIndicatorsRow+1) && j == iIndicatorsCol){
					sIndicators = sElement;
					int iClass = alTextClasses.get(i).get(j);
				}
				
				// MEMOS
				if (iMemosCol < 0 && sElement.contains("MEMOS")){
					iMemosCol = j;
					iMemosRow=i;
					
					int iClass = alTextClasses.get(i).get(j);
				}
				if (i == (iMemosRow+1) && j == iMemosCol){
					if (sElement.contains("DATE") && sElement.contains("MEMO")){
						iMemosRow=i;
						sMemos = sElement + "\n";
					} else {
						sMemos += sElement;
					}
					int iClass = alTextClasses.get(i).get(j);
				}
				
				// HOTEL INFORMATION
				if (iHotelCol < 0 && sElement.contains("HOTEL") && sElement.contains("INFORMATION")){
					iHotelCol = j;
					iHotelRow=i;
					
					int iClass = alTextClasses.get(i).get(j);
					sHotels = sElement;
				}
				// Name, Address, Contact
				if (i == (iHotelRow+1) && j == iHotelCol){
					if (sElement.contains("NAME") && sElement.contains("ADDRESS")){
						iHotelRow=i;
						sHotels = sElement + "\n";
					} else {
						sHotels += sElement;
					}
					int iClass = alTextClasses.get(i).get(j);
				}
				
				// HOTEL TRANSFER
				if (iTransferCol < 0 && sElement.contains("HOTEL") && sElement.contains("TRANSFER")){
					iTransferCol = j;
					iTransferRow=i;
					
					int iClass = alTextClasses.get(i).get(j);
				}
				if (i == (iTransferRow+1) && j == iTransferCol){
					sTransfer = sElement;
					int iClass = alTextClasses.get(i).get(j);
				}
				
				// DEAD HEADING INFO
				if (iDeadHeadingCol < 0 && sElement.contains("DEAD") && sElement.contains("HEADING")){
					iDeadHeadingCol = j;
					iDeadHeadingRow=i;
					
					int iClass = alTextClasses.get(i).get(j);
				}
				// Code, Date, Airports, Flight
				if (i == (iDeadHeadingRow+1) && j == iDeadHeadingCol){
					if (sElement.contains("CODE") && sElement.contains("DATE")){
						iDeadHeadingRow=i;
						sDeadHeading = sElement + "\n";
					} else {
						sDeadHeading += sElement;
					}
					int iClass = alTextClasses.get(i).get(j);
				}
				
				// EXPIRIES
				if (iExpiriesCol < 0 && sElement.contains("EXPIRIES")){
					iExpiriesCol = j;
					iExpiriesRow=i;
					
					int iClass = alTextClasses.get(i).get(j);
				}
				// DATE, DESCRIPTION
				if (i == (iExpiriesRow+1) && j == iExpiriesCol){
					if (sElement.contains("DATE") && sElement.contains("DESCRIPTION")){
						iExpiriesRow=i;
						sExpiries = sElement + "\n";
					} else {
						sExpiries += sElement;
					}
					int iClass = alTextClasses.get(i).get(j);
				}
				
				// CREW MEMBERS
				if (iCrewCol < 0 && sElement.contains("OTHER") && sElement.contains("CREW") && sElement.contains("MEMBERS")){
					iCrewCol = j;
					iCrewRow=i;
					
					int iClass = alTextClasses.get(i).get(j);
				}
				// DATE, NAME
				if (i == (iCrewRow+1) && j == iCrewCol){
					if (sElement.contains("DATE") && sElement.contains("NAME")){
						iCrewRow=i;
						sCrews = sElement + "\n";
					} else {
						sCrews += sElement;
					}
					int iClass = alTextClasses.get(i).get(j);
				}
				
			}
		}
		
		// extract codes
		log("--- CODES ---");
		if (!sCodes.isEmpty()){
			ProcessRoster.Codes = new TreeMap<String, String>();
			
			// Code is up to 6 non-pipe characters before '|': "OFF |Day off" gives "OFF" and "Day
			// off"; the header line is filtered out by the check below.
			Pattern patternCodes = Pattern.compile("([^|]{1,6})[|]([^\n]+)");
			Matcher matcherCodes = patternCodes.matcher(sCodes);
			while (matcherCodes.find()) {
				String code = matcherCodes.group(1).trim();
				String desc = matcherCodes.group(2).trim();
				
				if (!code.contains("CODE") && !desc.contains("DESCRIPTION")) {
					ProcessRoster.Codes.put(code, desc);
					log(code + " -> " + ProcessRoster.Codes.get(code));
				}
			}
		} else {
			this.log("could not extract codes|description details");
		}
		log("--- ----- ---\r\n");
		
		// extract totals
		log("--- TOTALS ---");	
		if (!sTotals.isEmpty()){
			ProcessRoster.Totals = new TreeMap<String, String>();
			
			Pattern patternTotals = Pattern.compile("(.*?)\\s*(\\d{0,3}:?\\d{1,3})");
			Matcher matcherTotals = patternTotals.matcher(sTotals);
			while (matcherTotals.find()) {
				String code = matcherTotals.group(1).trim();
				String time = matcherTotals.group(2).trim();
				ProcessRoster.Totals.put(code, time);
				log(code + " -> " + ProcessRoster.Totals.get(code));
			}
		} else {
			this.log("could not extract totals details");
		}
		log("--- ----- ---\r\n");
		
		// extract indicators
		log("--- INDICATORS ---");
		if (!sIndicators.isEmpty()){
			ProcessRoster.Indicators = new TreeMap<String, String>();
		
			// Same code|description layout as the codes block, but no header filtering, so a
			// header line with a pipe would be kept as an entry.
			Pattern patternIndicators = Pattern.compile("([^|]{1,6})[|]([^\n]+)");
			Matcher matcherIndicators = patternIndicators.matcher(sIndicators);
			while (matcherIndicators.find()) {
				String code = matcherIndicators.group(1).trim();
				String desc = matcherIndicators.group(2).trim();
				ProcessRoster.Indicators.put(code, desc);
				log(code + " -> " + ProcessRoster.Indicators.get(code));
			}
		} else {
			this.log("could not extract indicators details");
		}
		log("--- ----- ---\r\n");

		// extract memos
		log("--- MEMOS ---");
		if (!sMemos.isEmpty()){
			ProcessRoster.Memos = new TreeMap<String, String>();
			
			// A 10-character date built from digits and '.', '-', '/' ("05.03.2024"). The same
			// date appearing twice keeps only the last memo.
			Pattern patternMemos = Pattern.compile("([\\d./-]{10})\\s*([^\n]+)");
			Matcher matcherMemos = patternMemos.matcher(sMemos);
			while (matcherMemos.find()) {
				String date = matcherMemos.group(1).trim();
				String desc = matcherMemos.group(2).trim();
				ProcessRoster.Memos.put(date, desc);
				log(date + " -> " + ProcessRoster.Memos.get(date));
			}
		} else {
			this.log("could not extract indicators details");
		}
		log("--- ----- ---\r\n");
		
		
		// extract hotel info
		log("--- HOTEL ---");	
		if (sHotels.isEmpty()){
			this.log("could not extract hotel details");
		}
		log("--- ----- ---\r\n");
		
		// extract transfer
		log("--- TRANSFER ---");	
		if (sTransfer.isEmpty()){
			this.log("could not extract hotel details");
		}
		log("--- ----- ---\r\n");
		
		// extract deadHeading
		log("--- DEADHEAD ---");	
		if (!sDeadHeading.isEmpty()){
			// prepare deadheading arraylist
			ProcessRoster.DeadHeading = new ArrayList<TreeMap<String, String>>();
			
			String[] saDeadHeadLines = sDeadHeading.split("\n");
			
			// (1) first dead-heading querying basing on the label positions of the headline
			String sLabels = saDeadHeadLines[0];
			ArrayList<String> alSLabels = new ArrayList<String>();
			ArrayList<Integer> alILabels = new ArrayList<Integer>();
			
			// Labels are read only when the header mentions code and description in any case;
			// otherwise the label list stays empty and the size check below fails.
			if (sLabels.toLowerCase().contains("code") && sLabels.toLowerCase().contains("description")){
				Pattern patternLabels = Pattern.compile("([^\\s]+\\s*)");
				Matcher matcherLabels = patternLabels.matcher(sLabels);
				while (matcherLabels.find()){
					String sLabel = matcherLabels.group(1);
					alSLabels.add( sLabel );
					// Each label keeps its trailing spaces, and indexOf gives its first
					// occurrence. Example: header "CODE  DATE" gives offsets 0 and 6, so line "X1
					// 05.03" maps code to "X1" and date to "05.03".
					alILabels.add( sLabels.indexOf( sLabel ));
				}
			}
			
			// More than three labels and at least one data line are required before any entry is
			// built.
			if (alILabels.size()>3 && saDeadHeadLines.length>1){
				
				for (int dhl=1; dhl<saDeadHeadLines.length; dhl++){
					String sDHline = saDeadHeadLines[dhl];
					
					TreeMap<String, String> dhEntry = new TreeMap<String, String>();
					
					for (int l=0; l<alILabels.size(); l++){
						// Both ends are clamped to the line length, so a data line shorter than
						// the header yields empty fields instead of an index error.
						int iStart = Math.min(alILabels.get(l), sDHline.length());
						int iEnd = sDHline.length();
					
						if (l<alILabels.size()-1)
							iEnd = Math.min(alILabels.get(l+1), sDHline.length());
						
						
						String sLabel = alSLabels.get(l);
						String sEntry = sDHline.substring(iStart, iEnd);
						
						dhEntry.put(sLabel.trim().toLowerCase(), sEntry.trim());
							
					}
					
					
					// (2) if first deadheading querying did not work, try it old school
					if (!dhEntry.containsKey("date") || !myTools.isDate(dhEntry.get("date"))){
						
						log("extraction of DEAD-HEADING Info not successful. Trying other method..");
						// sDHline always begins with code...
									
						String saLine[] = sDHline.split(" ");

						dhEntry = new TreeMap<String, String>();
						
						dhEntry.put("code", saLine[0]);
						
						// desc should end with first date...Unknown length of desc cause of whitespaces.
						// the first element NOT to be added could be DATE so break if isDate is true
						String sDescription = "";
						int iDate;
						// Tokens after the code are collected as description until the first
						// isDate token. Example: "DH1 Pos flight 05.03.2024 FRA LH123" gives
						// description "Pos flight", date, dep "FRA" and flt "LH123".
						for (iDate=1; iDate<saLine.length; iDate++){
							if (myTools.isDate(saLine[iDate])) break;	
							sDescription += saLine[iDate] + " ";
						}
						
						//iDate contains now the index in saLine with first date element
						if (saLine.length > iDate+2){
							dhEntry.put("description", sDescription.trim());
							dhEntry.put("date", saLine[iDate].trim());
							dhEntry.put("dep", saLine[iDate+1].trim());
							dhEntry.put("flt", saLine[iDate+2].trim());
	
						} else {
							log("### unable to extract dead-head information: ###\n" + Arrays.toString(saLine));
						}
					}
					
					if (!dhEntry.isEmpty()){
						ProcessRoster.DeadHeading.add(dhEntry);
					}
				}
				
			} else {
				log("could not extract deadhead infos: could not analyse headline or no entries found.");
			}
		} else {
			this.log("could not extract deadhead infos: deadheading table not found");
		}
		log("--- ----- ---\r\n");
		

		// extract expiries
		log("--- EXPIRIES ---");
		if (!sExpiries.isEmpty()){
			ProcessRoster.Expiries = new TreeMap<String, String>();
			
			// Same date-keyed layout as memos; a repeated date keeps only the last description.
			Pattern patternExpiries = Pattern.compile("([\\d./-]{10})([^\n]+)");
			Matcher matcherExpiries = patternExpiries.matcher(sExpiries);
			while (matcherExpiries.find()) {
				String date = matcherExpiries.group(1).trim();
				String desc = matcherExpiries.group(2).trim();
				ProcessRoster.Expiries.put(date, desc);
				log(date + " -> " + ProcessRoster.Expiries.get(date));
			}
		} else {
			this.log("could not extract expiries details");
		}
		log("--- ----- ---\r\n");
		
		
		// extract crews
		log("--- CREW ---");	
		if (sCrews.isEmpty()){
			this.log("could not extract crew details");
		}
		log("--- ----- ---\r\n");
	}	
	
	/**
	 * Advances the progress counter by one per phase; nothing here caps it at iProgressMax.
	 */
	void setPhase(String newPhase){
		sPhase = newPhase;
		iProgress++;
	}

	public void log (String text) {
		ProcessTools.log(LOG_TAG, text);
	}
	
	/**
	 * Always throws after logging, so every call ends the current go() run, including calls made
	 * from inside finally blocks.
	 */
	public void logerr(String text) throws ProcessRoster.ProcessException {
		String sError = LOG_TAG + " (" + ProcessRoster.sPhase + ")" + "\nError Message:\n" + text;
		ProcessTools.log(ProcessTools.LOG_TAG_ERR, sError);
		
		throw new ProcessRoster.ProcessException( sError );
	}	
	
		
}

/*
 * Turns a roster already split into per-day token lists into duty records written through
 * ProcessRoster.mySQL. The constructor copies ProcessRoster's shared lists, so ProcessRoster must
 * fill them first, and every removal or fusion made here changes ProcessRoster's lists too.
 * analyzeDutyStream walks the elements in order. For each one it strips appendix tokens, may fuse
 * the next day's element when a duty crosses midnight, pulls out check-in and check-out times, and
 * then tries a flight pattern before falling back to a code duty. Elements it cannot read are
 * either recorded as ignored in shared preferences or stop the run through logerr's
 * ProcessException.
 */
package com.raldatix.DroidAIMSlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeMap;

public class ProcessAnalyse {
	
	Context ctx;
	
	ProcessTools myTools;
	/**
	 * Each inner list holds one duty's tokens, and index i pairs with alDate.get(i); the
	 * constructor swaps this list for ProcessRoster's.
	 */
	ArrayList<ArrayList<String>> alElements = new ArrayList<ArrayList<String>>();
	/**
	 * Day value per element; analyzeDutyStream compares these numerically to notice a new day.
	 */
	ArrayList<Long> alDate = new ArrayList<Long>();
	/**
	 * Passed unchanged as the last value of every putDuty call.
	 */
	Long timestamp;
	
	static final String LOG_TAG = "ANALYSE";
	String sPhase = "init..";
	/**
	 * setPhase adds one to this for each phase it starts.
	 */
	int iProgress;
	int iProgressMax = 100;

	SharedPreferences savedData;
	SharedPreferences.Editor sp_editor;

	public ProcessAnalyse(Context c){
		ctx = c;
		myTools = ProcessRoster.myTools;
		alDate = ProcessRoster.alDate;
		alElements = ProcessRoster.alElements;
		timestamp = ProcessRoster.timestamp;
		log("context created: "+c.toString());
		// Same preferences file that ignore() writes its accumulated text into.
		savedData = ctx.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
		sp_editor = savedData.edit();
	}
	
	// ******************** Final Analysis ********************

	void analyzeDutyStream()
	throws ProcessRoster.ProcessException
	{
		// Each element yields at most one duty record plus any check-in and check-out records, and
		// may consume the following element when the two are fused across midnight.
		setPhase("analysing duty stream..");
		boolean bLastElement;
		boolean bFirstElement;
		boolean bMissCo;
		// Starts at zero so the first element always counts as a day change; the counters below
		// then track check-ins and check-outs within that day only.
		Long curday = (long) 0;
		int iCiFound = 0;
		int iCoFound = 0;
		for (int i = 0; i < alElements.size(); i++){
			if (i+1 >= alElements.size()) bLastElement = true;
			else bLastElement = false;
			if (i == 0) { bFirstElement = true; } else { bFirstElement = false; }
									// detect Day change //
			if (alDate.get(i) > curday){
				curday = alDate.get(i);
				// More check-ins than check-outs when the day changes means the previous day never
				// closed.
				if (iCiFound > iCoFound){
					bMissCo = true;
				} else { bMissCo = false; }
				if (bMissCo)log("### !!! Missing a CheckOut !!! ###");
				iCiFound = 0;
				iCoFound = 0;
			}
			
			ArrayList<String> alElement = alElements.get(i);
			log("Duty "+(i+1)+"/"+alElements.size()+": "+alElement.toString());
			// An empty element ends the whole loop, so no later element is analysed.
			if (alElement.isEmpty()){
				log("empty element!");
				break;
			}
			if (alElement.contains("9679")){
				log("GotYa! :o)");
			}
			if (alElement.isEmpty());
			int iNoTimes = alElement.size();
			Long lStart = null;
			Long lEnd = null;
			String sType = null;
			String sFlght = null;
			String sDescrpt = "";
			String sDepAD = null;
			String sArrAD = null;
			String sAppendix = "";
			String sCrew = "";

			// Must run before the midnight test, because it shortens the list whose last two
			// tokens are read there.
			sAppendix = getAppendix(alElement, sAppendix);

									// dealing with mid night breaks //
			boolean bMidNightBreak = false;		// important for synchronization with upper loop index 
			midNightA:
			if ( (!bLastElement) && (alDate.get(i+1) > alDate.get(i))){		// we've got no last element and a date change
				ArrayList<String> alNextElement = alElements.get(i+1);
				// At least two tokens on each side are needed, because both last-two and first-two
				// tokens are read below.
				if ((alElement.size() >= 2) && (alNextElement.size() >= 2)) {
					String sLast = alElement.get(alElement.size()-1);	//current last		
					String sSecLast = alElement.get(alElement.size()-2);

					String sNext = alNextElement.get(0);	//future break end indicator
					String sSecNext = alNextElement.get(1);

					boolean bNext2TimesOnly = false;
					// The next element counts as two times only if it has exactly two tokens and
					// both are times.
					if (alNextElement.size() <= 2) if (myTools.isTime(sNext)){
						if (myTools.isTime(sSecNext)){
							bNext2TimesOnly = true;
						}
					}
					if (bNext2TimesOnly) log("found bNext2TimesOnly:\r\n"+alElement+" <-> "+alNextElement);

					// Fusion needs either time-then-airport closing this element and
					// airport-then-time opening the next, or a next element starting with "---->",
					// or one made only of two times.
					if (! (( myTools.isAirport(sLast) && myTools.isTime(sSecLast) && myTools.isAirport(sNext) && myTools.isTime(sSecNext) ) ||
						   sNext.contains("---->") || bNext2TimesOnly	)	) break midNightA;	// -> check 4 letter code
					
					log("found a midnight break structure A");
					Long lNextDate = alDate.get(i+1);
					// The next element's own appendix tokens are collected before its tokens are
					// appended here.
					sAppendix = getAppendix(alNextElement, sAppendix);
					alElement.addAll(alNextElement);			// fuse both elements
					repairMidNightBreak(alElement);
					bMidNightBreak = true;
				}
			}
			
									// check in/out //
			iNoTimes = myTools.noTimes(alElement);
			ArrayList<String> alTimes = myTools.getTimes(alElement);
			// A repeated first time marks check-in, e.g. times 05:40, 05:40, 06:30, 08:10 give a
			// check-in at 05:40 and leave three times.
			if ((iNoTimes > 2) && alTimes.get(0).equals(alTimes.get(1))){
				int iTime = alElement.indexOf(alTimes.get(0));
				Long ltime = myTools.convertTimeString(alElement.get(iTime), alDate.get(i));
				putSQL(ltime, null, ProcessRoster.TYPE_CI, "", "check in", "", "", "", "", timestamp, "Ci");	// -> DB
				iCiFound++;
				alElement.remove(iTime);
				iNoTimes--;
			}
			// alTimes was taken before any removal, so its last two times are read by its own size.
			if ((iNoTimes > 2) && alTimes.get(alTimes.size()-1).equals(alTimes.get(alTimes.size()-2))){
				// indexOf finds the first matching token, so one copy of the repeated time remains
				// for the duty's end.
				int iTime = alElement.indexOf(alTimes.get(alTimes.size()-1));
				Long lDate = alDate.get(i);
				Long ltime = myTools.convertTimeString(alElement.get(iTime), lDate);
				putSQL(ltime, null, ProcessRoster.TYPE_CO, "", "check out", "", "", "", "", timestamp, "Co");
				alElement.remove(iTime);
				iCoFound++;
				iNoTimes--;
			}
			boolean bnextisAirport;
			boolean bnextisTime;
			boolean blastwasFlight;
			boolean blastElement;
			int iPrevAirport;
// Scans adjacent time pairs; after a removal j is stepped back so the token that moved into place
// j-1 is checked again.
check_in:	for (int j = 1; j < alElement.size(); j++){		// -> "next element" checks
				if (myTools.isTime(alElement.get(j)) && myTools.isTime(alElement.get(j-1))){
					// At least two times are left for the duty's own start and end.
					if (iNoTimes < 3) break check_in;
					if (alElement.size() > j+1){
						bnextisAirport = myTools.isAirport(alElement.get(j+1));
					} else { bnextisAirport = false; }
					if ((j >= 2) && myTools.isCode(alElement.get(j-2))){
					}
					if (j >= 2){ blastwasFlight = myTools.isFlght(alElement.get(j-2)); } else { blastwasFlight = false; }
					if (alElement.size() > j+1){
						bnextisTime = myTools.isTime(alElement.get(j+1));
					} else { bnextisTime = false; }

					// A check-in is taken only when no check-in is still open, and only if an
					// airport or time follows the pair or a flight precedes it; the earlier time
					// of the pair is the one removed.
					if ((iCiFound <= iCoFound) && ((bnextisAirport) || (blastwasFlight) || (bnextisTime)) ){									// = >CI
						Long ltime = myTools.convertTimeString(alElement.get(j-1), alDate.get(i));
						putSQL(ltime, null, ProcessRoster.TYPE_CI, "", "check in", "", "", "", "", timestamp, "Ci");
						iCiFound++;
						alElement.remove(j-1);
						j--; iNoTimes--;
					} else {
						if (alElement.size() <= j+1){
							blastElement = true; 
						} else { blastElement = false; }
						if ((j >= 2) && (myTools.isAirport(alElement.get(j-2))) && (!myTools.isCode(alElement.get(j-2)))){
							iPrevAirport = 1;
						} else { iPrevAirport = 0; }
						// Otherwise the later time of the pair is a check-out when the pair ends
						// the element or follows an airport that is not a code.
						if (( blastElement ) || iPrevAirport == 1){																															// = >CO
								Long lDate = alDate.get(i);
								Long ltime = myTools.convertTimeString(alElement.get(j), lDate);
								putSQL(ltime, null, ProcessRoster.TYPE_CO, "", "check out", "", "", "", "", timestamp, "Co");
								iCoFound++;
								alElement.remove(j);
								j--; iNoTimes--;
						}
					}
				}
			}
			
			// Dead Head? - Step by Step
				// ignore AC Type (for now)
				// grab Flight (1st)
				// grab Times (2nd + third)
				// dep/arr Airport (4 + 5)
			
									// analysis of single elements //
			Boolean bFDH = false;		// flag Day begin for dead-head
			// These flags form a fixed order: flight found, start time, origin, destination, end
			// time; each step is tried only after the one before it is set.
			Boolean bOFF = false;
			Boolean bORI = false;
			Boolean bDES = false;
			Boolean bONB = false;
			Long lDate = alDate.get(i);

			for (int j = 0; j < alElement.size(); j++){
				String sLine = alElement.get(j);
		// At position 0 a carrier prefix followed by a flight token is joined into one token, e.g.
		// "AB" and "123" become "AB123", which then passes through the flight checks below.
		flightCheck: {
						if (j == 0){
							if (
								( (sLine.matches("[A-Z]{2,3}")) || (sLine.matches("[a-zC]\\s[A-Z]{2,3}")) ) &&
								(j < alElement.size()-1) && 									// not last element?
								myTools.isFlght(alElement.get(j+1)))							// match flight?
							{	sLine = sLine+alElement.get(j+1); j++; break flightCheck; }		// combine Flight
						
							// A short letter token followed by time, airport, airport, time is
							// taken as an unassigned duty; sLine becomes that time, so the
							// off-time step below picks it up.
							if (
								(sLine.matches("[a-zA-Z]{1,3}")) &&
								(alElement.size()-1 >= j+4) &&											// elements left*
								(myTools.isTime(alElement.get(j+1))) &&									// time .
								(myTools.isAirport(alElement.get(j+2))) && (myTools.isAirport(alElement.get(j+3))) && (myTools.isTime(alElement.get(j+4))) )
							{
								sFlght = sLine;
								bFDH = true;
								sType = ProcessRoster.TYPE_NN;										// most propably ground (not assigned)
								sLine = alElement.get(j+1);
								j++; break flightCheck;
							}
						}
					}
				// An element that opens with a time gets "???" as its flight and starts the duty
				// at once.
				if ((j == 0) && myTools.isTime(sLine)){
					bFDH = true;
					sFlght = "???";
					sType = ProcessRoster.TYPE_NN;
					bOFF = true;
					lStart = myTools.convertTimeString(sLine, lDate);
					continue;
				}
		deadHeadCheck: {
						if (!bFDH && (myTools.isFlght(sLine) || myTools.isDeadHead(sLine, lDate))){
							// Codes are left for the code handling after the loop.
							if (myTools.isCode(sLine)) break deadHeadCheck;					// Code? Check-out Flight or Day-Off?
							bFDH = true;
							sFlght = sLine;
							if (myTools.isDeadHead(sLine, lDate)){ sType = ProcessRoster.TYPE_DH; continue; }
							if (myTools.isFlght(sLine)){ sType = ProcessRoster.TYPE_FL; continue; }
							else { sType = ProcessRoster.TYPE_DH; continue; }
						}
					}
									// catch off-time //
				if ((bFDH) && (!bOFF)){
					// Until the start time appears, extra flight tokens are appended to the flight
					// name and any other token is dropped, not added to the appendix.
					if (myTools.isTime(sLine)){
						bOFF = true;
						lStart = myTools.convertTimeString(sLine, lDate);
					} else if (myTools.isFlght(sLine)){	// flight missed
						sFlght = sFlght+sLine;
					}
					continue;
				}
					
				
									// catch ori + des //
				if ((bOFF) && (!bORI)){
					if (myTools.isAirport(sLine)){
						bORI = true;
						// A leading "*" on the origin turns the duty into a dead-head.
						if (sLine.subSequence(0,1).equals("*")) sType = ProcessRoster.TYPE_DH;
						sDepAD = sLine;
						continue;
					}
				}
				if ((bORI) && (!bDES)){
					if (myTools.isAirport(sLine)){
						bDES = true;
						sArrAD = sLine;
						continue;
					}
				}
					
									// catch on-time //
				if ((bDES) && (!bONB)){
					if (myTools.isTime(sLine)){
						bONB = true;
						lEnd = myTools.convertTimeString(sLine, lDate);
						continue;
					}
				}
				// Only tokens no step consumed reach the appendix, each after ", ".
				sAppendix = sAppendix + ", " + sLine;
									// analysation done //
			}
				
			// Any missing step discards the flight reading; the element is then read as a code
			// duty.
			if (!bFDH || !bOFF || !bORI || !(bDES & bONB)) {		// analysation not completed
				lStart = null;
				lEnd = null;
				sDescrpt = "";
				sDepAD = "";
				sArrAD = "";
				sAppendix = "";
				sCrew = "";
				bOFF = false; bONB=false;

				String sCode = "";
				int iCodeLine = 0;
				// Reads at most the first three tokens and stops early at one that is a key of
				// Codes or has three or more characters; with Codes null it reads none.
				while(  ((ProcessRoster.Codes != null) && (!ProcessRoster.Codes.containsKey(sCode))) && (sCode.length() < 3)){
					sCode = alElement.get(iCodeLine);
					iCodeLine ++;
					if ((iCodeLine > 2) || (iCodeLine > alElement.size()-1)) // check in first two elements / dont run over array end
						break;
				}
				boolean bIsCode = myTools.isCode(sCode);
				boolean bIsSingleCode = false;
				String sFirstEl = alElement.get(0);
				// Three capital letters and no times give a day-in duty, e.g. "ABC" becomes "Day
				// in ABC".
				if (!bIsCode && (iNoTimes == 0) && (sFirstEl.matches("^[A-Z]{3}$" ))){
					bIsSingleCode = true;
					sCode = alElement.get(0);
				}
				boolean bIsOnlyElement = false;
				if (!bIsCode){
					// Exactly one token that is not a time, or none at all, makes the first token
					// the duty's code.
					if ((alElement.size() - iNoTimes) == 1 && (!myTools.isTime(sFirstEl))){
						bIsOnlyElement = true;
						sCode = alElement.get(0);
					} else
					if ((alElement.size() - iNoTimes) < 1){
						bIsOnlyElement = true;
						sCode = alElement.get(0);
					}
				}
				// A one- or two-time lone element at the start of the roster is recorded as
				// ignored instead of stored.
				if (			bIsOnlyElement && ((iNoTimes==2) | (iNoTimes==1)) && (bFirstElement)){
					ignore("dumping first element: "+alElement.toString());
				} else
				if ( (alElement.toString().equals("[MEMO]")) && (ProcessRoster.sAirline.equals("tvs"))){
					ignore("dumping first element: "+alElement.toString());
				}else
				if ((!bIsCode && !bIsSingleCode) && !bIsOnlyElement){
					if (bLastElement){
						ignore("dumping last element: "+alElement.toString());
					}else{
						logerr(alElement.toString());
					}
				} else {
					sFlght = sCode;

					if (bIsSingleCode){
						sType = ProcessRoster.TYPE_SD;
						sDescrpt = "Day in "+sCode;
					} else
					if (bIsCode | bIsOnlyElement){
						sType = ProcessRoster.TYPE_XX;
						if (bIsCode) sDescrpt = ProcessRoster.Codes.get(sCode);
						else
						if (bIsOnlyElement) sDescrpt = "code not fond: "+sCode;
					} else if (!bIsCode && !bIsOnlyElement){			
						sType = ProcessRoster.TYPE_XX;
						sDescrpt = "unknown code: "+sCode;
						}
				midNightBCheck:
					if (!bLastElement){
						ArrayList<String> alNextElement = alElements.get(i+1);
						boolean bNext2TimesOnly = false;
						if (iNoTimes == 1) if (alElement.size() >= 2){
							if ((myTools.isTime(alNextElement.get(0)))){
								if (!((alNextElement.size() >= 2)) || (!(myTools.isTime(alNextElement.get(1)))))
									bNext2TimesOnly = true;
							}
						}
						
						if ( (iNoTimes == 1) && (bNext2TimesOnly) ){
							log("found a midnight break structure B");
							Long lNextDate = alDate.get(i+1);
							sAppendix = getAppendix(alNextElement, sAppendix);
							alElement.addAll(alNextElement);			// fuse both elements
							repairMidNightBreak(alElement);
							bMidNightBreak = true;
						}
					}
					
									// try & catch: get remaining timed //
					for (int j = 0; j < alElement.size(); j++){
						String sLine = alElement.get(j);
						if ((!bOFF) && (myTools.isTime(sLine))){
							bOFF = true;
							lStart = myTools.convertTimeString(sLine, lDate);
							continue;
						}
						if ((bOFF) && (!bONB)){
							if (myTools.isTime(sLine)){
								bONB = true;
								lEnd = myTools.convertTimeString(sLine, lDate);
								continue;
							}
						}
						if (!(sLine.equals(sCode)))
							sAppendix += ", "+sLine;
					}
					// Without any time the duty starts at the element's day value and has no end.
					if (!bOFF){ lStart = lDate; lEnd = null; }		// build date from scratch if no times set
					putSQL(lStart, lEnd, sType, sFlght, sDescrpt, sDepAD, sArrAD, sAppendix, sCrew, timestamp, "B");
				}
			} else {						// Put a known flight // dead head flight //
				// Only dead-heads get the description from the dead-head list appended.
				if (sType.equals(ProcessRoster.TYPE_DH)){		// Dead-Head?
					log("break");
					sDescrpt = sDescrpt + getDeadHead(sFlght, lStart);
				}
				putSQL(lStart, lEnd, sType, sFlght, sDescrpt, sDepAD, sArrAD, sAppendix, sCrew, timestamp, "A");
			}
			if (bMidNightBreak) i++;

		}
		log("analyzeDutyStream finished");
	}

									// dealing with mid night breaks with adding +24:00 //
	private void repairMidNightBreak(ArrayList<String> alElement) {
		// Each time earlier than the one before it gets 24 hours added, e.g. 22:50, 23:40, 00:30,
		// 01:15 become 22:50, 23:40, 24:30, 25:15, since each fixed value becomes the new
		// reference.
		String sElement;
		Long lPrevTime = (long) 0;
		Long lThisTime;
		for (int i = 0; i < alElement.size(); i++){
			sElement = alElement.get(i);
			if (myTools.isTime(sElement)){
				lThisTime = myTools.convertTimeString(sElement, 0L);
				if (lThisTime < lPrevTime){
					// Reads the hour from the first two characters and keeps characters 2 to 4 as
					// the rest, so times are expected as five-character HH:MM tokens.
					int iH = Integer.parseInt(sElement.substring(0, 2));
					iH += 24;
					sElement = iH+sElement.substring(2,5);
					alElement.remove(i);
					alElement.add(i, sElement);
					lPrevTime = myTools.convertTimeString(sElement, 0L);
				} else		// element is later then prev element
					lPrevTime = lThisTime;
			}
		}
	}

									// Report database vars //
	private int putSQL(Long lStart, Long lEnd, String sType, String sFlght, String sDescrpt,
			String sDepAD, String sArrAD, String sAppendix, String sCrew, Long lTimestamp, String sStructure) {
		// Stores first and returns putDuty's result; the lines below only build a log line.
		int iput = ProcessRoster.mySQL.putDuty(lStart, lEnd, sType, sFlght, sDescrpt, sDepAD, sArrAD, sAppendix, sCrew, lTimestamp);
		// sStructure tags the path that produced the record, e.g. "Ci", "Co", "A" or "B".
		String sPutMsg = "put "+sStructure+":";
		SimpleDateFormat dtformat = new SimpleDateFormat("dd/MM/yy HH:mm");
		dtformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The finally block logs whatever part of the message was built, even if building it
		// throws.
		try{
			sPutMsg = sPutMsg+" Type: "+sType;
			if (!sFlght.isEmpty()) sPutMsg += (", sFlght: "+sFlght);
			if (!sDescrpt.isEmpty()) sPutMsg += (", sDescrpt: "+sDescrpt);
			if (lStart != null) sPutMsg += "; "+dtformat.format(lStart)+"z";
			if (!sDepAD.isEmpty()) sPutMsg += " "+sDepAD;
			if (!sArrAD.isEmpty()) sPutMsg += "-"+sArrAD;
			if (lEnd != null) sPutMsg += " "+dtformat.format(lEnd)+"z";
			if (!sAppendix.isEmpty()) sPutMsg += "; "+sAppendix;
		}finally{ log(sPutMsg); }
		return iput;	
	}

									// get appendix from element string array //
	private String getAppendix(ArrayList<String> alElement, String sAppendix) {
		// Moves tokens that are one word in parentheses, such as "(X1)", into the appendix, joined
		// by ","; j is stepped back after each removal.
		for (int j = 0; j < alElement.size(); j++){
			String str = alElement.get(j);
			if (str.matches("^[(]\\w+[)]$")){					// if parentheses .
				if (sAppendix.length() > 0) sAppendix += ",";
				sAppendix += str;
				alElement.remove(j);
				j--;
			}
		}
		int iOnlyOne;
		// The final token is moved into the appendix too unless it is a time, code or airport, or
		// the list has only one token.
		String sLastEl = alElement.get(alElement.size()-1);
		if (alElement.size() > 1) iOnlyOne = 0; else iOnlyOne = 1;
		boolean bIsTime = myTools.isTime(sLastEl);
		boolean bIsAirport = myTools.isAirport(sLastEl);
		boolean bIsIndicator = myTools.isIndicator(sLastEl);
		boolean bIsCode = myTools.isCode(sLastEl);
		if (( iOnlyOne == 0 ) && 						// don't dump the single code
				 ( ! bIsTime) && ( ! bIsCode) && (! bIsAirport)){					// time? code? (airport?)
			log("removing appendix: "+sLastEl);
			sAppendix += ", "+sLastEl;
			alElement.remove(alElement.size()-1);
		}
		// The caller must assign this return value, since the string passed in is not changed.
		return sAppendix;
	}

	private String getDeadHead(String code, Long lDutyDate) throws ProcessRoster.ProcessException {
		// Returns an empty string when there is no dead-head list or no entry matches.
		String sReturn = "";
		if ((ProcessRoster.DeadHeading == null) || (ProcessRoster.DeadHeading.isEmpty()))
			return sReturn;
		Iterator<TreeMap<String, String>> itDH = ProcessRoster.DeadHeading.iterator();
		while (itDH.hasNext()){
			TreeMap<String, String> dhEntry = itDH.next();
			// Entries without a key keep these placeholder texts, so they can still be compared
			// below.
			String sCode = "no dead-head code found";
			String sFlt = "no dead-head flight found";
			String sDescription = "no dead-head flight found";
			
			if (dhEntry.containsKey("code"))
				sCode = dhEntry.get("code");
			
			if (dhEntry.containsKey("flt"))
				sFlt = dhEntry.get("flt");
			
			if (dhEntry.containsKey("description"))
				sDescription = dhEntry.get("description");
			
			Long lDutyDay = ProcessTools.getDay(lDutyDate);
			boolean bCurDay = false;
			
			if (dhEntry.containsKey("date") && lDutyDay != null )
			{
				String sDate = dhEntry.get("date");
				Long lDate = ProcessTools.getDate(sDate);
		
				// The entry's date must lie within 1000 ms of the duty's day.
				if (Math.abs(lDate - lDutyDay) < (1000))
					bCurDay = true;
			}
			
			// Matches on an equal code, a flight containing both the entry's code and its flight,
			// or an entry flight containing the given code; a later match overwrites an earlier
			// one.
			if (bCurDay && ((code.equals(sCode)) || ((code.contains(sCode)) && (code.contains(sFlt))) || (sFlt.contains(code))) ) {
				log("found deadhead: "+code+" => "+sDescription);
				sReturn = sDescription;
			}
		}
		return sReturn;
	}

									// ******************** add to ignored attachment ********************

	private void ignore(String text) {
		Log.w("IGNORING", text);
		// The text accumulates in ProcessRoster, and the whole string is written again with each
		// commit.
		ProcessRoster.processroster_ignored = ProcessRoster.processroster_ignored + text + "\r\n\r\n";
		
		SharedPreferences.Editor sp_editor = savedData.edit();
		sp_editor.putString(ProcessRoster.PRCSRST_IGN, ProcessRoster.processroster_ignored);
		sp_editor.commit();
	}

	void setPhase(String sNewPhase){
		sPhase = sNewPhase;
		iProgress++;
	}

	public void log(String text){
		ProcessTools.log(LOG_TAG, text);
	}
	public void logerr(String text)
	throws ProcessRoster.ProcessException
	{
		// Uses ProcessRoster's phase text, not the sPhase field set by setPhase.
		String sError = "ANALYSE (" + ProcessRoster.sPhase + ")\nError Message:\n" + text;
		ProcessTools.log(ProcessTools.LOG_TAG_ERR, sError);
		// Always throws, so no code after a logerr call runs.
		throw new ProcessRoster.ProcessException(sError);
	}
}

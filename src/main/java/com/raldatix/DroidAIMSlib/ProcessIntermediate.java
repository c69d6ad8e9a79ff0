package com.raldatix.DroidAIMSlib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class ProcessIntermediate {
	String sPhase;
	int iProgress;
	int iProgressMax;
	
	ProcessTools myTools;
	Context ctx;
	SharedPreferences savedData;		// saved preferences
	SharedPreferences.Editor sp_editor;
	static final String LOG_TAG = "IntermProc";
	static ArrayList<String> alDateRow = new ArrayList<String>();
	
	public ProcessIntermediate(Context c) {
		this.sPhase = "init..";
		this.iProgressMax = 100;
		this.ctx = c;
		this.myTools = ProcessRoster.myTools;
		log("context created: "+c.toString());
		savedData = ctx.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
        sp_editor = savedData.edit();				
	}
	
	// Reads the column dates from the top row, strips summary and memo rows from the bottom
	// of the roster table and splits the remaining columns into duty elements per date.
	void go() throws ProcessRoster.ProcessException {
		setPhase("starting..");
		myTools = ProcessRoster.myTools;
		alDateRow = ProcessRoster.rostertableT.get(0);		
		int iNoDutyDays = -1;
		if(ProcessTools.isDateRow(alDateRow)) {
			// herausnehmen bzgl zu erkennen der table-rows hier
			setPhase("extracting column dates..");
			ProcessRoster.rostertableT.remove(0);
			String sEntry;
			
			for(int i=0;i<alDateRow.size();i++) {
				sEntry = alDateRow.get(i);
				if(ProcessTools.isDate(sEntry)) {
					iNoDutyDays = i;
					Long lColumnDate = ProcessTools.getDate(sEntry);
					ProcessRoster.alColumnDates.add(lColumnDate);
				} else {
					break;
				}
			}
		} else {
			logerr("Missing date row on top of duty table!");
		}
		// kürze alle reihen auf die anzahl der duty-tage
		
		for(ArrayList<String> alDutyRow: ProcessRoster.rostertableT) {
			// Keeps only the columns up to the last leading date cell, index iNoDutyDays. With no
			// date row it stays -1, so every row is emptied.
			while(alDutyRow.size()-1>iNoDutyDays) {
				alDutyRow.remove(alDutyRow.size()-1);
			}
		}
		
		// time matrix prototyp:
		setPhase("building time matrix..");
		
		ArrayList<Boolean> bEmptyRows = new ArrayList<Boolean>();
		ArrayList<Boolean> bMemoRows = new ArrayList<Boolean>();
		ArrayList<Boolean> bCouldBeBlockTimeRow = new ArrayList<Boolean>();
		ArrayList<Boolean> bOkAsFollowingRow = new ArrayList<Boolean>();
		ArrayList<Long> lTimeSave = new ArrayList<Long>();
		ArrayList<ArrayList<String>> sCouldBeBlockTimeMatrix = new ArrayList<ArrayList<String>>();
		
		// MATRIX CREATOR:
		String sOTHER = "o";
		String sTIME = "t";
		String sSUMTIME = "T";
		String sEMPTY = "_";
		String sEQUAL = "=";
		String sDISCONT = "#";
		for(int i=0;i<ProcessRoster.rostertableT.size();i++) {
			ArrayList<String> alDutyRow = ProcessRoster.rostertableT.get(i);
			ArrayList<String> sCouldBeBlockTimeRow = new ArrayList<String>();
			sCouldBeBlockTimeMatrix.add(sCouldBeBlockTimeRow);
			for(int j=0;j<alDutyRow.size();j++) {
				// analysiere fortlaufend jede kolonne einer reihe
				String sEntry = alDutyRow.get(j);				
				// lTimeSave grows with the widest row read so far. After trimming, no row is wider
				// than the date columns.
				if(j>=lTimeSave.size()) {
					lTimeSave.add((long) 0);	// init
				}
				
				String sValue = sOTHER;
				// empty?
				if(ProcessTools.isEmptyString(sEntry)) {
					sValue = sEMPTY;
				// time?
				} else if (ProcessTools.isTime(sEntry)) {
					sValue = sTIME;

					// progression nur bei summary time relevant (uninteressant, wenn innerhalb blocks)
					Long lTime = ProcessTools.convertTimeString(sEntry,0L);
					if(ProcessTools.isSummaryTime(sEntry)) {
						sValue = sSUMTIME;
						
						// lTimeSave holds the last time seen in column j from an earlier row. An
						// equal summary time is marked '=', and a smaller one is marked as a break
						// in the running total.
						Long lPrevTime = lTimeSave.get(j);
						// alte zeit gleich --> ausschließen
						if(lTime.equals(lPrevTime)) {
							sValue = sEQUAL;
						} else {
							// invalid progression
							if(lTime<lPrevTime) {
								sValue = sDISCONT;
							}
						}
					}
					// zum vergleich danach
					lTimeSave.set(j, lTime);
				}
				sCouldBeBlockTimeRow.add(sValue);
			}
			// auswertung der reihe
			boolean bHasOtherElement = sCouldBeBlockTimeRow.contains(sOTHER);
			boolean bHasTime = sCouldBeBlockTimeRow.contains(sTIME);
			boolean bHasSummaryTime = sCouldBeBlockTimeRow.contains(sSUMTIME);
			boolean bEqualTime = sCouldBeBlockTimeRow.contains(sEQUAL);
			boolean bHasDiscontTime = sCouldBeBlockTimeRow.contains(sDISCONT);
			boolean bIsTimeDiscontRow;
			
			// A row counts as a summary block row only if it has no other text, no plain time, and
			// at least one decreasing summary time.
			if(!bHasOtherElement && !bHasTime && bHasDiscontTime) {
				bIsTimeDiscontRow = true;
			} else {
				bIsTimeDiscontRow = false;
			}
			
			bCouldBeBlockTimeRow.add(bIsTimeDiscontRow);
			bOkAsFollowingRow.add(!bHasOtherElement && !bHasTime);
			
			boolean bIsEmptyRow = ProcessTools.bIsEmptyRow(alDutyRow);
			bEmptyRows.add(bIsEmptyRow);
			boolean bIsMemoRow = ProcessTools.bIsMemoRow(alDutyRow);
			bMemoRows.add(bIsMemoRow);
		}	// end for
		
		// säubere tabelle von addi leerzeilen
		int iLastRowWithEntry = bEmptyRows.lastIndexOf(false);
		while(ProcessRoster.rostertableT.size()-1>iLastRowWithEntry) {
			int irow = ProcessRoster.rostertableT.size()-1;
			ProcessRoster.rostertableT.remove(irow);
			bEmptyRows.remove(irow);
			bMemoRows.remove(irow);
			sCouldBeBlockTimeMatrix.remove(irow);
			bCouldBeBlockTimeRow.remove(irow);
			bOkAsFollowingRow.remove(irow);
		}
		
		// test if rostertable ok.
		if(ProcessRoster.rostertableT.size()<1) {
			logerr("roster is empty!");
		}
		
		// try to find the lonely time row loop:		
		int iLonelyTimeRows2Del = 0;
		if(ProcessRoster.rostertableT.size()>=4) {
			ArrayList<Integer> alLonelyTime = new ArrayList<Integer>();
			ArrayList<Boolean> bConfirmedLonelyTime = new ArrayList<Boolean>();
			int irow2;
			ArrayList<String> alMatrixRow = new ArrayList<String>();
			// Walks the last four rows bottom-up, per column. A column is confirmed only if a
			// summary, equal or discontinuous time is followed upward by an empty cell. A plain
			// time or other text aborts that column with -1.
			for(int i=1;i<=4;i++) {
				irow2 = ProcessRoster.rostertableT.size()-i;
				alMatrixRow = sCouldBeBlockTimeMatrix.get(irow2);
				if(alLonelyTime.size()<alMatrixRow.size()) {
					// first: init, and for columns that only an upper row has
					for(int j=alLonelyTime.size();j<alMatrixRow.size();j++) {
						alLonelyTime.add(0);
						bConfirmedLonelyTime.add(false);
					}
				}
				for(int j=0;j<alMatrixRow.size();j++) {
					// run column for column
					
					String sEntry = alMatrixRow.get(j);
					int iLonelyTime = alLonelyTime.get(j);
					boolean bConfirmed = bConfirmedLonelyTime.get(j);
					
					if(iLonelyTime>0) {
						// evaluate next row
						if(sEntry.matches(sSUMTIME) || sEntry.matches(sEQUAL) || sEntry.matches(sDISCONT)) {
							// if this row is ok, set new marker
							iLonelyTime = irow2;
							bConfirmed = false;
						} else {
							if(sEntry.matches(sEMPTY)) {
								// except: empty row
								bConfirmed = true;
							} else {
								// abort search
								iLonelyTime = -1;
								bConfirmed = false;
							}
						}
					} else {
						// negativ: no more lonely time detection in this column
						if(iLonelyTime<0) {
							continue;
						}
						
						// initial state
						if(sEntry.matches(sSUMTIME) || sEntry.matches(sEQUAL) || sEntry.matches(sDISCONT)) {
							// if this row is ok, set new marker
							iLonelyTime = irow2;
						} else {
							if(sEntry.matches(sEMPTY)) {
								// except: empty row
								iLonelyTime = 0;
							} else {
								// abort search
								iLonelyTime = -1;
							}
						}
					}
					
					alLonelyTime.set(j, iLonelyTime);
					bConfirmedLonelyTime.set(j, bConfirmed);
					
				} // for columns
			}
			
			//test condition
			int iLonelyTimeRow = 9999;
			int iLonelyTime;
			for(int j=0;j<alLonelyTime.size();j++) {
				iLonelyTime = alLonelyTime.get(j);
				boolean bConfirmed = bConfirmedLonelyTime.get(j);
				if(bConfirmed && iLonelyTime>0) {
					// tritt fall ein
					if(iLonelyTime<iLonelyTimeRow) {
						iLonelyTimeRow = iLonelyTime;
					}
				}
			}
			
			// 9999 stays as the value when no column is confirmed, so this check fails and nothing
			// is marked.
			if(iLonelyTimeRow>0 && iLonelyTimeRow<ProcessRoster.rostertableT.size()) {
				// auf ok prüfen via bOkAsFollowingRow
				boolean bMayBe = bOkAsFollowingRow.get(iLonelyTimeRow);
				if(bMayBe) {
					// Everything from the earliest confirmed row down is deleted. For example, row
					// 7 in a 10-row table gives 3 rows.
					iLonelyTimeRows2Del = ProcessRoster.rostertableT.size()-iLonelyTimeRow;
					log("found row "+iLonelyTimeRow+" as lonely time row! iLonelyTimeRows2Del: "+iLonelyTimeRows2Del);
				}
			} else {
				log("no lonely time row identified.");
			}
		}
		
		
		int rows2del = 0;
		boolean bCouldBe;
		boolean bMayBe;
		boolean bEmptyRow;
		boolean bMemoRow;
		
		
		// prüfe höchstens die letzten 3 reihen
		int irowsMay2del = 0;
		int irow;
		int iMaxRows = Math.min(3, ProcessRoster.rostertableT.size());
		// Checks at most the last three rows from the bottom. The loop stops at the first row
		// holding a plain time or other text, so only a solid block of summary rows is cut.
		for(int i=1;i<=iMaxRows;i++) {
			irow = ProcessRoster.rostertableT.size()-i;
			bCouldBe = bCouldBeBlockTimeRow.get(irow);
			bMayBe = bOkAsFollowingRow.get(irow);
			bEmptyRow = bEmptyRows.get(irow);
			bMemoRow = bMemoRows.get(irow);
			
			// leicht vorgriff auf 3 zeilen delete
			if(bEmptyRow || bMemoRow) {
				if(irowsMay2del>rows2del) {
				  rows2del = irowsMay2del;
				}
			}
			
			// hart cut
			if(!bMayBe) {
				break;
			}
			irowsMay2del = i;
			if(bCouldBe) {				
				rows2del = i;
			}
		}
		
		// möglich nur bei lonely time row mit glatterreihe
		if(iLonelyTimeRows2Del>rows2del) {
			log("fond more lonely time rows to delete than normal matrix tim ebreak method!");
			rows2del = iLonelyTimeRows2Del;
		}
		
		// finale loop
		setPhase("clearing futile rows..");
		if(rows2del>0) {
			log("deleting "+rows2del+" summary time rows (e.g. Block, Duty, Rest, Credit):");
		}
		int iNewSize = ProcessRoster.rostertableT.size()-rows2del;
		
		// prüfe letzte Zeile als memo row
		int iMemoRow = bMemoRows.lastIndexOf(true);
		boolean bLastIsMemoRow = false;
		if((ProcessRoster.rostertableT.size()-1)==iMemoRow) bLastIsMemoRow = true;
		
		boolean bLastRowIsEmpty = bEmptyRows.get(bEmptyRows.size()-1);
		// Drains the table from the bottom until the computed summary rows are gone and the last
		// row is neither empty nor the memo row. The memo and empty flags are re-read after every
		// removal, so several trailing memo or empty rows are all consumed.
		while((ProcessRoster.rostertableT.size()>iNewSize)||bLastRowIsEmpty||bLastIsMemoRow) {
			irow = ProcessRoster.rostertableT.size()-1;
			ArrayList<String> alRow = ProcessRoster.rostertableT.get(irow);
			
			if(ProcessTools.bIsMemoRow(alRow)) {
				log("memo row "+irow+": "+alRow.toString());
			} else {
				log("deleting row "+irow+": "+alRow.toString());
			}
			
			// global var-befüllung
			if((ProcessRoster.rostertableT.size()-iNewSize)==3) {
				ProcessRoster.alRestTimeRow = alRow;
			} else if((ProcessRoster.rostertableT.size()-iNewSize)==2) {
				ProcessRoster.alDutyTimeRow = alRow;
			} else if((ProcessRoster.rostertableT.size()-iNewSize)==1) {
				ProcessRoster.alBlockTimeRow = alRow;
			} else if(bLastIsMemoRow) {
				ProcessRoster.alMemoRow = alRow;
			}
			
			ProcessRoster.rostertableT.remove(irow);			
			bEmptyRows.remove(irow);
			bMemoRows.remove(irow);
			
			// auch leere zeilen rauspopen
			if((ProcessRoster.rostertableT.size()-1)==iMemoRow) {
				bLastIsMemoRow = true;
			} else {
				bLastIsMemoRow = false;
			}
			bLastRowIsEmpty = bEmptyRows.get(bEmptyRows.size()-1);
		}
		
		// memo row muss jetzt entfernt sein
		if(iMemoRow>1 && ProcessRoster.rostertableT.size()>iMemoRow) {
			logerr("failed to extract memo row; iMemoRow: "+iMemoRow+", iRows: "+(ProcessRoster.rostertableT.size()-1));
		}
		
					
		
		int iNewNoDutyDays = -1;
		for(ArrayList<String> alRow: ProcessRoster.rostertableT) {
			// Records the last row that is not wider than the date count. A positive result is
			// reported as an error through logerr, which always throws.
			if(alRow.size()<=iNoDutyDays) {
				iNewNoDutyDays = alRow.size()-1;
			}
		}
		if(iNewNoDutyDays>0) {
			logerr("found improper duty columns disparity!");
		}
		
		// matrix raus (reihen in kolonnen umsetzen)
		
		for(ArrayList<String> alRow: ProcessRoster.rostertableT) {
			
			// Transposes rows into rostertable columns, one list per date column, appending to
			// columns already present.
			for(int jcol=0;jcol<alRow.size();jcol++) {
				String sEntry = alRow.get(jcol);
				if(ProcessRoster.rostertable.size()>jcol) {
					// bereits erstellt, füge an
					ProcessRoster.rostertable.get(jcol).add(sEntry);
				} else {
					// erstelle
					ArrayList<String> saColumn = new ArrayList<String>();
					saColumn.add(sEntry);
					ProcessRoster.rostertable.add(saColumn);
				}
			}
		}
		
		// logic: walk through columns
		setPhase("building duty stram..");
		ArrayList<String> column;
		ArrayList<String> alElement;
		String sElement;
		boolean endofelement;
		for(int jcolumn=0;jcolumn<ProcessRoster.rostertable.size();jcolumn++) {
			column = new ArrayList<String>();
			column = ProcessRoster.rostertable.get(jcolumn);
			
			Long lColumnDate;
			try {
				// alColumnDates may hold fewer entries than there are columns. The catch then
				// skips that column after logging.
				lColumnDate = ProcessRoster.alColumnDates.get(jcolumn);
				alElement = new ArrayList<String>();
				boolean lastline; boolean empty; boolean whitespace;
				for(int jrow=0;jrow<column.size();jrow++) {					
					sElement = column.get(jrow).trim();
					empty = sElement.isEmpty();
					whitespace = sElement.matches("\\s+");
					lastline = false;
					// An empty cell or the column's last cell closes the current element. Each
					// element is stored together with its column date.
					if(jrow>=column.size()-1) lastline = true;
					
					if(!empty && !whitespace) alElement.add(sElement);
					
					// leere zeile oder letzte zeile beendet ein element
					endofelement = false;
					if(empty || whitespace || lastline) endofelement = true;
					boolean hasElement = false;
					if(alElement.isEmpty()==false) hasElement = true;
					if(endofelement && hasElement) {
						// create element
						ProcessRoster.alElements.add(alElement);
						ProcessRoster.alDate.add(lColumnDate);
						// reset
						alElement = new ArrayList<String>();
					}
				}
				
			} catch(Exception e) {
				log("Error extracting Dutytime: "+e.toString());
			}
			
		}
		log("DutyStream extracted");
	}	// end go
	
	void setPhase(String sNewPhase) {
		sPhase = sNewPhase;
		iProgress = iProgress + 1;
	}
	
	// HILFSFUNKTIONEN:
	public void log (String text) {
		ProcessTools.log(LOG_TAG, text);
	}
	
	public void logerr (String text) throws ProcessRoster.ProcessException {
		// Always throws, so every logerr call ends go().
		String sError = LOG_TAG +" ("+ProcessRoster.sPhase+")"+"\nError Message:\n"+text;
		ProcessTools.log(ProcessTools.LOG_TAG_ERR, sError);
		// benachrichtigen
		throw new ProcessRoster.ProcessException(sError);
	}	
}

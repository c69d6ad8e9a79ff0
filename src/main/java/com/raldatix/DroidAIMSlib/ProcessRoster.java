/*
 * Runs one pass of roster analysis. It reads the stored roster HTML from shared preferences and
 * picks a preprocessor by looking for markers in the text. When more than one row ends up in
 * rostertableT, it builds and analyses a duty stream through SQL_Class, ProcessIntermediate and
 * ProcessAnalyse. The working tables and maps are package-visible static fields, and initialise
 * resets them at the start of every doit call. Every failure goes through logerr, which throws
 * ProcessException; doit catches it, records the report, updates the error counters and broadcasts
 * the problem.
 */
package com.raldatix.DroidAIMSlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.raldatix.DroidAIMSpro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

public class ProcessRoster
{
	final static String sSendInSchedule = "\r\n" +
											"\r\n" +
											"If the problem persits, please use the 'Roster Export' function" +
											" and email a copy of your .htm schedule to roster-analysis@mail.example" +
											" to help improving the analysis algorithm.";
	
	static SQL_Class mySQL;
	
	static String	sAirline;
	
	static Context ourContext;	
	
	static ProcessTools	myTools;
		
	static String TYPE_FL = "FL";
	static String TYPE_DH = "DH";
	static String TYPE_NN = "NN";
	static String TYPE_CI = "CI";
	static String TYPE_CO = "CO";
	static String TYPE_XX = "XX";
	static String TYPE_SD = "SD";
	 
	SharedPreferences savedData;

	static SharedPreferences.Editor sp_editor;	
	
	static Integer iYear = null;
	
	static boolean 
		bYearBreak = false;

	static Long timestamp;
			
	static ArrayList<Long> 
		alColumnDates = new ArrayList();
				
	static SortedMap<String, String> 
		Codes = null,
		Totals = null,
		Indicators = null;		
		
	static ArrayList<TreeMap<String, String>> 
		DeadHeading = null;
		
	static SortedMap<String, String> 
		Memos = null,
		Expiries = null;
		
	static ArrayList<ArrayList<String>> 
		rostertable = new ArrayList(),
		rostertableT = new ArrayList();

	static ArrayList<String> 
			alRestTimeRow = new ArrayList(),
			alDutyTimeRow = new ArrayList(),
			alBlockTimeRow = new ArrayList(),
			alMemoRow = new ArrayList();		
		
	static ArrayList<Long>
		alDate = new ArrayList();
	static ArrayList<ArrayList<String>> 
			alElements = new ArrayList();
	
	/**
	 * PRCSRST_ERR and PRCSRST_IGN are preference keys. processroster_err accumulates the error
	 * report during a run, and doit treats it being empty as success.
	 */
	static String 
		PRCSRST_ERR = "processroster_err",
		PRCSRST_IGN = "processroster_ignored",
		processroster_ignored = "",
		sPhase = "init..",
		processroster_err = "";
	
	static String LOG_TAG = "PRCSRSTR";
	
	// ProcessRosterBroadcast constants
	static String PROCESSROSTERBROADCAST = "ProcessRoster BroadCast";
	
	
	// progress bar vars
	static int
		iProgressMin = 70,
		iProgressMax = 4;
	/**
	 * Counts setPhase calls since the last initialise.
	 */
	int
		iProgress;
	
	CalendarClass myCal;
	boolean calendarenabled = false;

	
	
	/**
	 * log and logerr go through the static myTools set here, so an instance must be constructed
	 * before either is called. The constructor also clears the stored error and ignored messages
	 * and the SQL error flag in one commit.
	 */
	public ProcessRoster(Context c)
	{
		ourContext = c;
		myTools = new ProcessTools(ourContext);
		log("context created: " + c.toString());
		
		savedData = ourContext.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
		sp_editor = savedData.edit();
		sp_editor.putBoolean("ntf_sql_err", false);
		sp_editor.putString(PRCSRST_ERR, "");
		sp_editor.putString(PRCSRST_IGN, ""); // set both 'ignored' and 'err' to reset messages
		sp_editor.commit();
		
	} // end constructor
	
	/**
	 * Puts every per-run field back to its start state so that data from an earlier run cannot
	 * leak into this one. doit calls it first.
	 */
	void initialise()
	{
		sPhase = 				"init..";
		calendarenabled = 		false;		
		iYear = 				null;
		bYearBreak = 			false;
		timestamp = 			null;
		sAirline = 				null;
		alColumnDates = 		new ArrayList();		
		Codes = 				null;
		Totals = 				null;
		Indicators = 			null;
		DeadHeading = 			null;
		Memos = 				null;
		Expiries = 				null;
		rostertable = 			new ArrayList();
		rostertableT = 			new ArrayList();
		alRestTimeRow = 		new ArrayList();
		alDutyTimeRow = 		new ArrayList();
		alBlockTimeRow = 		new ArrayList();
		alMemoRow = 			new ArrayList();
		alDate = 				new ArrayList();
		alElements = 			new ArrayList();
		processroster_ignored = "";
		processroster_err = 	"";
		iProgress = 			0;
	}
	
	
	/**
	 * Returns true only when no error text was collected. Exceptions from any phase are caught
	 * here and turned into that text rather than being rethrown.
	 */
	public boolean doit() throws ProcessException
	{
		initialise();
		sPhase = "starting..";
		
		processroster_err = "";
		
		// A missing key yields an empty string, which falls through to the empty-roster error.
		String shtml = savedData.getString("roster_utc", ""), 
			_shtml = shtml.toLowerCase(); // lower-case copy for case-insensitive format detection
		
		timestamp = savedData.getLong("timestamp", 0);
		
		sAirline = savedData.getString("airline", "");

		WidgetUpdate myWidgetUpdate = new WidgetUpdate(ourContext);
		
		try 
		{
			calendarenabled = savedData.getBoolean("calendarenabled", false);
						
			String time = new SimpleDateFormat("HH:mm").format(new Date().getTime());
			myWidgetUpdate.updateWidgets("processing roster.. ("+time+")");
			
			if(calendarenabled == true)
				myCal = new CalendarClass(ourContext);							
			
			// pre processing
			if(shtml != null && !shtml.isEmpty())
			{
				// The broken-format marker is tested first, so such a roster is rejected even if
				// it also contains one of the markers tested below. The new format is tested
				// before the classic one.
				if(_shtml.contains("<style xml:space=\"preserve\" type=\"text/css\"><![CDATA[".toLowerCase()))
				{ // formatting - broken
					logerr("broken roster format - unable to analyse..");
					
				}
				else if(_shtml.contains("<td class=")) 
				{ // new format
					setPhase("pre processing (new format)..");
					PreProcess_new prePro = new PreProcess_new( ourContext);
					prePro.go(shtml);					
					
				}				
				else if(_shtml.contains("<DIV STYLE=\"top:".toLowerCase()) || _shtml.contains("<div style=\"position:absolute;top:")) 
				{ // classical
					setPhase("pre processing (classic format)..");
					PreProcess_classic prePro = new PreProcess_classic( ourContext);
					prePro.go(shtml);
				}
				else
				{
					
					// Both branches call logerr, which throws, so an unrecognised roster ends the
					// try block here.
					if (_shtml.contains("No roster stored.".toLowerCase()))
						logerr("No info stored in roster.");
					else
						logerr("Unable to determin format version of detailed schedule.");
				}
			}
			else
				logerr("Error: Empty Roster!!!");
			
			
			// go forth if we found a rostertableT
			if(rostertableT.size() > 1) 
			{	// main processing
				setPhase("building duty stream..");
				
				// mySQL is created only on this path, so the finally block tests it for null
				// before closing.
				mySQL = new SQL_Class(ourContext);								
								
				ProcessIntermediate interPro = new ProcessIntermediate(ourContext);
				interPro.go();	
				
				// consistency check: the duty stream must not be empty
				if(alElements == null || alElements.isEmpty() || alDate == null || alDate.isEmpty())
				{
					// logerr throws, so an empty duty stream skips the analysis and the deletion
					// below.
					logerr("Created duty stream is empty.");
				}
				
				setPhase("analysing duty stram..");
				ProcessAnalyse analPro = new ProcessAnalyse(ourContext);
				analPro.analyzeDutyStream();
				
				// The log line reads the period bounds from lRosterPeriod indexes 0 and 1.
				mySQL.deleteDuties();				
				log("### RosterPeriod: "+mySQL.long2Date(mySQL.lRosterPeriod[0]) +" - "+ mySQL.long2Date(mySQL.lRosterPeriod[1]));
			}	
			else
			{
				logerr("No data found in rostertablteT");
			}
		} 
		catch (ProcessException e) 
		{ 
			
			// Expected failures raised by logerr land here. The framed message becomes the report
			// that broadcastProblem stores.
			processroster_err += "\r\n" + "##############";
			processroster_err += "\r\n" + "# roster exception #";
			processroster_err += "\r\n" + "##############";
			processroster_err += "\r\n" + e.getMessage(); 
			processroster_err += "\r\n" + "##############";
			processroster_err += "\r\n" + "\r\n";
						
			// Increments the recent-error counter and zeroes the success streak in a single
			// commit.
			int iNoOfRecentUpdateErrors = savedData.getInt("iNoOfRecentUpdateErrors", 0);
			sp_editor.putInt("iNoOfRecentUpdateErrors", ++iNoOfRecentUpdateErrors);
			
			sp_editor.putInt("iNoOfSuccessfulUpdatesSinceLastErrror", 0);
			sp_editor.commit();
		} 
		catch (Exception e) 
		{
			// Any other exception is reported with its message and cause in the same way and
			// updates the same counters.
			e.printStackTrace();
			
			processroster_err += "\r\n" + "###############";
			processroster_err += "\r\n" + "# unknown exception #";
			processroster_err += "\r\n" + "###############";
			processroster_err += "\r\n" + e.getMessage(); 					
			processroster_err += "\r\n" + "---------------";
			processroster_err += "\r\n" + " Cause:";
			processroster_err += "\r\n" + e.getCause(); 			
			processroster_err += "\r\n" + "###############";
			processroster_err += "\r\n" + "\r\n";
			
			int iNoOfRecentUpdateErrors = savedData.getInt("iNoOfRecentUpdateErrors", 0);
			sp_editor.putInt("iNoOfRecentUpdateErrors", ++iNoOfRecentUpdateErrors);
						
			sp_editor.putInt("iNoOfSuccessfulUpdatesSinceLastErrror", 0);
			sp_editor.commit();			
		}
		finally
		{ // cancel notif
			// 101 lies outside 0..99, so this cancels the progress notification after both success
			// and failure.
			showProgressBar("finished.", 101);
			if (mySQL != null) mySQL.close();
		}
		
				
		// * finalize *

		boolean bNoProb = this.processroster_err.isEmpty();
		// In the shown code, only the two catch blocks write to processroster_err after
		// initialise, so it is empty exactly when no exception was caught.
		if(bNoProb)
		{
			log("# # # # # # # # # # # # #");
			log("ProcessRoster: All OK! :o)");
			log("# # # # # # # # # # # # #");
		}
		else
		{	
			// set error
			this.broadcastProblem();
		}
		
		// The widget text is refreshed whether or not the run failed.
		String time = new SimpleDateFormat("HH:mm").format(new Date().getTime());
		myWidgetUpdate.updateWidgets("!!updated: "+time);		
		
		return bNoProb;
	}
	
	
	
	
	/*
	 * Helpers
	 */
	
	private String trim(String str)
	{
		// Replaces non-breaking spaces with plain spaces before trimming, because trim removes
		// only characters up to U+0020.
		return str.replaceAll("\u00A0", " ").trim();
	}

	/**
	 * The error is committed under PRCSRST_ERR before the broadcast is sent, so a receiver that
	 * reads preferences on arrival finds the new text.
	 */
	private void broadcastProblem()
	{		
		// store the error for the GUI
		sp_editor.putString(PRCSRST_ERR, processroster_err);
		sp_editor.commit();
		
		Intent broadcastintent = new Intent();
		broadcastintent.setAction(PROCESSROSTERBROADCAST);		
		ourContext.sendBroadcast(broadcastintent);	
	}	

	void setPhase(String sNewPhase)
	{
		sPhase = sNewPhase; 
		
		// progress bar
		iProgress++;					
		log("setPhase: " + sPhase + " (" + iProgress + ")");
		
		// For example, a third call gives round(3 / 4 * 100) = 75.
		int iProgBarProgress = java.lang.Math.round(((float)iProgress / iProgressMax) * 100f);
		
		this.showProgressBar("analysing schedule:\n" + sNewPhase, iProgBarProgress);
	}
			
	/**
	 * A progress from 0 to 99 draws or redraws the ongoing notification. Any other value cancels
	 * it.
	 */
	private void showProgressBar(String text, int progress)
	{
		NotificationManager progressNotificationManager;
		Notification progressnotification;
		
		progressNotificationManager = (NotificationManager) ourContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// A fixed ID makes each notify call replace the previous progress notification and lets
		// cancel remove it.
		int PROGRESS_ID = 45656165;
		
		// Notifications drawing progress bar
		
		if(progress < 100 && progress >= 0)
		{
			progressnotification = new Notification (R.drawable.ic_droidaims, "analysing roster..", java.lang.System.currentTimeMillis());
			// The ongoing flag keeps the notification from being swiped away while work is in
			// progress.
			progressnotification.flags |= Notification.FLAG_ONGOING_EVENT;
			//make a custom View for the progress bar
			progressnotification.contentView = new RemoteViews(ourContext.getPackageName(),R.layout.progressbar);
			
			//Set text on a TextView
			progressnotification.contentView.setTextViewText(R.id.status_text, text);
								
			//Set the ProgressBar
			progressnotification.contentView.setProgressBar(R.id.status_progress, 100, progress, false);
			
			Intent notificationintent = new Intent(ourContext, Main.class);
			// Tapping the notification opens Main.
			PendingIntent pendingnotificationIntent = PendingIntent.getActivity(ourContext, 0, notificationintent, 0); 
		
			progressnotification.contentIntent = pendingnotificationIntent; 
			
			progressNotificationManager.notify(PROGRESS_ID , progressnotification);
		}
		else
		{  // clear
			log("showProgressBar - progress: " + progress);
			progressNotificationManager.cancel(PROGRESS_ID);
		}
	}
	
	public static void log(String text)
	{
		myTools.log(LOG_TAG, text);
	}
	
	/**
	 * Prefixes the message with the tag and the current phase, writes it to the error log and
	 * always throws. Callers therefore never continue past this call.
	 */
	public void logerr(String text) throws ProcessException
	{
		String sError = LOG_TAG + " (" + sPhase + ")" + "\n" + "Error Message:" + "\n" + text;
		myTools.log(ProcessTools.LOG_TAG_ERR, sError);
		throw new ProcessException(sError);
	}	

	public static class ProcessException extends Exception 
	{ 	  
		  public ProcessException() 
		  {
		    super();
		  }
		  
		  public ProcessException(String message) 
		  {
		    super(message);
		  }
	}	
	
}

/*
 * Home-screen widget provider that records in the shared preferences whether any widget exists and
 * decides, on each update, whether a roster download may run. onUpdate reads stored settings and
 * walks an ordered chain of checks, where the first failing check writes a message through
 * WidgetUpdate. Only when every check passes and a network is up does it store the start date and
 * day count through setWidgetDateOption, clear confirmchanges and start UpdateService.
 * setWidgetDateOption reads the static savedData, which onUpdate assigns beforehand.
 */
package com.raldatix.DroidAIMSlib;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class WidgetProvider extends AppWidgetProvider {
	private Context myContext;
	private String sAirline;
	private static final String LOG_TAG = "WDGPRV";
	/**
	 * Static preferences handle reassigned by each callback; setWidgetDateOption depends on it
	 * already being set.
	 */
	static SharedPreferences savedData;	
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		savedData = context.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor sp_editor = savedData.edit();
        // commit writes synchronously, so the flag is stored before the callback returns.
        sp_editor.putBoolean("WIDGETENABLED",true);
        sp_editor.commit();
		Log.d(LOG_TAG,"onEnabled");
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		savedData = context.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor sp_editor = savedData.edit();
        // Cleared when the last widget instance is removed, mirroring the flag set in onEnabled.
        sp_editor.putBoolean("WIDGETENABLED",false);
        sp_editor.commit();
		Log.d(LOG_TAG,"onDisabled");
	}
	
	  @Override 
	  public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
			  int[] appWidgetIds) {
		String sTimestamp = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
		myContext = context;
        savedData = myContext.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);        
		savedData.getString("sTimes","2");
		long timestamp = savedData.getLong("timestamp", 0);
		sAirline = savedData.getString("airline","");
		// first need to check some conditions before proceeding with update:
		//check if licensecheck was ok
		Boolean bLastLicCheckOK = savedData.getBoolean("LastLicCheckOK", false);
		// in case user could still get into options without license-check, we should catch this here
		Boolean bLastOptionsOK = savedData.getBoolean("LastOptionsOK", false);
		//get pro version status:
		Boolean bProVersion = savedData.getBoolean("bProVersion",false);
		Boolean bPrcsrstr = savedData.getBoolean("processroster",true);
        WidgetUpdate myWidgetUpdate = new WidgetUpdate(myContext);
        int updateinterval = savedData.getInt("updateinterval", 3);
        long lastupdate = savedData.getLong("timestamp", 0);
        // The interval in hours is turned into milliseconds minus half an hour; for example, 3
        // hours gives (10800 - 1800) * 1000 = 9000000 ms, so the next download is allowed 2.5
        // hours after the last one.
        long nextupdate = lastupdate+(updateinterval*3600-1800)  * 1000; // be generous by 30m
        
        //get network status:
        ConnectivityManager cm = 
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        
        // Check conditions for autoupdate, if fails then display error message .
        if (!bPrcsrstr) {
        	Log.d("WidgetProvider", "Roster Processing Disabled");
        	myWidgetUpdate.setWidgetTexts("Widget function N/A","'Process New Rosters' needs to be enabled.",sTimestamp);
        } else if ( sAirline.equals("") || sAirline.equals("0")) {
    		Log.d("WidgetProvider", "No Airline Set");
    		myWidgetUpdate.setWidgetTexts("autoupdate error","No Airline set",sTimestamp);
    	} else if ( !sAirline.equals("ber") && !bProVersion) {
    		Log.d("WidgetProvider", "N/A for Non Pro version");
    		myWidgetUpdate.setWidgetTexts("autoupdate n/a.","For use with " + sAirline + " please get PRO version via google play",sTimestamp);
        } else if (updateinterval == 0) {
        	Log.d("WidgetProvider", "autoupdate option disabled");
        	// none was selected as update interval
   			myWidgetUpdate.updateWidgets("autoupdate option disabled");
        } else if (! bLastLicCheckOK) {
       		Log.d("WidgetProvider", "LastLicCheck not OK!!");
       		myWidgetUpdate.setWidgetTexts("autoupdate error","The last license check failed. Please run a manual update from main App first to revalidate your license.",sTimestamp);
        } else if (! bLastOptionsOK) {
       		Log.d("WidgetProvider", "LastOptions not OK!!");
       		myWidgetUpdate.setWidgetTexts("autoupdate error","Problem with your input data detected. Please run a manual update from main App first.",sTimestamp);
        } else if ( timestamp <= 0) { 
        	Log.d("WidgetProvider", "no first update done yet..?!?");
        	myWidgetUpdate.setWidgetTexts("autoupdate error","Please run the first update via the Main App",sTimestamp);
        } else if (nextupdate > new Date().getTime()) {
  			Log.d("WDGPRV", "too early for updating. Next update not before "+new SimpleDateFormat("dd/MM HH:mm").format(nextupdate));
  			myWidgetUpdate.updateWidgets("next duty:");
  		} else if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			Log.d("WDGPRV", "let's update now..");
			// This run's date range is stored before the service starts.
			setWidgetDateOption(); // setup according calendar dates for this run
			//setting confirmchanges to false
			SharedPreferences.Editor sp_editor = savedData.edit();
	        sp_editor.putBoolean("confirmchanges",false);
	        sp_editor.commit();
        	// start UpdateService for the roster download
  			myContext.startService(new Intent(context, UpdateService.class));

  		} else {
       		Log.d("WidgetProvider", "No internet connection");
       		myWidgetUpdate.updateWidgets("no internet connection");
        }
  }
	
	/**
	 * Derives the download range from the start-date option and writes sDays, sCal1 and sCal1_UTC
	 * back to the preferences; option 0 and unknown values keep the stored start date and copy it
	 * unchanged as the UTC date.
	 */
	public void setWidgetDateOption() {
// loadpreferences
		int iDays = savedData.getInt ("iDays", 31);
		String sCal1 = savedData.getString ("sCal1", "01/01/2012");		
		int iTimes = savedData.getInt("iStartDateOption",1); 
        String sCal1_utc = sCal1; 
 // Calculation settings
        if (iDays < 7) iDays = 7;
        Long lNow=new Date().getTime();
        TimeZone tzUTC = TimeZone.getTimeZone("UTC");
        TimeZone timezone;
        // Option 0 computes dates in UTC; every other option uses the device zone.
        if (iTimes == 0) timezone = TimeZone.getTimeZone("UTC");
        else timezone = TimeZone.getDefault();
        
 // Start dateFormatting
        switch (iTimes) {
        case 1: 
        	// start date is today
        	SimpleDateFormat dateFormat2Day = new SimpleDateFormat("dd/MM/yyyy");
        	dateFormat2Day.setTimeZone(timezone);
        	// The local and UTC dates can differ near midnight; for example, 00:30 local time in a
        	// UTC+2 zone is 22:30 UTC on the previous day, so the two stored dates differ by one
        	// day.
        	sCal1 = dateFormat2Day.format(lNow);
			dateFormat2Day.setTimeZone(tzUTC);
        	sCal1_utc = dateFormat2Day.format(lNow);
        	break;
        case 2: 
 // if month is selected do following: cal1 is set to first day of this month
        	SimpleDateFormat dateFormatMonth = new SimpleDateFormat("01/MM/yyyy");
        	dateFormatMonth.setTimeZone(timezone);
        	sCal1 = dateFormatMonth.format(lNow);
        	sCal1_utc = sCal1;
 // total days is set to number of days in current month
        	Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(timezone);
            // Uses the length of the current month in the chosen zone, for example 30 for a 30-day
            // month.
            iDays = calendar.getActualMaximum(Calendar.DATE);
        	break;
 // custom start date from the stored day, month and year
        case 3:
        	int iYear = savedData.getInt ("iYear", 2012);
        	int iMonth = savedData.getInt("iMonth", 1);
        	int iDay = savedData.getInt("iDay", 1);
        	// Zero-pads the stored parts, so day 5 and month 3 become "05/03/" followed by a
        	// four-digit year.
        	sCal1 = String.format("%02d/%02d/%04d",iDay,iMonth,iYear);
        	sCal1_utc = sCal1;
        	break;
        default:
        	break;
 		}
        // The day count is stored as a string, unlike the integer iDays that it was read from.
        String sDays = String.valueOf(iDays);
		SharedPreferences.Editor sp_editor = savedData.edit();
        sp_editor.putString("sDays",sDays);
        sp_editor.putString("sCal1", sCal1);
        sp_editor.putString("sCal1_UTC", sCal1_utc);
        sp_editor.commit();
	}
	
}

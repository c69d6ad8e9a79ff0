/*
 * Refreshes every home-screen widget registered for WidgetProvider. updateWidgets fills each
 * widget from the next duty read through SQL_Class, while setWidgetTexts writes three
 * caller-supplied strings instead. Both methods share one lazily built PendingIntent that opens
 * Main when the widget is tapped. log sends each message to logcat and appends it, with a time of
 * day, to a text file on external storage.
 */
package com.raldatix.DroidAIMSlib;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;

import com.raldatix.DroidAIMSpro.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class WidgetUpdate {

	private static final String LOG_TAG = "WDG_UPD";
	static SharedPreferences savedData;
	private PendingIntent pendingWidgetIntent = null;
	/**
	 * Set to true here and never changed in this class, so every log call also writes to the file.
	 */
	private Boolean LOGENABLED = true;
    private final Context myContext;
	String sAirline;

	/**
	 * Logging before the context is stored works because log does not read myContext.
	 */
	public WidgetUpdate(Context c) {
	    log("WidgetUpdate(Context c)");
	    this.myContext = c;
	}
	
	public void updateWidgets(String widgetinfo) {
		log("UpdateService - updateWidgets");
		ComponentName thisAppWidget = new ComponentName(myContext.getPackageName(), WidgetProvider.class.getName());    
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(myContext);        
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		for (int appWidgetID : appWidgetIds) {

			// Built only on the first widget of the first call, then reused by both update methods
			// for as long as this instance lives.
			if (pendingWidgetIntent == null) {
			    Intent intent = new Intent(myContext, Main.class);
			    pendingWidgetIntent = PendingIntent.getActivity(myContext, 0,
			            intent, 0);
			}

			RemoteViews updateViews = new RemoteViews(myContext.getPackageName(),
					R.layout.widget); 
			updateViews.setOnClickPendingIntent(R.id.widget_layout, pendingWidgetIntent);
			
			// Any status text containing "updated" becomes the label "next duty:". Because the
			// parameter itself is reassigned, later widgets in the loop also see the label.
			if (widgetinfo.contains("updated")) {
				widgetinfo = "next duty:";
			}
			updateViews.setTextViewText(R.id.tvwidgetinfo, widgetinfo);
			// Stays -1 when the hour count does not fit in an int, so the text then reads
			// "updated: -1 h ago".
			int iHoursAgo = -1;

			// A database or parse failure is only logged. The widget is still pushed with whatever
			// texts were set before the failure.
			try {
				SQL_Class mySQL = new SQL_Class (myContext); // open database
				HashMap<String, String> nextdutyMap = mySQL.getnextDuty();
				mySQL.close();  // close database again      
				if (nextdutyMap != null) {
					
					String widgettext = nextdutyMap.get("sDuty");
					String sTimestamp = nextdutyMap.get("sTimestamp");
					
					updateViews.setTextViewText(R.id.tvwidget, widgettext);
					updateViews.setTextColor(R.id.tvwidget, myContext.getResources().getColor(R.color.LightGrey));
					
					Long lTimestamp = Long.parseLong(sTimestamp);
					log("sTimestamp: "+ sTimestamp+"parsed into: "+lTimestamp);
					// Integer division by 3,600,000 ms truncates toward zero. For example,
					// 5,400,000 ms ago gives 1 hour, and a future timestamp gives zero or a
					// negative value.
					Long lHoursAgo = ( (System.currentTimeMillis() - lTimestamp) / ((long) 1000 * 60 * 60));
					if (lHoursAgo > Integer.MIN_VALUE && lHoursAgo < Integer.MAX_VALUE) { // only take values that fit into an int
						iHoursAgo = lHoursAgo.intValue();
					} 
					
					log("lHoursAgo: " + lHoursAgo + " => iHoursAgo: "+ iHoursAgo);
					String widgettimestamp = String.format("updated: %d h ago", iHoursAgo);
					updateViews.setTextViewText(R.id.tvwidgettimestamp, widgettimestamp);
					
					// Over 24 hours shows red and 13 to 24 hours shows orange. For example,
					// exactly 24 shows orange and exactly 12 shows grey.
					if (iHoursAgo > 24) {
						updateViews.setTextColor(R.id.tvwidgettimestamp, myContext.getResources().getColor(R.color.Red));
					} else if (iHoursAgo > 12) {
						updateViews.setTextColor(R.id.tvwidgettimestamp, myContext.getResources().getColor(R.color.Orange));
					} else {
						updateViews.setTextColor(R.id.tvwidgettimestamp, myContext.getResources().getColor(R.color.LightGrey));
					}  
					
				} else {
					// The timestamp text and colour are left as the layout defines them.
					updateViews.setTextViewText(R.id.tvwidget, "No Data stored yet.\r\nPlease run a manual update to initialise the database.");
				}
			}  catch (Exception e) {
				log("error in WidgetUpdate: \n"+e);
			}


			// Runs for each widget even when the block above threw, so the tap action and info
			// text are always applied.
			appWidgetManager.updateAppWidget(appWidgetID, updateViews);

		}
	}

	public void setWidgetTexts(String sInfo, String sText, String sTimestamp) {
		ComponentName thisAppWidget = new ComponentName(myContext.getPackageName(), WidgetProvider.class.getName());    
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(myContext);        
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		for (int appWidgetID : appWidgetIds) {
			if (pendingWidgetIntent == null) {
			    Intent intent = new Intent(myContext, Main.class);
			    pendingWidgetIntent = PendingIntent.getActivity(myContext, 0,
			            intent, 0);
			}      

			RemoteViews updateViews = new RemoteViews(myContext.getPackageName(),
					R.layout.widget); 
			updateViews.setOnClickPendingIntent(R.id.widget_layout, pendingWidgetIntent);
			updateViews.setTextViewText(R.id.tvwidget, sText);
			updateViews.setTextViewText(R.id.tvwidgettimestamp, sTimestamp);
			updateViews.setTextViewText(R.id.tvwidgetinfo, sInfo);
			appWidgetManager.updateAppWidget(appWidgetID, updateViews);
		}
	}
	
	public void log(String text) {
		// simple log function
		Log.d(LOG_TAG, text);

		// Each call rebuilds the directory path, opens the file in append mode, writes one line
		// and closes it, so nothing stays open between calls.
		if (LOGENABLED) {  // also write to the log file
			String curtime = new SimpleDateFormat(
					"HH:mm:ss").format(new Date());

			File fDirectory = new File(Environment.getExternalStorageDirectory().toString()+"/DroidAIMS/");
			fDirectory.mkdirs();
			File logFile = new File(fDirectory, "DroidAims_log.txt");   
			if(!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				//true to set append to file flag
				BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
				// The finally block closes the writer even if the append or newLine call throws.
				try {
				buf.append(curtime+": " + text);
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

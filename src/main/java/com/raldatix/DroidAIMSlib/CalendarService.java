package com.raldatix.DroidAIMSlib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/* This Android Service class runs the roster processing.
 * Any exception raised while processing is appended to a saved preference.
 */
public class CalendarService extends Service {
	
	SharedPreferences savedData;		//Used to store saved data
	SharedPreferences.Editor sp_editor; //used to update saved data

	static String PRCSRST_ERR = "processroster_err";
	
	final static String LAST_CAL_SYNC = "lLastCalSync";		//pref name

	final static String LOG_TAG = "CalSrvc";				//For LogCat messages

	Context myCtxt;			//Local copy of the Application Context
	CalendarClass myCal;
	ProcessRoster myProcessRoster = null;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){	
		myCtxt = getApplicationContext();
		savedData = getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE); //Open saved shared Prefs
		sp_editor = savedData.edit();		//open in edit mode for use later
		
		myProcessRoster = new ProcessRoster(myCtxt);
		try {
			myProcessRoster.doit();
		} catch (Exception e) {
			e.printStackTrace();
			// The previous error text is read back and extended, so the preference grows with
			// every failed run until something else clears it.
			String processroster_err = savedData.getString(PRCSRST_ERR, "");
			processroster_err += "\r\n# caught exception #";
			processroster_err += "\r\n# myProcessRoster  #";
			processroster_err += "\r\n"+e.toString();
			sp_editor.putString(PRCSRST_ERR, processroster_err);
			// Commit is synchronous, so the error text is on disk before the method returns.
			sp_editor.commit();
		} finally{
			myProcessRoster = null;
		}
		stopSelf(startId);		// the work is done, the service need not stay
		// START_NOT_STICKY: if the process is killed, the run is not repeated until a new start
		// request arrives.
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {return null;}
	
	public void log(String s){
		Log.d(LOG_TAG, s);			// To LogCat			
		if (Main.LOGENABLED){
			// Only the time of day is written, so lines from different days cannot be told apart
			// in the file.
			String curtime = new SimpleDateFormat("HH:mm:ss").format(new Date());
			File fDirectory = new File(Environment.getExternalStorageDirectory().toString()
					+ "/DroidAIMS/");
			fDirectory.mkdirs();		// Create the dir if it doesn't exist
			File logFile = new File(fDirectory, "DroidAims_log.txt");
			if(!logFile.exists()) {
		   		try {logFile.createNewFile();} catch (IOException e) {e.printStackTrace();}
		   	}
		   	try {								// To Disk
				// Opened in append mode, so each call adds one line and the file is never
				// truncated here.
				BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
		        try {
		        buf.append(curtime + ": " + s);
		        buf.newLine();
		        } finally {
		        buf.close();
		        }
			} catch (IOException e) {e.printStackTrace();}
		}
	}

}

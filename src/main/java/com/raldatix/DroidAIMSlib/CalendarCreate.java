/*
 * Screen where the user picks an account of type com.google and either UTC or the device time
 * zone, then creates the local calendar through CalendarClass.addDroidAIMSCalendar and shows the
 * returned message as a toast. The previous account and time zone choice are read from shared
 * preferences in onCreate and written back in onDestroy, so the form reopens with the last
 * selection.
 */
package com.raldatix.DroidAIMSlib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.raldatix.DroidAIMSpro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CalendarCreate extends Activity {
	Spinner spGoogleAccounts;
	RadioGroup rgCalendarTimeFormat;
	RadioButton rUTC,rDevice;
	Button bCancel;
	Button bCreate;	
	List <String> lAccountNames;
	Account[] accounts;	
	
	private SharedPreferences savedData;
	private SharedPreferences.Editor sp_editor;
	/**
	 * Preference keys for the last chosen account name and time zone choice, where 0 means UTC and
	 * 1 means the device zone.
	 */
	static String CALCREATE_ACCOUNT = "CALCREATE_ACCOUNT";
	static String CALCREATE_TIMEFORMAT = "CALCREATE_TIMEFORMAT";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature (Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.calendarcreate);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_my_calendar);
		setTitle("Create Local Calendar");
	    
	    savedData = getSharedPreferences(Main.PREFS_FILE, MODE_PRIVATE);
	    sp_editor = savedData.edit();
	    
		// get UI elements
		spGoogleAccounts = (Spinner)findViewById(R.id.spGoogleAccounts);
	    rgCalendarTimeFormat = (RadioGroup)findViewById(R.id.rgCalendarTimeFormat);
	    rUTC  = (RadioButton)findViewById(R.id.rUTC);
	    rDevice = (RadioButton)findViewById(R.id.rDevice);  	    
	    bCancel = (Button)findViewById(R.id.bCalCreateCancel);
	    bCreate = (Button)findViewById(R.id.bCalCreateCreate);
	    

	    
	    // get list of possible google account
	    accounts = AccountManager.get(this).getAccountsByType("com.google");
	    
	    lAccountNames = new ArrayList<String>();
	    // With no matching account, the only list entry is an error text and both the spinner and
	    // the create button are disabled.
	    if (accounts.length<=0) {
	    	bCreate.setEnabled(false);
	    	spGoogleAccounts.setEnabled(false);
	    	lAccountNames.add("error: no suitable account found.");
	    } else {
	    	int i=0;
	    	for (i=0;i<accounts.length;i++) {
	    		lAccountNames.add(accounts[i].name);
	    	}
	    }

	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, lAccountNames);
	    
	    // Drop down layout style - list view with radio button
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // attaching data adapter to spinner
	    spGoogleAccounts.setAdapter(dataAdapter);
	    
	    String sAccount = savedData.getString(CALCREATE_ACCOUNT,null);
	    // A saved name that is missing or no longer in the list gives -1 from indexOf and falls
	    // back to the first entry.
	    int iPos = lAccountNames.indexOf(sAccount);
	    if (iPos<0) {iPos = 0;}
	    spGoogleAccounts.setSelection(iPos);
	    
	    TimeZone tzDevice = TimeZone.getDefault();
	    String sDeviceTimeZone = tzDevice.getDisplayName();
	    // Uses the raw offset in whole hours, so daylight saving is not included and fractions are
	    // dropped: an offset of 19800000 ms gives 19800000/1000/60/60 = 5, shown as "UTC +5".
	    String sRawOffset = String.format("UTC %+d", (tzDevice.getRawOffset()/1000/60/60));
	    rDevice.setText("Device ("+sDeviceTimeZone+", "+sRawOffset+")");
	    if (savedData.getInt(CALCREATE_TIMEFORMAT,0)<1) {rgCalendarTimeFormat.check(R.id.rUTC);} 
	    else {rgCalendarTimeFormat.check(R.id.rDevice);}
	    
		bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				finish();
			}
		});	    
		
		bCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				TimeZone tzCalendar;

				if (rgCalendarTimeFormat.getCheckedRadioButtonId()==R.id.rDevice){
					tzCalendar = TimeZone.getDefault();
				} else {
					tzCalendar = TimeZone.getTimeZone("UTC");
				}

				// ArrayAdapter item ids equal list positions, and names were added in the order of
				// accounts, so the id indexes the matching Account directly; a negative id is
				// reported as a failure.
				int iSelectedAcc = (int)spGoogleAccounts.getSelectedItemId();
				if ( (iSelectedAcc==Long.MIN_VALUE ) || (iSelectedAcc<0) ) { 
					Toast.makeText(CalendarCreate.this, "Failed to register new calendar", Toast.LENGTH_LONG).show();
				} else {
					// create new calendar
					Account accot = accounts[iSelectedAcc];
					CalendarClass myCalClass = new CalendarClass(CalendarCreate.this);
					String report = myCalClass.addDroidAIMSCalendar(accot, tzCalendar.getID());
					Toast.makeText(CalendarCreate.this, report, Toast.LENGTH_LONG).show();
				}
				// The screen closes after either outcome; the toast carries the result.
				finish();
			}
		});
	}
	
	/**
	 * Saves the time zone choice and the selected spinner text for the next visit; with no
	 * accounts, the saved text is the error entry, which later matches nothing real.
	 */
	protected void onDestroy() {
		super.onDestroy();
		
		if (rgCalendarTimeFormat.getCheckedRadioButtonId()==R.id.rDevice){
			sp_editor.putInt(CALCREATE_TIMEFORMAT,1);
		} else {
			sp_editor.putInt(CALCREATE_TIMEFORMAT,0);
		}
		String sAccountName = (String)spGoogleAccounts.getSelectedItem();
		sp_editor.putString(CALCREATE_ACCOUNT, sAccountName);
		
		sp_editor.commit();
	}	
}

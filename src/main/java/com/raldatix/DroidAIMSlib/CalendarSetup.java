package com.raldatix.DroidAIMSlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raldatix.DroidAIMSpro.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TimeZone;

/**
 * Screen for choosing where roster events go: 1 selects a Google calendar from a spinner, 2 uses a
 * local calendar named DroidAIMS.
 */
public class CalendarSetup extends Activity {
	
	RadioGroup rgCalendarOptions;
	RadioButton rGoogleCal,rLocalCal;
	TextView tvHorizontalLine1,tvHorizontalLine2;
	TextView tvBodyGoogleCal1,tvBodyGoogleCal2;
	Spinner spGoogleCalendars;
	Button bDeleteGoogleEvents;
	TextView tvBodyLocalCal;
	Button bDeleteLocalCalendar,bCreateLocalCalendar;
	TextView tvStatusLine;
	Button bTest;				//Test add+delete event button
		
	ArrayList<LinkedHashMap<String, String>> alCalendars;
	
	private SharedPreferences savedData;	//Used to store saved data
	private SharedPreferences.Editor sp_editor; //used to update saved data
	
	CalendarClass myCalClass;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume so that a calendar created in another activity shows up on
		// return.
		setView();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
	    setContentView(R.layout.calendarsetup);
	    this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_my_calendar);
	    setTitle("Calendar Setup");	    
		//Load SharedPreferences that have been previously loaded 
		savedData = getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE); //Open
		sp_editor = savedData.edit();		//open in edit mode for use later
		//Find the various controls
	    rgCalendarOptions = (RadioGroup)findViewById(R.id.rgCalendarOptions);
	    rGoogleCal = (RadioButton)findViewById(R.id.rGoogleCal);
	    rLocalCal = (RadioButton)findViewById(R.id.rLocalCal);
	    tvHorizontalLine1 = (TextView)findViewById(R.id.tvHorizontalLine1);
	    tvHorizontalLine2 = (TextView)findViewById(R.id.tvHorizontalLine2);
	    tvBodyGoogleCal1 = (TextView)findViewById(R.id.tvBodyGoogleCal1);
	    tvBodyGoogleCal2 = (TextView)findViewById(R.id.tvBodyGoogleCal2);
	    spGoogleCalendars = (Spinner)findViewById(R.id.spGoogleCalendars);
	    bDeleteGoogleEvents = (Button) findViewById(R.id.bDeleteGoogleEvents);
	    tvBodyLocalCal = (TextView)findViewById(R.id.tvBodyLocalCal);
	    bDeleteLocalCalendar = (Button)findViewById(R.id.bDeleteLocalCalendar);
	    bCreateLocalCalendar = (Button)findViewById(R.id.bCreateLocalCalendar);
	    // Repeats the lookup two lines up; the second assignment has no extra effect.
	    bDeleteGoogleEvents = (Button) findViewById(R.id.bDeleteGoogleEvents);
	    tvStatusLine = (TextView)findViewById(R.id.tvStatusLine);
	    bTest = (Button)findViewById(R.id.btest);

	    tvHorizontalLine1.setBackgroundColor(Color.LTGRAY);	//set the rules to grey
	    tvHorizontalLine2.setBackgroundColor(Color.LTGRAY);
	    
	    //Radio button on check changed - save pref and call setView()
	    rGoogleCal.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Only the button being checked saves; the one being unchecked in the same group
				// fires with false and is ignored.
				if(arg1){
					sp_editor.putInt("iCalendarSetup", 1);
					sp_editor.commit();			//Save int pref
					setView();
				}
			}
		});
	    rLocalCal.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
	    	@Override
	    	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
	    		if(arg1){
	    			sp_editor.putInt("iCalendarSetup", 2);
	    			sp_editor.commit();			//Save int pref
	    			setView();
	    		}
	    	}
	    });
	    bDeleteLocalCalendar.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The id comes from a fresh lookup on each click rather than from the value shown
				// by setView.
				int iCalId = myCalClass.getDroidAIMSCalId();
				myCalClass.deleteCalendar(iCalId);
				setView();
			}
	    });
	    bCreateLocalCalendar.setOnClickListener(new Button.OnClickListener(){
			TimeZone tzNewCalendar;
			@Override
			public void onClick(View arg0) {
				//Launch the calendar create activity
				Intent calendarcreate = new Intent("android.intent.action.CALENDARCREATE");
				startActivity(calendarcreate);
			}
	    });
	    bDeleteGoogleEvents.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				//iDeletedEvents should contain <0 (error), 0 (none found), >0 (num of events deleted)
				int iDeletedEvents = myCalClass.deleteDroidAIMSEvents();
				if(iDeletedEvents<0){
					Toast.makeText(CalendarSetup.this, "An unexpected error occured. No events deleted.", Toast.LENGTH_LONG).show();
				}else if(iDeletedEvents==0){
					Toast.makeText(CalendarSetup.this, "No events found which have been created by DroidAIMS.", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(CalendarSetup.this, "Deleted "+iDeletedEvents+" event(s).", Toast.LENGTH_LONG).show();
				}
				setView();
			}
	    });
	    bTest.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				//Add and event, then delete it!
				int iInit = myCalClass.initialise();
				// Any value below 1 is treated as a failed initialise.
				if(iInit<1){	//If something wrong with CalID
					Toast.makeText(CalendarSetup.this, "Test failed.\nCouldn't initialise calendar.", Toast.LENGTH_LONG).show();
				}else{				//CalId ok
					Long lEventID = myCalClass.addTestEvent(); //add event
					if(lEventID==null){	//If cal didn't add correctly...
						Toast.makeText(CalendarSetup.this, "Test failed.\nCouldn't add test event.", Toast.LENGTH_LONG).show();
					}else{			//Event created. Now try to delete it!
						int iRowsDeleted = myCalClass.deleteEvent(lEventID);
						// Exactly one deleted row counts as success; zero, or more than one,
						// counts as a failure.
						if(iRowsDeleted!=1){	//If cal didn't get deleted, tell the user and exit
							Toast.makeText(CalendarSetup.this, "Test failed.\nCouldn't delete test event.", Toast.LENGTH_LONG).show();
						}else{			//Cal created and deleted ok
							Toast.makeText(CalendarSetup.this, "Test successful.", Toast.LENGTH_LONG).show();
						}
					}
		    	}
				setView();
			}
	    });
	    // Created after the listeners are set up but before the first setView, which needs it; the
	    // listeners only use it once they are clicked.
	    myCalClass = new CalendarClass(CalendarSetup.this);
	    setView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void setView(){
		//Make all off, but turn on later when needed
		tvBodyGoogleCal1.setVisibility(View.GONE);
		tvBodyGoogleCal2.setVisibility(View.GONE);
		spGoogleCalendars.setVisibility(View.GONE);
	    bDeleteGoogleEvents.setVisibility(View.GONE);
	    tvBodyLocalCal.setVisibility(View.GONE);
	    bCreateLocalCalendar.setVisibility(View.GONE);
	    bDeleteLocalCalendar.setVisibility(View.GONE);
	    
	    // With nothing saved, the local-calendar option (2) is the default.
	    int iCalendarSetup = savedData.getInt("iCalendarSetup",2);
		switch(iCalendarSetup){
			case 1:		//Look up google calendars
			    // Setting the check can fire the listener, which commits the same value and calls
			    // setView again; the listener does nothing when the value is unchanged.
			    rGoogleCal.setChecked(true);
			    tvBodyGoogleCal1.setVisibility(View.VISIBLE);
			    tvBodyGoogleCal2.setVisibility(View.VISIBLE);
			    spGoogleCalendars.setVisibility(View.VISIBLE);
			    bDeleteGoogleEvents.setVisibility(View.VISIBLE);
			    setCalSpinner();				//Set the spinner controls
	    		break;
			case 2:		//create a local calendar
			    rLocalCal.setChecked(true);
			    tvBodyLocalCal.setVisibility(View.VISIBLE);
			    bCreateLocalCalendar.setVisibility(View.VISIBLE);
			    bDeleteLocalCalendar.setVisibility(View.VISIBLE);
				int iMyCalId = myCalClass.getDroidAIMSCalId();
			    // Only one calendar can exist at a time: Create is disabled while one is found,
			    // and Delete is disabled while none is.
			    if(iMyCalId>0){		//if we get here a cal with name "droidaims" was found
			    	bCreateLocalCalendar.setEnabled(false);
	    	    	bDeleteLocalCalendar.setEnabled(true);
	    	    	SortedMap<String, String> CalDetails = myCalClass.getCalDetails(iMyCalId);
	    	    	StringBuilder sbStatus = new StringBuilder();
	    	    	sbStatus.append("Found local 'DroidAIMS' calendar with ID "+CalDetails.get("_id"));
	    	    	sbStatus.append("\nName: "+CalDetails.get("calendar_displayName"));
	    	    	sbStatus.append("\nTimeZone: "+CalDetails.get("calendar_timezone"));
	    	    	sbStatus.append("\nType: "+CalDetails.get("account_type"));
	    	    	sbStatus.append("\nAccount: "+CalDetails.get("account_name"));
	    	    	tvStatusLine.setText(sbStatus);
		    	}else{
		    		bCreateLocalCalendar.setEnabled(true);
	    	    	bDeleteLocalCalendar.setEnabled(false);
		    		TimeZone tzDevice = TimeZone.getDefault();
		    		String sDisplayName = tzDevice.getDisplayName();
		    		int intTimeZoneRaw = tzDevice.getRawOffset();
		    		// Whole hours only, and without daylight saving: a raw offset of 19800000 ms
		    		// (+5:30) becomes 5.
		    		int iTimeZoneGMTOffset = (intTimeZoneRaw/1000/60/60);
		    		String sGMTOffset = String.format("UTC %+d", iTimeZoneGMTOffset);
		    		
		    		tvStatusLine.setText("No local 'DroidAIMS' calendar found.");
		    	}
	    		break;
		}
	}
	
	static String CALSETUP_SELCAL_NAME = "CALSETUP_SELCAL_NAME";		//key name for selected calendar name (google)
	static String CALSETUP_SELCAL_ID = "CALSETUP_SELCAL_ID";			//key value for selected calendar ID (Google)
	static String CALSETUP_SELCAL_POS = "CALSETUP_SELCAL_POS";			//key value for selected calendar POS (Google)
	/**
	 * Fills the spinner from the Google calendar list and restores the saved selection, falling
	 * back to the last calendar whose name contains DroidAIMS.
	 */
	private void setCalSpinner(){
		int iDefaultPos = 0;
		int iSavedPos = -1;		//position of the saved calendar (by its id) in the current list
		String sSavedId = savedData.getString(CALSETUP_SELCAL_ID,null);
		alCalendars = myCalClass.getGoogleCalendars();
		// list of calendar names for the adapter
        List<String> lCalendarsList = new ArrayList<String>();
        // iterate over the calendars; default to one whose name contains "DroidAIMS"

        Iterator<LinkedHashMap<String, String>> ald = alCalendars.iterator();
        while (ald.hasNext()){
        	LinkedHashMap<String, String> map = ald.next();
        	String sCalName = map.get("calendar_displayName"); //get the calendar display name
        	lCalendarsList.add(sCalName);
        	// indexOf returns the first match, so if two calendars share a display name, the
        	// earlier position is used.
        	if(sCalName.contains("DroidAIMS")) iDefaultPos=lCalendarsList.indexOf(sCalName);
        	if(map.get("_id").equals(sSavedId)) iSavedPos=lCalendarsList.size()-1;
        }
        if(lCalendarsList.isEmpty()){		//If no calendars, turn spinner off
        	// The placeholder makes the spinner list one longer than alCalendars, which is why
        	// onItemSelected checks the size.
        	lCalendarsList.add("No calendar found");
        	spGoogleCalendars.setEnabled(false);
        }else{
        	spGoogleCalendars.setEnabled(true);
        }
        // creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lCalendarsList);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spGoogleCalendars.setAdapter(dataAdapter);
        
        spGoogleCalendars.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				android.util.Log.d("XX", "onItemSelected");
				// Position 0 of the placeholder has no calendar behind it, so the saved selection
				// is cleared instead.
				if(!alCalendars.isEmpty() && alCalendars.size()>pos){
					LinkedHashMap<String, String> CalDetails = alCalendars.get(pos);
					StringBuilder sbStatus = new StringBuilder();
					sbStatus.append("Selected Calendar ID: "+CalDetails.get("_id"));
					sbStatus.append("\nName: "+CalDetails.get("calendar_displayName"));
					sbStatus.append("\nTimeZone: "+CalDetails.get("calendar_timezone"));
					sbStatus.append("\nType: "+CalDetails.get("account_type"));
					sbStatus.append("\nAccount: "+CalDetails.get("account_name"));
					sp_editor.putString(CALSETUP_SELCAL_NAME,CalDetails.get("calendar_displayName"));
					sp_editor.putString(CALSETUP_SELCAL_ID,CalDetails.get("_id"));
					// The spinner is restored from the saved id, so the same calendar stays
					// selected when the calendar list changes.
					sp_editor.putInt(CALSETUP_SELCAL_POS, pos);
					tvStatusLine.setText(sbStatus);
				}else{
					sp_editor.putString(CALSETUP_SELCAL_NAME,null);
					sp_editor.putString(CALSETUP_SELCAL_ID,null);
					sp_editor.putInt(CALSETUP_SELCAL_POS, 0);
					tvStatusLine.setText("no calendar available");
				}
				sp_editor.commit();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				android.util.Log.d("XX", "onNothingSelected");
			}
        });
        //Set the spinner position correctly: where the saved calendar is now, else the default
        int iPos = (iSavedPos>=0) ? iSavedPos : iDefaultPos;
        // Setting the selection fires onItemSelected, which saves the name, id and position again
        // straight away.
        spGoogleCalendars.setSelection(iPos);
	}
	

}

/*
 * Lets the user pick how the roster start date is chosen, plus roster length, times and US date
 * format, all stored in the shared preferences file. onCreate loads the stored values with
 * defaults (current year and month, day 1, option 1, 31 days, times 0) and sets the widgets from
 * them. The radio buttons and date picker write their values straight away through listeners,
 * while onPause collects the spinners and checkbox. Start-date option 1 is today, 2 is month and 3
 * is a fixed date.
 */
package com.raldatix.DroidAIMSlib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.raldatix.DroidAIMSpro.R;

import java.util.Calendar;

/**
 * Settings screen for the roster start date, length, times option and date format. Most choices
 * are committed as soon as they change, and the spinners and checkbox are saved in onPause.
 */
public class RosterOptions extends Activity {
	
	/**
	 * Field copies of the stored settings, used only to set up the widgets; onPause reads the
	 * widgets and preferences instead.
	 */
	SharedPreferences  savedData;
	int	iYear=0,
		iMonth=0,
		iDay=0,
		iStartDateOption=0,
		iDefaultYear,
		iDefaultMonth,
		iDays = 31,
		iTimes = 0;
	CheckBox cbDateFormat = null;
	Spinner spLength = null;
	Spinner spTimes = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("STARTDATE", "onCreate");
        // Window features have to be requested before setContentView, so this order matters.
        requestWindowFeature(android.view.Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.rosteroptions);
        getWindow().setFeatureDrawableResource(android.view.Window.FEATURE_LEFT_ICON, 
                android.R.drawable.ic_menu_today);
        setTitle("Roster Options:");
        
        Log.d("STARTDATE", "loading saved state values");
		// load stored values
    	savedData = getSharedPreferences(Main.PREFS_FILE, MODE_PRIVATE);
    	Calendar calendar = Calendar.getInstance();
    	iDefaultYear = calendar.get(Calendar.YEAR);
    	// Calendar months are zero-based, while this screen stores months starting at one.
    	iDefaultMonth = calendar.get(Calendar.MONTH) +1;
        iYear = savedData.getInt("iYear", iDefaultYear);
        iMonth = savedData.getInt("iMonth", iDefaultMonth);
        iDay = savedData.getInt("iDay", 1);
        iStartDateOption = savedData.getInt("iStartDateOption", 1);
        iDays = savedData.getInt("iDays", 31);
        iTimes = savedData.getInt("iTimes", 0);
          
        Log.d("StartDate","Date: "+iDay+"/"+iMonth+"/"+iYear + " | iDays: "+iDays);
       
        
    	LinearLayout layout = (LinearLayout)findViewById(R.id.rosteroptionslinlay);
    	RadioButton rbToday, rbMonth, rbDate;
    	DatePicker dpDatePicker;
    	dpDatePicker = (DatePicker) findViewById(R.id.datePicker);
    	cbDateFormat = (CheckBox) findViewById(R.id.cbdateformat);
    	spLength = (Spinner) findViewById(R.id.splength);
    	spTimes = (Spinner) findViewById(R.id.sptimes);
    	
    	
    	// set radiobuttons
    	rbToday = (RadioButton) findViewById(R.id.rbToday);
    	rbMonth = (RadioButton) findViewById(R.id.rbMonth);
    	rbDate = (RadioButton) findViewById(R.id.rbDate);
    	
        Log.d("STARTDATE", "checking radiobutton");
    	// An option stored outside 1 to 3 leaves every radio button unchecked.
    	switch (iStartDateOption) {
    	case 1:
    		rbToday.setChecked(true);
            break;
    	case 2:
    		rbMonth.setChecked(true);
            break;
    	case 3:
    		rbDate.setChecked(true);
            break;
    	}
    
        Log.d("STARTDATE", "enable/disable datepicker");
    	// enable datepicker only for a fixed start date
    	dpDatePicker.setEnabled(rbDate.isChecked());
    	
    	// When the format has never been saved, the default comes from the stored airline code:
    	// the four listed codes start checked and any other starts unchecked.
    	boolean bInit = savedData.contains("bUSDateFormat");
    	boolean bUSDateFormat = savedData.getBoolean("bUSDateFormat", false), bAmerican = false;
    	
		if (!bInit) {
			String sAirline = savedData.getString("airline", "");
			if (sAirline.equals("gti") ||
		        sAirline.equals("oae") ||
		        sAirline.equals("qxe") ||
		        sAirline.equals("scx"))
		    {
				bAmerican = true;
		    } else {
		    	bAmerican = false;
		    }
		} else {
			bAmerican = bUSDateFormat;
		}
		
		cbDateFormat.setChecked(bAmerican);
		
		// set vlues for spLength
		spLength.setEnabled(!rbMonth.isChecked());
		// Spinner position is the number of days minus one, which must match the +1 applied in
		// onPause. A stored iDays of 0 gives an invalid position.
		spLength.setSelection(iDays - 1);
		spTimes.setSelection(iTimes);
		
        // Only the newly checked button writes its option number, so exactly one value is
        // committed for each change.
        rbToday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		       
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	if (isChecked) {
	                 Log.d("STARTDATE", "date option: rbDate: 1");
	                 SharedPreferences.Editor sp_editor = savedData.edit();
	                 sp_editor.putInt("iStartDateOption", 1);
	                 sp_editor.commit();
		    	}
		    }
		});
        
        rbMonth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		       
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	// Roster length applies only to non-month modes, so the spinner is enabled
		    	// whenever the month option is off.
		    	spLength.setEnabled(!isChecked);
		    	if (isChecked) {
	                 Log.d("STARTDATE", "date option: rbDate: 2");
	                 SharedPreferences.Editor sp_editor = savedData.edit();
	                 sp_editor.putInt("iStartDateOption", 2);
	                 sp_editor.commit();
		    	}
		    }
		});
       
        rbDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		       
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	dpDatePicker.setEnabled(isChecked);
		    	if (isChecked) {
	                 Log.d("STARTDATE", "date option: rbDate: 3");
	                 SharedPreferences.Editor sp_editor = savedData.edit();
	                 sp_editor.putInt("iStartDateOption", 3);
	                 sp_editor.commit();
		    	}
		    }
		});
       
        // set fixed date
        dpDatePicker.init(iYear,iMonth-1, iDay, new DatePicker.OnDateChangedListener() {
             @Override
             public void onDateChanged(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
  	                 Log.d("STARTDATE", "saving new date");
  	                 SharedPreferences.Editor sp_editor = savedData.edit();
  	                 sp_editor.putInt("iYear", year);
  	                 sp_editor.putInt("iMonth", monthOfYear+1);
  	                 sp_editor.putInt("iDay", dayOfMonth);
  	                 Log.d("STARTDATE", "saving date: "+dayOfMonth+"/"+(monthOfYear+1)+"/"+year);
  	                 sp_editor.commit(); 
            }
       });
        
			        
    }
		
	@Override
	protected void onPause() {
		super.onPause();
		// The times position indexes the rostertimes string array, so the spinner entries and that
		// array have to stay in the same order.
		int iTimes = spTimes.getSelectedItemPosition();
		String sTimes = this.getResources().getStringArray(R.array.rostertimes)[iTimes];
		int iDays = spLength.getSelectedItemPosition() + 1;
		
		savedData = getSharedPreferences(Main.PREFS_FILE, MODE_PRIVATE);
		SharedPreferences.Editor sp_editor = savedData.edit();	
		 
		// save times string
		sp_editor.putInt("iTimes", iTimes);
		sp_editor.putString("sTimes", sTimes);
		
		// save length
		sp_editor.putInt("iDays", iDays);
        Log.d("StartDate","iDays = "+iDays);
		
        boolean bUSDateFormat = cbDateFormat.isChecked();
        sp_editor.putBoolean("bUSDateFormat", bUSDateFormat);
		
    	// If no start date was ever saved, the current year and month with day 1 are written, so
    	// later readers always find a date.
    	int iYear = savedData.getInt("iYear", -1);
        int iMonth = savedData.getInt("iMonth", -1);
        if ((iYear < 0) || (iMonth < 0)) {
            sp_editor.putInt("iYear", iDefaultYear);
            sp_editor.putInt("iMonth", iDefaultMonth);
            sp_editor.putInt("iDay", 1);
        }
                     
        
        sp_editor.commit();
	}
	
}

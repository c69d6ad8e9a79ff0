package com.raldatix.DroidAIMSlib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldatix.DroidAIMSpro.R;

public class InfoAgree extends Activity {
	//Agrement infoactivity where user is prompted for agreement before proceeding
	
	private static final String LOG_TAG = "AGREEMENT";
	
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "Agreement - onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.infowindow);
		setTitle("DroidAIMS - Disclaimer");
		
		TextView tvinfo1 = (TextView) findViewById(R.id.tvinfo1); tvinfo1.setText(R.string.agreement);
		
		ImageView ivgoogleplay = (ImageView) findViewById(R.id.iv_playlogo); ivgoogleplay.setVisibility(View.GONE);
		
		Button bAgree = (Button) findViewById(R.id.binfo1); bAgree.setText("I agree");
        
		Button bExit = (Button) findViewById(R.id.binfo2) ; bExit.setText("exit");
        
        bAgree.setOnClickListener(new View.OnClickListener() {
    		// The flag is committed before Main starts, so it is already saved when Main runs.
    		public void onClick(View v) {
    			//store that the user agreed
    			SharedPreferences savedData = getSharedPreferences(Main.PREFS_FILE, MODE_PRIVATE);
    			SharedPreferences.Editor sp_editor = savedData.edit();
    			
    	        sp_editor.putBoolean("agreement", true);
    			sp_editor.commit();
    	        
    	        //execute application-main to launch app
    			Intent intent = new Intent(InfoAgree.this, Main.class);
    			startActivity(intent);
    			//close infoAgreement activity
    			finish();
    		}
        });
        
        
        // Closes the screen without storing the flag, so "agreement" keeps its previous value.
        bExit.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			finish();
    		}
        });
	}
}

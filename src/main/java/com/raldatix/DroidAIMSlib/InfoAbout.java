/*
 * Shows the About screen, building one text block from Main's static app name, version name and
 * code, the device brand, an expiry line when FREEPROVERSION is set, the user name when known, and
 * the abouttext resource. The aboutnonproadd text is appended only when PROVERSION is false. The
 * infowindow layout is shared with InfoAgree, so its two buttons are hidden here, and tapping the
 * logo opens the store page.
 */
package com.raldatix.DroidAIMSlib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldatix.DroidAIMSpro.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InfoAbout extends Activity {

	String sPlayURL = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.infowindow);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 
				android.R.drawable.ic_menu_help);
		setTitle(Main.APP_NAME + " - About");
		TextView tvinfo1 = (TextView) findViewById(R.id.tvinfo1); 
       
        String abouttext = Main.APP_NAME;
        abouttext += "\r\n\tversionName: " + Main.versionName;
        abouttext += "\r\n\tversionCode: " + Main.versionNumber;
        abouttext += "\r\n\trunning on " + Build.BRAND + "\r\n";
        
        //add expiration date for licence if there is one
        long expirationdate = 0;
        // expirationdate keeps its value of 0 unless EXPIRYDATE is set and matches the pattern
        // below.
        if (Main.EXPIRYDATE != null) {
        	if (Main.EXPIRYDATE.matches("//d+"))
        		expirationdate = Date.parse(Main.EXPIRYDATE);
        }
        
        // The expiry line is added whenever FREEPROVERSION is set, formatting whatever value
        // expirationdate holds after the check above as dd/MM/yy.
        if (Main.FREEPROVERSION) abouttext += "\r\nThis test version will expire: " + (new SimpleDateFormat("dd/MM/yy")).format(expirationdate);
        
        if (Main.username != null) abouttext += "\r\n\tfor " + Main.username;
        abouttext += "\r\n\r\n";
        
        abouttext += getString(R.string.abouttext);
        if (!Main.PROVERSION)
        	abouttext += getString(R.string.aboutnonproadd);
        
        tvinfo1.setText(abouttext);
        
        Button binfo1 = (Button) findViewById(R.id.binfo1);
        // The shared layout's two buttons serve only the agreement screen, so both are removed
        // from the layout here with GONE.
        binfo1.setVisibility(View.GONE);
        Button binfo2 = (Button) findViewById(R.id.binfo2);
        binfo2.setVisibility(View.GONE);
        
        ImageView iv_googleplay = (ImageView) findViewById(R.id.iv_playlogo);
        // Opens the url_play_pro link with ACTION_VIEW in whichever app handles it.
        iv_googleplay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//link to google play for purchase
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_play_pro)));
				startActivity(browserIntent);
			}
        });
        
	}
}

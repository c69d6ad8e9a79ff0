package com.raldatix.DroidAIMSlib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.raldatix.DroidAIMSpro.R;

/**
 * What's new: shows the update history (actions FIRSTLAUNCH and UPDATEHISTORY). Opened as
 * FIRSTLAUNCH it records that this version has been shown, so Main does not open it again.
 */
public class InfoHistory extends Activity {

	private static final String LOG_TAG = "InfoHistory";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.infowindow);
		setTitle("DroidAIMS - update history");

		TextView tvinfo1 = (TextView) findViewById(R.id.tvinfo1);
		tvinfo1.setText(R.string.updatehistory);
		findViewById(R.id.iv_playlogo).setVisibility(View.GONE);
		findViewById(R.id.binfo1).setVisibility(View.GONE);
		findViewById(R.id.binfo2).setVisibility(View.GONE);

		if ("android.intent.action.FIRSTLAUNCH".equals(getIntent().getAction())) {
			log("first launch of version " + Main.dversion);
			SharedPreferences.Editor sp_editor = getSharedPreferences(Main.PREFS_FILE, MODE_PRIVATE).edit();
			sp_editor.putBoolean("firstlaunch", false);
			sp_editor.putFloat("version", Main.dversion).commit();
		}
	}

	static void log(String text) {
		Log.d(LOG_TAG, text);
	}
}

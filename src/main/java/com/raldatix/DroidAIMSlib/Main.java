/*
 * Runs the main screen of a crew roster app. It picks which build runs, gates start-up on a saved
 * agreement flag, decides whether PRO features are on, shows the stored roster HTML in a WebView,
 * and starts roster updates. An update runs from update() through a license or trial decision to
 * updateroster(). That method writes the date range to the shared preferences and then either
 * starts UpdateService or first fetches an image PIN with DownloadImagePIN. Broadcasts from
 * UpdateService and ProcessRoster reach ServiceReceiver, which reads progress and error values
 * back from the same preferences and drives the progress and result dialogs. Static fields such as
 * savedData and context are set in onCreate, and the static helpers depend on that having run
 * first.
 */
package com.raldatix.DroidAIMSlib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldatix.DroidAIMSpro.R;
import com.google.android.vending.licensing.LicenseChecker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Most state is static so that static helpers such as updateroster, setDateOption and log can
 * reach the preferences and flags without an activity instance.
 */
public class Main extends ActionBarActivity {
	
	/**
	 * Id of the managed update progress dialog. onCreateDialog builds the dialog for this id, and
	 * onPause and handleProgressDialog dismiss it by the same id.
	 */
	static final int PROGRESSDIALOG =  2131165226;
	static final int DATE_DIALOG =  2131165228;
	private static final String LOG_TAG = "Main";
	public static ProgressDialog licenseprogressdialog;

	
	public static Boolean RELEASE = true; // when true, onCreate resets the debug settings below
	
	
	/**
	 * When true, log() also appends every message to a text file on external storage, and the
	 * options menu gains the LogView and Preview items.
	 */
	public static Boolean LOGENABLED = false;
	/**
	 * Set to true in onAgreed for accounts in the second test group while an expiry date is set.
	 * onCreate clears it in release builds.
	 */
	public static Boolean DEBUG_AIRLINE = false;
		
	/**
	 * The value "disabled" turns the trial expiry off. Any other value is parsed with Date.parse
	 * in options_ok, and updates are refused once that moment has passed.
	 */
	public static String EXPIRYDATE = "disabled";
		
	public static String ROSTERFILENAME = "tamnew.htm"; 	// roster file loaded from external storage instead of the stored roster
	
	static String username = null; 							// set for known test accounts; unlocks PRO
	
	/**
	 * Stays null until onAgreed decides it from the package name and any matched test user.
	 * options_ok and update() read it after that point.
	 */
	public static Boolean PROVERSION = null;
	public static Boolean FREEPROVERSION = false; 			// for testing PRO functions

	public static String APP_NAME = null; 					// is set in onAgreed to 'DroidAIMS' or 'DroidAIMS PRO'
	
	public static String APP_PNAME = null; 					// lower-case package name, set in onAgreed
	
	/**
	 * Set to the window's root view when the Roster Export item is chosen, right before the export
	 * activity is started.
	 */
	public static View vRootView;
	
    /**
     * The version name parsed as a float in onAgreed. It is compared with the saved "version"
     * float to reopen the first-launch screen after an upgrade. For example, a name of "3.5" gives
     * 3.5f, so a stored 3.4 brings the first-launch screen back.
     */
    static float dversion = 0;
    static int versionNumber = 0;
    static String versionName = null;
    static String PREFS_FILE = "DroidAIMSPrefs";
	/**
	 * Read and reset in onResume. When it is true, the progress dialog is refreshed once from the
	 * saved progress values.
	 */
	static boolean update_ein_started=false; 
	
	/**
	 * A license checker shared across the app. onDestroy releases it if one was created.
	 */
	static LicenseChecker mChecker = null;
	
	
	/**
	 * Created by onCreateDialog the first time showDialog(PROGRESSDIALOG) runs, then reused.
	 * handleProgressDialog writes the progress and message into it.
	 */
	public ProgressDialog progressDialog; //dismiss if progress is not running anymore.
	
    /**
     * Set at the top of onCreate so that static code can use this activity as a Context.
     */
    static Context context;
    /**
     * The app's private preferences file. The roster HTML, timestamps, login data, update counters
     * and the service progress values read by handleProgressDialog all pass through it.
     */
    static SharedPreferences savedData;
	private static Intent UpdateServiceIntent;
    Button bAIMS, bUpdate;
    static WebView mWebView = null;
    Vibrator vibe;
    /**
     * Registered in onResume and LoadRosterfile and unregistered in onPause. Broadcasts that
     * arrive while the activity is paused are therefore not handled here.
     */
    ServiceReceiver serviceReceiver;
    /**
     * Kept from onCreateOptionsMenu so that setConfirmChangesMenu can add or remove the confirm
     * item after an update finishes.
     */
    Menu mOptionsMenu;

		
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Assigned before super.onCreate so the static context is usable as early as possible.
		context = this;
		super.onCreate(savedInstanceState);
		
		// Loaded before anything else because agreement(), onAgreed() and the test-flag logic all
		// read from it.
		savedData = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					
		
		
		if (RELEASE) {
			LOGENABLED = false;
			DEBUG_AIRLINE = false; 
			EXPIRYDATE = "disabled";
			// A null file name makes onAgreed show the stored roster instead of loading a test
			// file from external storage.
			ROSTERFILENAME = null;
			FREEPROVERSION=false;
			username = null;
		}

		    //Check if there is another PackageName installed:
		    String[] packlist = new String []{
		    		"com.raldatix.DroidAIMS",
		    		"com.raldatix.DroidAIMSlight",
		    		"com.raldatix.DroidAIMSpro"};
		    
		    String packname = getPackageName();
		    
		    String sOtherPack;
		    // A package name containing "pro" marks the PRO build, so the other build to look for
		    // is the plain one. Otherwise the PRO package is looked up.
		    if (getPackageName().contains("pro"))
				{sOtherPack ="com.raldatix.DroidAIMS";
				}else{sOtherPack ="com.raldatix.DroidAIMSpro";};
    	
		    
		    try {
		    	
				// getPackageInfo throws NameNotFoundException when the other build is not
				// installed. That sends control to the catch block and the normal start.
				getPackageManager().getPackageInfo(sOtherPack, 0);
				// Running as the plain build with PRO also installed: this activity launches the
				// PRO app and finishes without showing its own screen.
				if (sOtherPack.contains("pro")) { //This is 'nonPRO' and I also found the 'PRO' version.
					log("This is 'nonPRO' and I also found the 'PRO' version.");
					setTitle("starting DroidAIMS PRO..");
					Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(sOtherPack);
					LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(LaunchIntent);
					finish();
				}else {
					// Running as PRO with the plain build installed: the user is offered its
					// removal before the normal start continues.
					setTitle("Remove DroidAIMS 'nonPRO'");
					log("This is 'PRO' and I also found the 'nonPRO' version."); // offer deinstallation of nonPro
					uninstall();}
				}
				
		     catch (NameNotFoundException e) {
		    		log("Ok, no other package found.");
		    		// With no second build present, start-up goes straight to the agreement check.
		    		agreement();
					}
		
	};
		
	/**
	 * Reuses the info layout to offer removal of the plain build. "uninstall" opens the system
	 * uninstall screen for that package and finishes this activity. "cancel" carries on with the
	 * normal start through agreement().
	 */
	private void uninstall() {
		Log.d("Main", "DOUBLEVER - onCreate");
		setTitle("DroidAIMS");
		setContentView(R.layout.infowindow);
		TextView tvinfo1 = (TextView) findViewById(R.id.tvinfo1);
		tvinfo1.setText(R.string.deinstalnonprodialog);
		ImageView iv_playlogo = (ImageView) findViewById(R.id.iv_playlogo);
		iv_playlogo.setVisibility(View.GONE);
		Button binfo1 = (Button) findViewById(R.id.binfo1);
		binfo1.setText("uninstall");
		Button binfo2 = (Button) findViewById(R.id.binfo2);
		binfo2.setText("cancel");
		
		
		binfo1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The package: scheme URI names the app that the ACTION_DELETE screen offers to
				// remove.
				Uri URI_nonPRO = Uri.fromParts("package", "com.raldatix.DroidAIMS", null);
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, URI_nonPRO);
				startActivity(uninstallIntent);
				finish();}});
		
		
		binfo2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling still lets the PRO build start normally even though both builds
				// remain installed.
				agreement();}});
	}
	
	/**
	 * Reads the saved "agreement" flag, which is false when it was never stored. Without the flag,
	 * this activity finishes and opens the agreement screen. With it, onAgreed builds the main
	 * screen.
	 */
	private void agreement() {

		log("Main - onCreate " + getPackageName());

		Boolean agreement = savedData.getBoolean("agreement", false);

		if (!agreement) {

			log("Main - AGREEMENT");
			finish();
			Intent intent = new Intent("android.intent.action.AGREEMENT");
			startActivity(intent);

			
		} else {
			onAgreed();
		}
	}

	/**
	 * Sets the version fields and the PRO status, builds the roster view and buttons, and then
	 * picks one start-up dialog. The PRO status comes from the package name first; a matched test
	 * device or test account can then switch it on.
	 */
	private void onAgreed() {
		
		log("Main - onAgreed " + getPackageName());
		
		PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (NameNotFoundException e2) {
			e2.printStackTrace();
		}
    	
		versionNumber = pinfo.versionCode;
    	versionName = pinfo.versionName;	
    	// APP_PNAME is lower-cased so that the "pro" test below matches regardless of case.
    	APP_PNAME = getPackageName().toLowerCase();
    	
    	dversion = Float.parseFloat(versionName);


		// The device's ANDROID_ID is compared with fixed test ids just below.
		String deviceId = Secure.getString(getContentResolver(),
				Secure.ANDROID_ID); 


		// A package name containing "pro" sets the base PRO status and app name. Later checks can
		// only switch PRO on, never off.
		if (APP_PNAME.contains("pro")) { // PRO GooglePlay version
			APP_NAME = "DroidAIMS PRO";			
			PROVERSION = true;
		}else{ // LIGHT GooglePlay version
			APP_NAME = "DroidAIMS";
			PROVERSION = false;
		}; 

		//over-write for known test devices:
		
		if ((deviceId.equals("DEVICE_ID_1")
				|| 
				deviceId.equals("DEVICE_ID_2"))
			& (EXPIRYDATE != "disabled")) // and some date is selected: 
			{
			// A known test device with an expiry date set gets FREEPROVERSION. update() then skips
			// the license check for it until options_ok sees that the date has passed.
			username = "Test Device User";
			log("FREEPROVERSION enabled for " + username	+ " will expire: " + EXPIRYDATE);
			FREEPROVERSION = true;
			}

		Account[] accounts = AccountManager.get(this).getAccounts();
		// Each device account is checked against the address prefixes below. The loop does not
		// stop at a match, so a later matching account overwrites username.
		for (Account account : accounts) {
			
			String accountname = account.name.toLowerCase();

			if (accountname.contains("tester.a@")) {username = "Tester A";}
			else if (accountname.contains("tester.b@")) {username = "Tester B";}
			else if (accountname.contains("tester.c@")) {username = "Tester C";}
			else if (accountname.contains("developer.one@")) {username = "Developer One";}
			else if (accountname.contains("contact@")) {username = "DutyDroid";}
			else if ((accountname.contains("developer.one@")
					|| accountname.contains("tester.d@")
					|| accountname.contains("tester.e@")
					|| accountname.contains("tester.f@")
					|| accountname.contains("tester.g@")
					|| accountname.contains("tester.h@")
					|| accountname.contains("tester.i@")
					|| accountname.contains("tester.j@")
					|| accountname.contains("tester.k@"))
			
					& 
			(EXPIRYDATE != "disabled")) { // and some date is selected:
				// Accounts in this group count only while an expiry date is set. They keep the
				// full account name as username and also switch on DEBUG_AIRLINE and
				// FREEPROVERSION.
				username = account.name.toString();
				log("FREEPROVERSION enabled for " + username + " will expire: "	+ EXPIRYDATE);
				DEBUG_AIRLINE = true;
				FREEPROVERSION = true;
			} 

			
		}

		// Any matched user, from either the device or the account checks, gets PRO status whatever
		// the package name says.
		if (username != null) {
			
			PROVERSION = true;
			APP_NAME = "DroidAIMS PRO";
		
		}


		log("AppName: " + APP_NAME + " PackageName: " + APP_PNAME + " VersionNumber: " + versionNumber + " VersionName: " + versionName);
		
		
		// The layout is set only after the PRO decision, so the views found below exist from here
		// on.
		setContentView(R.layout.main);
		
		setTitle("initialising..");
		
		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = mWebView.getSettings();
		// JavaScript stays off because the roster is shown as static HTML through
		// loadDataWithBaseURL.
		webSettings.setJavaScriptEnabled(false);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		
		// A test file name loads and processes that file from external storage. Otherwise the
		// stored roster HTML is shown.
		if (ROSTERFILENAME != null) {LoadRosterfile(ROSTERFILENAME);}
	    else {ViewRoster();}

		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		bUpdate = (Button) findViewById(R.id.bUpdate);
		bUpdate.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				vibe.vibrate(20);
				// options_ok runs first so that missing login data, an expired trial or a missing
				// connection stops the update with a toast.
				if (options_ok()) {update();}
			}
		});
		bAIMS = (Button) findViewById(R.id.bAIMS);
		bAIMS.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				vibe.vibrate(20);
				if (options_ok()) {
					
					// The e-crew button opens another activity through a custom action string,
					// after the same settings check as the update button.
					Intent intent = new Intent("android.intent.action.AIMS");
					startActivity(intent);
				}
			}
		});
		
			Boolean firstlaunch = savedData.getBoolean("firstlaunch", true);
			// The version is stored as a float; the default of 0 means any real version counts as
			// newer.
			double previousversion = savedData.getFloat("version", 0);
			boolean processrostercrash = savedData.getBoolean("processrostercrash", false);
	
			// The checks run in priority order: a recorded roster-processing crash comes first,
			// then the first-launch or upgrade screen, and only then the advertisement dialog. At
			// most one of them runs per start.
			if (processrostercrash == true) {
				Dialogs.ProcessRosterCrashDialog(this);
				}	
			    	
			else if (firstlaunch == true || previousversion < dversion) {
				Intent firstlaunchIntent = new Intent("android.intent.action.FIRSTLAUNCH");
				startActivity(firstlaunchIntent);
				// The base URL is set here because options_ok later refuses updates while sBaseURL
				// is missing or shorter than 3 characters.
				Prefs.setBaseURL(this);
			} else {
				DutyDroid(); // show DutyDroid advertisement
			}
			
		
	}

	/**
	 * Scans all running services for UpdateService's class name. onResume uses the result to
	 * reattach the progress dialog when an update continued while this activity was paused.
	 */
	private boolean isUpdateServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(
			    Context.ACTIVITY_SERVICE);
			for (RunningServiceInfo service : manager.getRunningServices(
			    Integer.MAX_VALUE)) {
				String sUpdateService = UpdateService.class.getName();
			if (sUpdateService.equals(service.service.getClassName())) {
			    return true;
			}
			}
			return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The null check covers starts where onResume never registered a receiver.
		if(serviceReceiver != null) unregisterReceiver(serviceReceiver);
		// Dismissing by id lets onResume rebuild the dialog through showDialog from the saved
		// progress if the update is still running.
		if (progressDialog != null) {if (progressDialog.isShowing()) {dismissDialog(PROGRESSDIALOG);}}
		}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		log("onDestroy");
		// mChecker stays null unless a license check created it elsewhere.
		if (mChecker !=null) {
			log("destroying.. currently licensechecker = "+ mChecker);
			mChecker.onDestroy();
			}
		else log("no mChecker found!");
	}
			
	@Override
	protected void onResume() {
		super.onResume();
		// mWebView is set only by onAgreed, so this skips the refresh while the agreement or
		// uninstall screen is showing.
		if (mWebView != null) {ViewRoster();}
		if (update_ein_started == true) {
			update_ein_started = false;
			handleProgressDialog();
			}

		
		
		serviceReceiver = new ServiceReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("UPDATESERVICEBROADCAST");
		intentFilter.addAction(ProcessRoster.PROCESSROSTERBROADCAST);
		// The receiver listens for both update progress and roster processing results.
		registerReceiver(serviceReceiver, intentFilter);
		
		// Broadcasts sent while the activity was paused were missed, so a still-running service
		// gets its dialog rebuilt from the saved progress here.
		if (isUpdateServiceRunning() == true) {
			handleProgressDialog();
			}
	
	}
	
	
	/**
	 * Reads the stored roster HTML, or a getting-started text when none is stored. It can recolor
	 * the HTML, turns a CDATA-wrapped style block into a plain one, loads the result into the
	 * WebView and shows the load time in the title.
	 */
	public void ViewRoster() {
	
		log("Main - ViewRoster");
		
			String html_roster = savedData
					.getString("roster",
							"&#12483;</br></br>To get started press the menu button and open the 'DroidAIMS Setup' to select your airline and set your personal login data.</br></br>Subsequently use the buttons below. Pressing the 'update' button will download your latest roster and the 'e-crew' button opens your AIMS account in a web browser.");
			long timestamp = savedData.getLong("timestamp", 0);
			
			SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// With custom colors on, the black and navy roster colors become the user's text color
			// and white becomes the background color. Colors are formatted without alpha, so
			// 0xFF336699 becomes "#336699". The defaults are white text (16777215) and black
			// background (0).
			boolean bChangeColors = getPrefs.getBoolean("changeschedulecolors", false);
			if (bChangeColors) {
				int iTextColor = getPrefs.getInt("textcolor", 16777215);
				String sTextColor = String.format("#%06x", iTextColor & 0xFFFFFF);
				int iBackgroundColor = getPrefs.getInt("backgroundcolor", 0);
				String sBackgroundColor = String.format("#%06x", iBackgroundColor & 0xFFFFFF);
				// The original colors are first swapped for unique tokens and only then for the
				// new colors. A new color that equals another original, such as a "#000000"
				// background, is therefore not replaced a second time.
				html_roster = html_roster.replace("background-color: #000000;","#BL#CK#");
				html_roster = html_roster.replace("#000000", "#BL#CK#");
				html_roster = html_roster.replace("#000080", "#BL#UE#");
				html_roster = html_roster.replace("#FFFFFF", "#HI#TE#")
										 .replace("#BL#CK#", sTextColor)
										 .replace("#BL#UE#", sTextColor)
										 .replace("#HI#TE#", sBackgroundColor);
				}
			
			// replace a CDATA style block by a plain style tag:
			if (html_roster.contains("<style xml:space=\"preserve\" type=\"text/css\"><![CDATA[")) {
				// Both the opening and closing CDATA markers are replaced so the style rules sit
				// in a plain style element, and double blank lines are collapsed.
				html_roster = html_roster.replace("<style xml:space=\"preserve\" type=\"text/css\"><![CDATA[","<style>");
				html_roster = html_roster.replace("]]></style>","</style>");
				html_roster = html_roster.replaceAll("\n\n", "\n");
			};
			
			mWebView.loadDataWithBaseURL(null, html_roster, "text/html", "UTF-8", null);
			
			// A timestamp of 0 means no roster has been saved yet.
			if (timestamp == 0) {
				setTitle("no roster stored");
			} else {
				setTitle("loaded: "+ new SimpleDateFormat("dd/MM HH:mm").format(timestamp));
			}
	}

/**
 * Reads a roster HTML file from the app folder on external storage line by line, adding a newline
 * after each line. It saves the text as both the "roster" and "roster_utc" values with a fresh
 * timestamp, shows it, and runs ProcessRoster on it.
 */
public void LoadRosterfile(String FileName) {

	log("Main - LoadRosterfile: "+FileName);
	
	String sDirectory = Environment.getExternalStorageDirectory().toString()+"/DroidAIMS/";	
	String RosterFileName = sDirectory + FileName;
	File RosterFile = new File(RosterFileName);
    
	String html_roster = "";
	
	// When the file is missing, html_roster stays empty and that empty text is still saved below,
	// replacing the stored roster.
	if (RosterFile.exists()){
	    
		 try {
	            BufferedReader buf = new BufferedReader(new FileReader(RosterFile));
	            StringBuilder sbHTM = new StringBuilder();
	            try {
	            String line = buf.readLine();
	            
	            while (line != null ) {
					sbHTM.append(line);
					sbHTM.append('\n');
					line=buf.readLine();
				}
	            } finally {
	            // The reader is closed in finally so a read failure does not leave the file open.
	            // The outer catch then shows a toast.
	            buf.close();
	            }

	        	html_roster = sbHTM.toString();	           
				
	        } catch (FileNotFoundException e) {
	            Toast.makeText(this, "FileNotFoundException :(", Toast.LENGTH_LONG).show();
	            e.printStackTrace();
	        } catch (IOException e) {
	            Toast.makeText(this, "IOException :(", Toast.LENGTH_LONG).show();
	            e.printStackTrace();
	        }

	};
	
	// The save time becomes the stored timestamp. ViewRoster uses it for the title, and update()
	// reads it to tell whether a roster has been loaded.
	Long timestamp = new Date().getTime();
	
	Editor sp_editor = savedData.edit();
	sp_editor.putString("roster_utc", html_roster);
	sp_editor.putString("roster", html_roster);
	sp_editor.putLong("timestamp", timestamp).commit();
		
	mWebView.loadDataWithBaseURL(null, html_roster, "text/html", "UTF-8", null);
	
	
    setTitle(APP_NAME +" - "+ FileName +" loaded: "+ new SimpleDateFormat("dd/MM HH:mm").format(timestamp));

    
	ProcessRoster myProcessRoster = new ProcessRoster(this);
	
	try { 
		
		// The receiver is registered before processing starts so that a PROCESSROSTERBROADCAST
		// from ProcessRoster reaches ServiceReceiver, which shows the errors to the user.
		serviceReceiver = new ServiceReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("UPDATESERVICEBROADCAST");
		intentFilter.addAction(ProcessRoster.PROCESSROSTERBROADCAST);
		registerReceiver(serviceReceiver, intentFilter);
	
		
		myProcessRoster.doit();
		
		// Processing errors are read back from the preferences and only logged here.
		// ServiceReceiver reports them to the user and clears them.
		String processroster_err = savedData.getString(ProcessRoster.PRCSRST_ERR, "");
		if (!processroster_err.isEmpty()) {
			log("### Process Roster Errors ###");
			log(processroster_err);
			log("#############################");
		}
		
	} 
	catch(Exception e) {
		log("failed to process roster!");
		log("toString: "+e.toString());
		e.printStackTrace();
		
		} 
	
}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) { 
	        // A short vibration gives feedback on every menu open.
	        vibe.vibrate(10);
	        return super.onMenuOpened(featureId, menu);
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has stored the menu. With the confirm entry switched
	 * off, it removes any confirm_changes item that is present.
	 */
	public void setConfirmChangesMenu(){
		if (mOptionsMenu != null) {
			if (savedData != null) {
				savedData.getBoolean("changes", false);
				// the 'Confirm Changes' menu entry is currently disabled
				if (false) {
					
					if (mOptionsMenu.findItem(R.id.confirm_changes) == null) {
						MenuItem ConfChgItm = mOptionsMenu.add(0, R.id.confirm_changes, 1, "Confirm\r\nChanges");
						ConfChgItm.setIcon(android.R.drawable.ic_menu_upload);
						MenuItemCompat.setShowAsAction(ConfChgItm,
								MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
						}
					
				} else {
					
					if (mOptionsMenu.findItem(R.id.confirm_changes) != null) {
						mOptionsMenu.removeItem(R.id.confirm_changes);
					}

				}
			}
		}
	}
	
	
	/**
	 * Builds the menu in code: setup, roster options and export, with the order values 4, 5 and 6.
	 * LogView and Preview are added only when logging is enabled. The menu is kept for
	 * setConfirmChangesMenu, which syncs the confirm item at once.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
	
		log("onCreateOptionsMenu");
		
		MenuItem SetupItm = menu.add(0, R.id.preferences, 4, "DroidAIMS Setup");
		SetupItm.setIcon(android.R.drawable.ic_menu_preferences);
		MenuItemCompat.setShowAsAction(SetupItm,
				MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		
		MenuItem OptionsItm = menu.add(0, R.id.startdate, 5, "Roster Options");
		OptionsItm.setIcon(android.R.drawable.ic_menu_today);
		MenuItemCompat.setShowAsAction(OptionsItm,MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

		
		MenuItem ExportItm = menu.add(0, R.id.saveroster, 6, "Roster Export");
		ExportItm.setIcon(android.R.drawable.ic_menu_share);
		MenuItemCompat.setShowAsAction(ExportItm,
				MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		
		if (LOGENABLED) {
			
			
			MenuItem LogViewItm = menu.add(0, R.id.logview, 8, "LogView");
			LogViewItm.setIcon(android.R.drawable.ic_menu_view);
			MenuItemCompat.setShowAsAction(LogViewItm,
					MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
			
			MenuItem TestItm = menu.add(0, R.id.test, 9, "Preview");
			TestItm.setIcon(android.R.drawable.ic_menu_delete);
			MenuItemCompat.setShowAsAction(TestItm,
					MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
			
		}
		mOptionsMenu = menu;
		setConfirmChangesMenu();
		
		return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * Each case vibrates and then acts. The update and e-crew items run options_ok first,
	 * confirm_changes uses a longer vibration, and the rest start activities by custom action
	 * strings. It returns true for every id, including ones no case matches.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		log("Main - onOptionsItemSelected. ID: " +item.getItemId() +" Title: "+item.getTitle());
				
		switch (item.getItemId()) {
		case R.id.updateroster:
		
			vibe.vibrate(20);
			if (options_ok()) {update();}
			break;
			
		case R.id.confirm_changes: // ONLY IF NECESSARY
			
			vibe.vibrate(100);
			Dialogs.ConfirmChangesDialog(this); 
			break;
			
		case R.id.e_crew:
			
			vibe.vibrate(20);
			if (options_ok()) {Intent intent = new Intent("android.intent.action.AIMS");
			startActivity(intent);};
			break;
			
		case R.id.startdate:
			
			vibe.vibrate(20);
	        startActivity(new Intent("android.intent.action.STARTDATE"));
			
			break;
			
		case R.id.preferences:
			
			vibe.vibrate(20);
			startActivity(new Intent("android.intent.action.PREFS"));
			
			break;
			
		case R.id.saveroster:
			
			vibe.vibrate(20);
			
			// The root view is captured before the export activity starts, while this window is
			// still in front.
			vRootView = this.getWindow().getDecorView().getRootView();
			
			startActivity(new Intent("android.intent.action.SAVEROSTER"));

			
			break;
			
		case R.id.logview:
			
			vibe.vibrate(20);
			
			startActivity(new Intent("android.intent.action.LOGVIEW"));	
			
			break;
			
		case R.id.test:
			
			vibe.vibrate(20);
			
			startActivity(new Intent("android.intent.action.SQLVIEW"));	
			
			break;

		}
		return true;

	}


/**
 * Decides how an update may start, in three tiers. A recent license check, an active test version,
 * or a BlackBerry device running PRO updates at once. Otherwise PRO or the "ber" airline goes
 * through a license check. Anyone else gets a free test dialog or the PRO offer.
 */
private void update() {

			String sAirline = savedData.getString("airline","");
	        long timestamp = savedData.getLong("timestamp",0);
			SharedPreferences.Editor sp_editor = savedData.edit();
			// "confirmchanges" is cleared before any update path starts.
			sp_editor.putBoolean("confirmchanges", false).commit();

			boolean blackBerry;
			String sBrand = Build.BRAND;
			// A brand containing "bb" also counts as BlackBerry, because the brand is matched by
			// substring.
			if (Build.BRAND.toLowerCase().contains("blackberry") || Build.BRAND.toLowerCase().contains("bb")) {
				blackBerry = true;
			} else {blackBerry = false;}
			
			
			// a successful license check stays valid for 7 days
			Long lLastSuccessfulLicCheck = savedData.getLong("LastSuccessfulLicCheck", 0);
			// 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which is one week.
			Long lDeltaT = 7*24*60*60*1000L; // in ms
			Long lNow = new Date().getTime();
			
			Boolean bStillValid = false;
			// Example: with the last success 6 days ago, the sum is still later than now and the
			// update skips the license check. At 8 days it falls through to the checks below.
			if (lLastSuccessfulLicCheck+lDeltaT > lNow) {bStillValid=true;} 
			
			//first 'if' - update without license check
			if (bStillValid || (FREEPROVERSION == true && EXPIRYDATE != "disabled") || (blackBerry==true && PROVERSION == true)) {
				updateroster(this);
				}
				else {
				//second 'if' - check Google Play for a valid PRO license
				if (sAirline.equals("ber") || PROVERSION==true) {
					// LicenseCheck takes over the decision for PRO users and "ber"; no update
					// starts from this method on that path.
					LicenseCheck licensecheck = new LicenseCheck(this);
					licensecheck.checklicense();
					}
					else {
				//third 'if' - offer the free test update or the PRO version
						if (timestamp<=0) {
							Dialogs.FreeTestDialog(this);
							}
						else {	
							Dialogs.GetPROdialog(this);
						}
					}
			}
		}
		

	/**
	 * Writes the date range with setDateOption and sets "forceupdate". For three airline codes it
	 * first downloads an image PIN, and the PIN dialog then starts UpdateService itself. Every
	 * other airline starts UpdateService directly. It needs savedData to be loaded first.
	 */
	public static void updateroster(Context context) {
		
		setDateOption(context);

		String sAirline = savedData.getString("airline","");
		Editor sp_editor = savedData.edit();
		sp_editor.putBoolean("forceupdate", true).commit();
		
// airlines that need an image PIN before the update:
		if (sAirline.equals("bcs") || sAirline.equals("dhk") || sAirline.equals("dhx")) {
				// The inner task needs an enclosing Main instance, so one is created here. The
				// task shows its dialogs and starts the service through the passed context.
				new Main().new DownloadImagePIN(context).execute();			
				}
				
// all other airlines:

		else {
		log("Main - onOptionsItemSelected - launch UpdateService");
		UpdateServiceIntent = new Intent(context, UpdateService.class);
		context.startService(UpdateServiceIntent);
		}
		
				};
	
	
	/**
	 * Works out the roster start date and day count from the saved start option and stores them as
	 * "sCal1", "sCal1_UTC" and "sDays". Option 1 uses today for the stored day count. Option 2
	 * uses the first of the current month and the number of days in that month. Option 3 uses the
	 * stored day, month and year. Any other option keeps the saved sCal1 and iDays.
	 */
	private static void setDateOption(Context context){ 

	   	int iDays = savedData.getInt("iDays",31);  
		int iTimes = savedData.getInt("iTimes",0);
		String sCal1 = savedData.getString("sCal1","01/01/2012");
    	String sCal1_utc = sCal1;
		int iStartDateOption = savedData.getInt("iStartDateOption",1);
		
		Long lNow = new Date().getTime();
		
		int iYear = savedData.getInt("iYear",2012);
		int iMonth = savedData.getInt("iMonth",1);
		int iDay = savedData.getInt("iDay",1);
		
		TimeZone tzUTC = TimeZone.getTimeZone("UTC");
		// iTimes 0 selects UTC; any other value selects the device's time zone for the local start
		// date.
		TimeZone timezone = iTimes==0 ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
		
				
		switch (iStartDateOption) {

			case 1: //starting today:
	    	  
				SimpleDateFormat dateFormat2Day = new SimpleDateFormat("dd/MM/yyyy");
	    		dateFormat2Day.setTimeZone(timezone);
	    		// The same moment is formatted twice. Near midnight the two strings can differ: at
	    		// UTC+10, 06:00 local time still falls on the previous day in UTC.
	    		sCal1 = dateFormat2Day.format(lNow);
	    		dateFormat2Day.setTimeZone(tzUTC);
				sCal1_utc = dateFormat2Day.format(lNow);
				log("DateOption 1 - from2Day: "+sCal1+" - "+iDays+" days.");	
				break;
			
			case 2: //starting current month:
	    		
				// Digits are not SimpleDateFormat pattern letters, so "01/" is written as-is and
				// gives the first day of the current month.
				SimpleDateFormat dateFormatMonth = new SimpleDateFormat("01/MM/yyyy");
	    		dateFormatMonth.setTimeZone(timezone);
				sCal1 = dateFormatMonth.format(lNow);
	    		sCal1_utc = sCal1;
	    		Calendar calendar = Calendar.getInstance();
				calendar.setTimeZone(timezone);
				// The current month's length becomes the day count, for example 30 for a 30-day
				// month.
				iDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				log("DateOption 2 - currentMonth: "+sCal1+" - "+iDays+" days.");	
				break;
			
			case 3: //set date: 
	    		
	    	    // The stored date is zero-padded to two-digit day and month and a four-digit year,
	    	    // in day/month/year order.
	    	    sCal1 = String.format("%02d/%02d/%04d", iDay, iMonth, iYear);
	    		sCal1_utc = sCal1;
				log("DateOption 3 - setDay: "+sCal1+" - "+iDays+" days.");	
	    	    
				break;
				
	    } //switch (iStartDateOption)
		
		String sDays = String.valueOf(iDays);
				
		Editor sp_editor = savedData.edit();
		sp_editor.putString("sDays", sDays);
		sp_editor.putString("sCal1", sCal1);	
		sp_editor.putString("sCal1_UTC", sCal1_utc).commit();
	
} // setDateOption


	/**
	 * Checks the settings in a fixed order: trial expiry, airline, base URL, the free-update
	 * limit, crew id and password, portal id and password, then network. It returns false with a
	 * toast or dialog at the first failure. Defaults equal to their own key names mark values that
	 * were never set.
	 */
	Boolean options_ok() {

		Editor sp_editor = savedData.edit();
		// "LastOptionsOK" is stored as false first, so it stays false whenever any check below
		// fails.
		sp_editor.putBoolean("LastOptionsOK", false);
		sp_editor.putBoolean("bProVersion", PROVERSION).commit();
		
		String sAirline = savedData.getString("airline","sAirline");
		String sCrewId = savedData.getString("sCrewId","sCrewId");
		String sCrewPsw = savedData.getString("sCrewPsw","sCrewPsw");
		String sMagicTxt = savedData.getString("smagictxt","smagictxt");
		String sPortalId = savedData.getString("sPortalId","sPortalId");
		String sPortalPsw = savedData.getString("sPortalPsw","sPortalPsw");
		long timestamp = savedData.getLong("timestamp",0);
		String sBaseURL = savedData.getString("sBaseURL","sBaseURL");
		int iNoOfSuccessfulUpdated = savedData.getInt("iNoOfSuccessfulUpdated",0); 
		int iNoOfSuccessfulUpdatesSinceLastErrror = savedData.getInt("iNoOfSuccessfulUpdatesSinceLastErrror",0);
		int iNoOfRecentUpdateErrors = savedData.getInt("iNoOfRecentUpdateErrors",0);
		
		
		if (EXPIRYDATE.equals("disabled") != true) {
			
			// The expiry string is parsed on every check; a moment already in the past blocks the
			// update.
			long expiry = Date.parse(EXPIRYDATE);
			long now = new Date().getTime();
			
			String snow = new SimpleDateFormat("dd/MM/yy HH:mm").format(now);
			String sexp = new SimpleDateFormat("dd/MM/yy HH:mm").format(expiry);
			
			log("Now: "+snow+" expiry: "+sexp);
			
			if (expiry < now) {
			Toast.makeText(this, "This version of DroidAIMS expired. Please contact the author.", Toast.LENGTH_LONG).show();
			return false;
			}
			else log("This trial version will expire: "+sexp);
			}
		
		if (sAirline.equals("sAirline")) {
			log("options_ok: error - no sAirline found!");
			Toast.makeText(this, "check your airline selection!",Toast.LENGTH_LONG).show();
			return false;
			}
		else
			if (sBaseURL == null || sBaseURL.length() < 3 || sBaseURL.equals("sBaseURL") ) {
			Toast.makeText(this, "unable to set BaseURL! check your airline selection!",Toast.LENGTH_LONG).show();
			return false;
			}
		else 
			if (sAirline.equals("ber") == false && !PROVERSION && timestamp > 0
					&& iNoOfSuccessfulUpdated >= 3) {
				Dialogs.GetPROdialog(this);
				return false;
			}
		else if (((sCrewId.equals("sCrewId")) || (sCrewId.equals("crew-id")) || (sCrewId.equals("")))
				&& !(sAirline.equals("bcs") || sAirline.equals("dhk") || sAirline.equals("dhx"))) {
				log("options_ok: error - no sCrewId found!");
				if (sAirline.equals("bee")) {
				Toast.makeText(this, "check your staff no!",Toast.LENGTH_LONG).show();
				} else {Toast.makeText(this, "check your CrewId!",Toast.LENGTH_LONG).show();}			
				return false;
				}
			else if ((sCrewPsw.equals("sCrewPsw") || sCrewPsw.equals("") ) && (!(sAirline.equals("bcs") || sAirline.equals("dhk") || sAirline.equals("dhx") || sAirline.equals("qtr_new")))) {
				log("options_ok: error - no sCrewPsw found!");
				Toast.makeText(this, "check your Password!",Toast.LENGTH_LONG).show();
				return false;
				}
			
		else if (((sPortalId.equals("sPortalId")) || (sPortalId.equals("") ))
				&& (sAirline.equals("ein") || sAirline.equals("aee") || sAirline.equals("gfa") || sAirline.equals("tsc") || sAirline.equals("bcs") || sAirline.equals("dhk") || sAirline.equals("dhx"))) {
				log("options_ok: error - no sPortalId found! value: " + sPortalId);
				Toast.makeText(this, "check your portal user name!",Toast.LENGTH_LONG).show();
				return false;
				}
			else if (((sPortalPsw.equals("sPortalPsw")) || (sPortalPsw.equals("") )) && (sAirline.equals("ein") || sAirline.equals("aee") || sAirline.equals("gfa") || sAirline.equals("tsc") || sAirline.equals("qtr_new") || sAirline.equals("bcs") || sAirline.equals("dhk") || sAirline.equals("dhx"))) {
				log("options_ok: error - no sPortalPsw found!");
				Toast.makeText(this, "check your portal password!",Toast.LENGTH_LONG).show();
				return false;
				} 
		else {
				// "LastOptionsOK" is stored as true once the settings pass, even if the network
				// check below then fails.
				sp_editor.putBoolean("LastOptionsOK", true).commit();
				
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				// A connection that is still being set up also counts as available.
				if (netInfo != null && netInfo.isConnectedOrConnecting()) {
					
				return true;
				} else {
					Toast.makeText(this, "please check your internet connection!", Toast.LENGTH_LONG).show();
					return false;
					}
				}
				
			}
	
	
	/**
	 * Saves the stored UTC roster as an .htm file named after the airline, the roster timestamp in
	 * "yy-MM-dd HHmm" form and the app version. It then offers it through a share chooser with
	 * sErrorMessage as the text. No share is offered if saving failed.
	 */
	void sendSchedule(String sErrorMessage) {
    	
		String sAirline = savedData.getString("airline", "airline");
		Uri file_uri = null;
		
    	try{
    		long timestamp = savedData.getLong("timestamp",0);
    		String sTimeStamp = new SimpleDateFormat("yy-MM-dd HHmm").format(timestamp);
    		String sAppInfo = "(" + APP_NAME + " v" + versionName + ")";
    		String sFilename = sAirline + " " + sTimeStamp + " " + sAppInfo + ".htm";		
    		
    		
    		File fDirectory = new File(Environment.getExternalStorageDirectory().toString()+"/DroidAIMS/");    		
    		fDirectory.mkdirs();
    		File fFile = new File(fDirectory, sFilename);
    		if (fFile.exists()) {fFile.delete();}
    		
    		OutputStreamWriter writer;
    		String html_roster = savedData.getString("roster_utc", "No roster stored.");
    		// Captures the charset declared in the roster's meta tag; for example,
    		// charset=windows-1252"> gives "windows-1252". Without a match the platform default
    		// charset is used.
    		Pattern patternCharSet = Pattern.compile("\\W(CHARSET|charset)=(.+?)\">");
				Matcher matcherCharSet = patternCharSet.matcher(html_roster);
				
				String sCharSet = null;
				if (matcherCharSet.find()) {
					sCharSet = matcherCharSet.group(2);
				}; 					
    		
				FileOutputStream fos = new FileOutputStream(fFile);
				try {
				if (sCharSet != null) {
					// An unknown charset name throws UnsupportedEncodingException, an IOException,
					// which the catch below turns into a toast.
					writer = new OutputStreamWriter(fos, sCharSet);
				} else {
					writer = new OutputStreamWriter(fos);
				}
				
    		BufferedWriter buf = new BufferedWriter(writer);
			buf.write(html_roster);
			buf.close();
				} finally {
				fos.close();
				}
			file_uri = Uri.fromFile(fFile);
			Log.d("SaveRoster", "file_uri: " + file_uri.toString());
    		
    	} catch (IOException e) {
    		Toast.makeText(this, "Error: Could not save .htm file", Toast.LENGTH_LONG).show();
			e.printStackTrace();
    	}
    	  
		// file_uri is set only after the file was written, so a failed save skips the share.
		if (file_uri != null) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] {"reports@rosterapp.example"});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "debug schedule " + sAirline.toUpperCase() + " (" + APP_NAME + " v" + versionName + ")");
			// Add the message.
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sErrorMessage);
			// Attach the saved roster file.
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, file_uri);
			
			emailIntent.setType("text/html");
			startActivity(Intent.createChooser(emailIntent, "Please send report via e-mail..."));
		}
		
    }

	
	/**
	 * Builds the managed progress dialog once for PROGRESSDIALOG, using the saved progress value
	 * and text. It cannot be dismissed by the back key, and its button stops UpdateService. Any
	 * other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog my_dialog = null;
		
		switch (id) {
		case PROGRESSDIALOG:
			
			String sAirline = savedData.getString("airline", "ber");
			int serviceprogress = savedData.getInt("serviceprogress", -1);
			String serviceprogresstext = savedData.getString("serviceprogresstext", "error loading text.");
			
			progressDialog = new ProgressDialog(this);
				  
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle("update in progress..");
			progressDialog.setIcon(android.R.drawable.ic_menu_rotate);
			progressDialog.setMessage(serviceprogresstext);
			progressDialog.setCancelable(false);
			progressDialog.setProgress(serviceprogress);

			// The positive button is labelled "cancel" and stops the update service. The dialog
			// itself is closed later, when handleProgressDialog sees a final progress value.
			progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		    log("trying to cancel UpdateService");
			Main.this.stopService(new Intent(Main.this, UpdateService.class));
		  }
		});
			
			my_dialog = progressDialog;
			
			
			break;
			
		default:
			
		}
		
		return my_dialog;
	}

	
	/**
	 * Reads the progress value the service saved: 0–100 means running, 101 success, -2 cancelled,
	 * anything else an error. While running it updates the dialog. Otherwise it dismisses the
	 * dialog, reports the result and clears the notification flags.
	 */
	private void handleProgressDialog() {

		Boolean b_ntf_SQL_Err = savedData.getBoolean("ntf_sql_err", false);
		String str_prcrst_err = savedData.getString("processroster_err", "no errors recorded.");
		Boolean b_ntf_Changes = savedData.getBoolean("ntf_changes", false);
		Boolean b_ntf_NewRoster = savedData.getBoolean("ntf_newroster", false);
		Boolean b_ntf_NewMessages = savedData.getBoolean("ntf_newmessages", false);

		int serviceprogress = savedData.getInt("serviceprogress", 0);
		String serviceprogresstext = savedData.getString("serviceprogresstext","dont know.");

		// Example: a saved value of 45 shows the dialog if needed and sets its bar to 45 with the
		// saved text.
		if (serviceprogress >= 0 && serviceprogress <= 100) { // update is in progress, refresh dialog
			if (progressDialog == null || !progressDialog.isShowing()) {
				// The first showDialog call runs onCreateDialog, which assigns progressDialog, so
				// the two calls below have a dialog to update.
				showDialog(PROGRESSDIALOG); // safe - this will create the dialog the first time
			}
			progressDialog.setProgress(serviceprogress);
			progressDialog.setMessage(serviceprogresstext);

		} else { // update finished, cancelled or failed
			// Dismiss the progressDialog if it exists
			if (progressDialog != null) {
				log("=== killing progressDialog");
				dismissDialog(PROGRESSDIALOG);
			}
			setConfirmChangesMenu();

			// On success the new roster is shown first. A processing error about non-UTC times is
			// only toasted; other errors ask the user to send the schedule. An error-free update
			// adds one to both success counters, which feed the free limit in options_ok.
			if (serviceprogress == 101) // successful update
			{
				log("=== UpdateService successful");
				ViewRoster();
				
				if (b_ntf_SQL_Err) {

					if (str_prcrst_err.contains(
							"time format is not UTC")) 
						{
						
						log("Toasting..: " + str_prcrst_err);
						Toast.makeText(this, str_prcrst_err, Toast.LENGTH_LONG).show();
						
						}
						
					else {
						log("calling sendSchedula dialog");
						Dialogs.sendSchedule(this);
					}
				}
				else {
					int iNoOfSuccessfulUpdated = savedData.getInt("iNoOfSuccessfulUpdated",0);
					int iNoOfSuccessfulUpdatesSinceLastErrror = savedData.getInt("iNoOfSuccessfulUpdatesSinceLastErrror",0);
					Editor sp_editor = savedData.edit();
					sp_editor.putInt("iNoOfSuccessfulUpdated", iNoOfSuccessfulUpdated + 1 );			
					sp_editor.putInt("iNoOfSuccessfulUpdatesSinceLastErrror", iNoOfSuccessfulUpdatesSinceLastErrror + 1 ).commit();
				}
				
				if (b_ntf_Changes) {
					Toast.makeText(this, "You have changes to your schedule!", Toast.LENGTH_LONG).show();
				}
				if (b_ntf_NewRoster) {
					Toast.makeText(this, "The next roster period has been published.", Toast.LENGTH_LONG).show();
				}
				if (b_ntf_NewMessages) {
					Toast.makeText(this, "You have new message(s).", Toast.LENGTH_LONG).show();
				}
				
	    } else if (serviceprogress == -2) {
	    	log("=== UpdateService canelled: " + serviceprogresstext);
	    } 
	    else { // error while updating
				log("=== UpdateService error: " + serviceprogresstext);
		
				// connection / certificate errors get a dialog with airline and android version
				if (serviceprogresstext.contains("certificate") || 
						serviceprogresstext.contains("handshake aborted") ||
						serviceprogresstext.contains("closed by peer"))
				
				{
					String sAirline = savedData.getString("airline","sAirline");
					serviceprogresstext = 
							"airline: " + sAirline +
							"\nandroid version: "+Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"+
							"\n\n"+
							serviceprogresstext;


					Dialogs.CertificateDialog(this, serviceprogresstext);
					}
					
				else 
					
					if (serviceprogresstext.contains("No changes to confirm")) {  
							Toast.makeText(this, serviceprogresstext, Toast.LENGTH_LONG).show();
							Dialogs.NoChanges2ConfirmDialog(this);
						}
						
					else {Dialogs.OkDialog(this, "Update Failed", serviceprogresstext);}
					
				}
				
				// The notification flags are cleared after any finished update so the next result
				// starts from false.
				Editor sp_editor = savedData.edit();
				sp_editor.putBoolean("ntf_sql_err", false);
				sp_editor.putBoolean("ntf_changes", false);
				sp_editor.putBoolean("ntf_newroster", false);
				sp_editor.putBoolean("ntf_newmessages", false).commit();
				
			
		}
	}




	/**
	 * Shows a one-time advertisement for a successor app to users of the listed airline codes. The
	 * flag is set only by the "roger" button, so choosing the download button leaves the dialog to
	 * appear again on a later start.
	 */
	public void DutyDroid() { // DutyDroid advertisement Dialog
		
		ArrayList<String> airlines = new ArrayList<String>();
		
			airlines.add("ein");
			airlines.add("axm");
			airlines.add("asl");
			airlines.add("azr");
			airlines.add("ibb");
			airlines.add("ceb");
			airlines.add("cmp");
			airlines.add("etd");
			airlines.add("bee");
			airlines.add("qxe");
			airlines.add("ibs");
			airlines.add("igo");
			airlines.add("tam");
			airlines.add("lap");
			airlines.add("ldm");
			airlines.add("qtr");
			airlines.add("rja");
			airlines.add("sbi");
			airlines.add("wzz");
		
			int iNoOfSuccessfulUpdated = savedData.getInt("iNoOfSuccessfulUpdated",0); 
			int iNoOfRecentUpdateErrors = savedData.getInt("iNoOfRecentUpdateErrors",0); 
			
			String sAirline = savedData.getString("airline","");
		
			boolean bDisplayed = savedData.getBoolean("DutyDroidAdvertDisplayed", false);
			// The advertisement is skipped for airlines not in the list and once the "roger"
			// button has stored the flag.
			if (airlines.contains(sAirline) && bDisplayed == false)  {
					
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle("new app available");
				
				String sMessage = "Dear DroidAIMS user,"
			                    +"\n\n"
			                    +"almost 6 years since the first release of DroidAIMS have passed now and I'd like to thank all users who accompanied and supported the development of the app during this time. Many features of DroidAIMS still base on the standards of the early android versions (DroidAIMS is still compatible with devices running Android Gingerbread / 2.3. and higher), which limits the maintenance and further development app. Consequently it became time to start from scratch with the development of a modern successor app which adheres to the latest state of the art and comes with a new fresh material design."
			                    +"\n\n"
							    +"After almost two years of development and testing the new app - called DutyDroid - has reached a robust and stable state and has now been released on Google Play. DutyDroid profits from the experiences made with DroidAIMS and comes along with many new and clever features to support your daily crew life. Known elements as the roster analysis or the calendar export have been completely redesigned and reach new levels of reliability and functionality. Additionally emphasis has been put on an intuitive usability and a clear layout to support you quickly with the information needed. I would hence be very grateful if you would give the new app a try."
			                    +"\n\n"
			                    +"The download of DutyDroid on Google Play is for free and will grant you 3 schedule updates for testing purposes and to get used with the new app. Subsequently the purchase of an annual user license is required."
			                    +"\n"
			                    +"As a thank you for customers of DroidAIMS PRO, you get a 50% discount on the annual license (short term offer)."
								+"\n\n"
			                    +"Happy landings"
								+"\n"
								+"Sam"
			                    +"\n"
			                    +"visit: www.crewapp.example"
			                    +"\n"
			                    +"(as always feel free to get in touch: contact@crewapp.example)";
				
			    alertDialog.setMessage(sMessage);
			    
			    alertDialog.setIcon(android.R.drawable.ic_menu_mylocation);
			    
				alertDialog.setPositiveButton("roger",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								savedData.edit().putBoolean("DutyDroidAdvertDisplayed", true).commit();
								dialog.cancel();
							}
						});

				alertDialog.setNegativeButton("download DutyDroid",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								
								// The market: link needs a store app. Without one,
								// ActivityNotFoundException is caught and the web store page opens
								// instead.
								try {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.raldatix.dutydroid")));
								} catch (android.content.ActivityNotFoundException anfe) {
									 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.raldatix.dutydroid")));
								}
							}
						});
					
				alertDialog.show();	
				
				
			}
	}

	
	/**
	 * Every message goes to Logcat. With LOGENABLED it is also appended to a log file with an
	 * HH:mm:ss time stamp, creating the folder and the file when they are missing.
	 */
	public static void log(String text) {
		Log.d(LOG_TAG,text);
		if (LOGENABLED) {

			String curtime = new SimpleDateFormat("HH:mm:ss").format(new Date());
			File fDirectory = new File(Environment.getExternalStorageDirectory().toString()+"/DroidAIMS/");
			fDirectory.mkdirs();
			File logFile = new File(fDirectory, "DroidAims_log.txt");

			
			if (!logFile.exists()) {
				
			try {logFile.createNewFile();} 
			catch (IOException e) {e.printStackTrace();}
					
			}
			try {
				// FileWriter in append mode keeps earlier lines, and the finally block closes the
				// file after each message.
				BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
				try {
				buf.append(curtime+": "+text);
				buf.newLine();
				} finally {
				buf.close();
				}
			} catch (IOException e) { 
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles two broadcasts. An update broadcast re-reads progress through handleProgressDialog.
	 * A roster processing broadcast reads and clears the stored error text, then shows a report
	 * dialog or a short toast.
	 */
	private class ServiceReceiver extends BroadcastReceiver {
				
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("UPDATESERVICEBROADCAST")) {	
				
				handleProgressDialog();
				
			} else
				if (intent.getAction().equals(ProcessRoster.PROCESSROSTERBROADCAST)) {
					String s_prcro_err = savedData.getString(ProcessRoster.PRCSRST_ERR, "");
					if (s_prcro_err != null) {
						if (!s_prcro_err.isEmpty()) {
							// empty pref:
							SharedPreferences.Editor sp_editor = savedData.edit();
							// The error text is cleared before the user is told, so the same error
							// is not reported again on a later broadcast.
							sp_editor.putString(ProcessRoster.PRCSRST_ERR, "").commit();
							
							// Inform user about trailing error
							// Skip some non serious errors
				    		if (!s_prcro_err.contains("Roster time format is not UTC so database update skipped") 
				    				&& !s_prcro_err.contains("Roster format error: found only one duty day")
				    				&& !s_prcro_err.contains("found only one duty day.")
				    				&& !s_prcro_err.contains("roster is empty!")
				    				&& !s_prcro_err.contains("Empty Roster!!!")) {
				    		
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.this);
								alertDialog.setTitle("error analysing roster");
				
								String sInfo = "An error occured while analysing your roster. Please support the development of DroidAIMS and send in this report via e-mail.";
								String sVersionInfo = "(running " + APP_NAME + " v" + versionName + ")" + "\r\nPlease check Google Play for latest app version.";
								int iNoOfSuccessfulUpdated = savedData.getInt("iNoOfSuccessfulUpdated",0); 
								int iNoOfRecentUpdateErrors = savedData.getInt("iNoOfRecentUpdateErrors",0);
								// The statistic reads successes/recent errors, for example
								// "(12/1)".
								String sUpdateStatistic = "(" + iNoOfSuccessfulUpdated + "/" + iNoOfRecentUpdateErrors + ")";
								
								// Declared final so the send button's listener can pass the full
								// report text to sendSchedule.
								final String sMessage = sInfo + "\n\n" + s_prcro_err + "\n" + sVersionInfo + "\n" + sUpdateStatistic;
								
							    alertDialog.setMessage(sMessage);
							    
							    alertDialog.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
							    
								alertDialog.setPositiveButton("ok",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										});

								alertDialog.setNegativeButton("send",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												sendSchedule(sMessage);
												dialog.cancel();
											}
										});
	
								alertDialog.show();
							}
				    		else {
				    			Toast.makeText(Main.this, "Unable to analyse roster!", Toast.LENGTH_LONG).show();
				    		}
						}
					}
				}
		}
	}
	

	/**
	 * Async-Task to perform the Image PIN download
	 */	
	private class DownloadImagePIN extends AsyncTask<Void, Integer, String> {
		
		/**
		 * A single client runs both the portal post and the image get, so cookies from the post go
		 * with the image request and are saved afterwards.
		 */
		HttpClient httpclient;
		HttpGet get = null;
        HttpPost post = null;
		private Context context;
		ProgressDialog mProgressDialog;
		/**
		 * Collects error lines from every step. onPostExecute treats an empty string as success.
		 */
		String sError = "";
	
	    public DownloadImagePIN(Context context) {
	        this.context = context;
	    }
		 
		protected void onProgressUpdate(Integer... progress) {
			
			// Progress moves through fixed steps: 1 at start, 40 after the post, 80 before writing
			// the image and 100 when it is saved.
			mProgressDialog.setProgress(progress[0]);
		}	 
	    
	    @Override
		protected void onPreExecute() {
			log("PreEx");
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setTitle("Image PIN");
            mProgressDialog.setMessage("Downloading Image..");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(100);
            mProgressDialog.setCancelable(true);		
            mProgressDialog.show();
		}
        
		 
		/**
		 * Posts to the portal and, on 200, fetches the PIN image, saves it as ImagePIN.jpg and
		 * stores the client's cookies. Any other status or exception adds a line to sError. The
		 * returned string is not used; sError carries the outcome.
		 */
		@Override
		protected String doInBackground(Void... params) {
		    	
		    log("starting ImagePIN doanload..");
		    
		    	try {
		    		
		    		publishProgress(1);
		    		
		    		//set timeout for http connection
		    		
		    		int iTimeoutConnection = 30000; //30 Second 
		    		int iTimeoutSocket = 30000;  //30 Second
		    		HttpParams httpParams = new BasicHttpParams();
		    		HttpConnectionParams.setConnectionTimeout(httpParams, iTimeoutConnection);
		    		HttpConnectionParams.setSoTimeout(httpParams, iTimeoutSocket);
		    		httpclient = new DefaultHttpClient(httpParams);
					
					
					String sPortalId = savedData.getString("sPortalId","").trim();
					String sPortalUrl = "https://avilogonpoint.aviweb.dhl.com/cgi/tm";				
					// The portal id is URL-encoded and followed by a random number from 0 to
					// 100,000.
					String sImageUrl = "https://cag-otp.dhl.com/pinsafe/SCImage?username=" +
							URLEncoder.encode(sPortalId, "UTF-8")+
							"&random="+
							Math.round(Math.random() * 100000);
			
					post = new HttpPost(sPortalUrl);
					
					log("ImagePIN: posting " + String.valueOf(post.getURI()));
		    		
		    		Long lLocalDate = (System.currentTimeMillis());
		    		
		    		// The local time is sent as seconds, a dot and the millisecond remainder. For
		    		// example, 5,123 ms becomes "5.123".
		    		int iAnfang = (int) (lLocalDate/1000);
		    		int iRest = (int) (lLocalDate%1000);
		    		
		    		String sLocalDate = ""+iAnfang+"."+iRest;
			
		    		
		    	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
           	        // The form carries two fields: a fixed "loc" value and the local time string.
           	        nameValuePairs.add(new BasicNameValuePair("loc", "aHR0cHM6Ly9lY3Jldy5hdml3ZWIuZGhsLmNvbS8="));
			    	    nameValuePairs.add(new BasicNameValuePair("localdate", sLocalDate));
			    	    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			   		 
		    	    HttpResponse response = httpclient.execute(post);

					
					int status = response.getStatusLine().getStatusCode();
					
					log("post status: " + status);
					
					// The image is requested only after the portal post returns 200.
					if (status == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					// The post's response body is read fully before the next request on the same
					// client.
					String data = EntityUtils.toString(entity);
					
			    		publishProgress(40);
					
					get = new HttpGet(new URI(sImageUrl));

					
					log("ImagePIN: getting " + String.valueOf(get.getURI()));
					response = httpclient.execute(get);	
					
					status = response.getStatusLine().getStatusCode();
					log("image get response: " + status);
					
					
					if (status == HttpStatus.SC_OK) { // get image
						publishProgress(80);
				    	log("writing image..");
						entity = response.getEntity();
						
						//writing the downloaded image to a file
						File fDirectory = new File(
								Environment.getExternalStorageDirectory().toString() + "/DroidAIMS");
						fDirectory.mkdirs();
						File fFile = new File(fDirectory, "ImagePIN.jpg");
						
						 // Copies the image byte by byte into ImagePIN.jpg, replacing any earlier
						 // file, and closes both streams in finally.
						 FileOutputStream fos = new FileOutputStream(fFile);
						    InputStream is = entity.getContent();
						    int inByte;
						    try {
						    while((inByte = is.read()) != -1)
						         fos.write(inByte);
						    } finally {
						    is.close();
						    fos.close();
						    }
												
						log("image saved as: " + fFile.getAbsolutePath());
						publishProgress(100);
						
						
						List<Cookie> cookies = ((AbstractHttpClient) httpclient).getCookieStore().getCookies();

						// Each cookie is saved as "name;value" in a set stored under "cookieSet",
						// replacing the previous set.
						Set<String> cookieSet = new HashSet<String>();
						for (Cookie cookie: cookies) {							
							String sName = cookie.getName();
							String sValue =	cookie.getValue();
							cookieSet.add(sName +";"+ sValue);	
						}
						
						Editor sp_editor = savedData.edit();
						sp_editor.putStringSet("cookieSet", cookieSet);
						sp_editor.commit();
				   		
						
					} else {
						log("Error: Http Status2: " + status);
						sError = sError + "Http Status2: " + status + "\r\n";
					}
					
					
					}
					
			    	else {
			    		log("Error: Http Status1: " + status);
						sError = sError + "Http Status1: " + status + "\r\n";
					}
		    	
		    		
		    	} catch (SocketTimeoutException e) {	
					
		    		log("cought SocketTimeoutException:");
		    		// A timeout adds a hint to check the login data, because the toast shows
		    		// sError to the user.
		    		sError = sError + 
		    				"SocketTimeoutException: " + e.getMessage() + "\r\n" +
		    				"\r\n"+
		    				"please make sure your login data setup is correct" + "\r\n";
		    		
				}catch (Exception e) {
					
		    		log("### ### ### ### ### ### ### ###");
		    		log("cought exception:");
					log("### ### ### ### ### ### ### ###");
					log("Cause:\r\n" + e.getCause() );
					log("### ### ### ### ### ### ### ###");
					log("Message:\r\n" + e.getMessage() );
					log("### ### ### ### ### ### ### ###");
					log("LocalizedMessage:\r\n" + e.getLocalizedMessage() );
					log("### ### ### ### ### ### ### ###");
					log("StackTrace:\r\n" + e.getStackTrace() );
					log("### ### ### ### ### ### ### ###");
		    		
				e.printStackTrace();
				sError = sError + "Exception: " + e.getMessage() + "\r\n";
		    	}
		    		
				// Both requests are aborted after every outcome so no connection stays open.
				log("ImagePIN: closing open connections");
				if (get !=null) {
			        if (!get.isAborted()) {
			        	get.abort();
			        }
				}
				if (post != null) {
					if (!post.isAborted()) {
				        post.abort();
					}
				} 
			    
		    
		    return "string";
		}
		    
		    
		/**
		 * Dismisses the progress dialog, then shows sError as a toast or opens the PIN dialog. OK
		 * stores the typed PIN as "sImagePIN" and starts UpdateService. Reload runs a new download
		 * and closes this dialog. Cancel closes it without an update.
		 */
		@Override
		protected void onPostExecute(String result) {
			log("ImagePIN: onPostExecute");
			mProgressDialog.dismiss();
			
			if (!sError.isEmpty()) {	
				
				Toast.makeText(context, sError, Toast.LENGTH_LONG).show();
	
				}
			else
		    {
				
		    final Dialog imagePinDialog = new Dialog(context);
			imagePinDialog.setTitle("Image PIN");
			imagePinDialog.setContentView(R.layout.imagepindialog);
			// The dialog cannot be dismissed by the back key, so one of its three buttons has to
			// close it.
			imagePinDialog.setCancelable(false);
			imagePinDialog.show();
			
			final ImageView imgView = (ImageView) imagePinDialog.findViewById(R.id.imagePIN);
			final EditText etImagePin = (EditText) imagePinDialog.findViewById(R.id.etImagePIN);
			Button bOK = (Button) imagePinDialog.findViewById(R.id.bImagePIN_OK);
			bOK.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					log("Update");
					
					String sImagePin = etImagePin.getText().toString();
			   	   	Editor sp_editor = savedData.edit();
			    	    sp_editor.putString("sImagePIN", sImagePin).commit();
			    	    
			    	 	UpdateServiceIntent = new Intent(context, UpdateService.class);
						context.startService(UpdateServiceIntent);
			    	 	
			    		imagePinDialog.dismiss();
				}
			});
			
			Button bReload = (Button) imagePinDialog.findViewById(R.id.bImagePIN_Reload);
			bReload.setOnClickListener(
					
			new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					log("Reload");
				    		    	
					// Download ImagePIN Again:
			    	 	new DownloadImagePIN(context).execute();
			    	 	imagePinDialog.dismiss();
			}
	});
			
		    Button bCancel = (Button) imagePinDialog.findViewById(R.id.bImagePIN_Cancel);
			bCancel.setOnClickListener(
			new OnClickListener() {
						public void onClick(View arg0) {
								log("Cancel");
			    	 			imagePinDialog.dismiss();
			}
	});   	    		    	    
		    	    
			    //set up image view
			    
			    File fDirectory = new File(
							Environment.getExternalStorageDirectory().toString() + "/DroidAIMS");
				File fFile = new File(fDirectory, "ImagePIN.jpg");
				// If the image file is missing, a toast appears but the dialog stays open without
				// an image.
				if (fFile.exists()) {
		    	
					Bitmap bitmap = BitmapFactory.decodeFile(fFile.getAbsolutePath());
		    	imgView.setImageBitmap(bitmap);
		    	} else {
			    Toast.makeText(context,"Error opening image file", Toast.LENGTH_LONG).show();
		    	}
			    
				bOK.setEnabled(true);
				
		    }    

			
		}
	}
	
}

/*
 * Drives a WebView through a fixed series of login and download pages to fetch a crew schedule,
 * using the `phase` string as a state machine. Each finished page load reaches onPageFinished,
 * which updates the progress display and injects a script that hands the page markup back to
 * MyJavaScriptInterface.getHTML. getHTML checks the markup for a marker that fits the current
 * phase, then posts or loads the next request and moves `phase` on. The START step is handled in
 * onPageFinished alone, from the page URL. After the roster is saved, loading about:blank makes
 * onPageFinished run ProcessRoster and finish the activity. Failures are kept in ErrorFlag and
 * written to shared preferences as progress -1.
 */
package com.raldatix.DroidAIMSlib;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldatix.DroidAIMSpro.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

public class OLD_UpdateEIN extends Activity {
	
	private static final String LOG_TAG = "UdS EIN";
	static final String AIMS_URL = "https://ecrew.aerlingus.com/wtouch/wtouch.exe/verify";
	static final String CHANGES_URL = "https://ecrew.aerlingus.com/wtouch/perinfo.exe/index";
	static final String PORTAL_URL = "https://ecrew.aerlingus.com/CookieAuth.dll?Logon";
	static final String REQUEST_URL = "https://ecrew.aerlingus.com/wtouch/perinfo.exe/crwsche";
	static final String DOWNLOAD_DOMAIN = "https://ecrew.aerlingus.com";
	

	/**
	 * Phase values are compared with equals, so each string must stay distinct from the others.
	 */
	private static final String START = "loading portal page..";
	private static final String PORTAL = "portal log-in..";
	private static final String AIMS = "AIMS log-in..";
	private static final String CHANGES = "checking for changes..";
	private static final String REQUEST = "requesting detailed schedule..";
	private static final String DOWNLOAD = "downloading roster..";
	
	public WebView mWebView;
	public Button bCancel;
	public TextView tvStatus;
	public ProgressBar pbStatus;
	
	public String sAirline;
	public String sCrewId;
	public String b64CrewId;
	public String md5CrewPsw;
	public String sPortalId;
	public String sPortalPsw;
	public String sDays;
	public String sTimes;
	public String sCal1;
	
	/**
	 * These three flags are set only in the CHANGES step and are saved with the roster in the
	 * DOWNLOAD step.
	 */
	boolean changes = false;
	boolean newroster = false;
	boolean newmessages = false;

	long timestamp;
	boolean newsnotificationsenabled = true;
	
	public NotificationManager newsNotificationManager;
	private final int NOTIFICATION_ID = R.string.widget_service_label;
	
	/**
	 * Holds the step whose page is expected next; getHTML reads it to decide which marker to look
	 * for.
	 */
	public String phase = null;
	public Boolean goon = true;
	/**
	 * Stays "OK" unless a step fails; it then holds the message shown in the toast and stored as
	 * serviceprogresstext.
	 */
	public String ErrorFlag = "OK";
	int onPageFinishedtimes = 0;
	
	/**
	 * Static, so every instance of this activity shares one preferences handle; onCreate and the
	 * DOWNLOAD step both reassign it.
	 */
	static SharedPreferences savedData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("OnCreate");
		
		// Credentials and request settings are read once here, so changes made while the update
		// runs are not picked up.
		savedData = getSharedPreferences(Main.PREFS_FILE, MODE_PRIVATE);
		
		sAirline = savedData.getString("airline", "");
		sCrewId = savedData.getString("sCrewId", "");
		b64CrewId = savedData.getString("b64CrewId", "");
		md5CrewPsw = savedData.getString("md5CrewPsw", "");
		sPortalId = savedData.getString("sPortalId", "");
		sPortalPsw = savedData.getString("sPortalPsw", "");
		// These defaults become nDays, cal1 and times_format in the schedule request when no value
		// has been saved.
		sDays = savedData.getString("sDays", "31");
		sTimes = savedData.getString("sTimes", "2");
		sCal1 = savedData.getString("sCal1", "01/01/2012");
		newsnotificationsenabled = savedData.getBoolean("newsnotificationsenabled", true);

		newsNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
        setContentView(R.layout.update_ein);
        setTitle("update in progress..");

		bCancel = (Button)findViewById(R.id.bcancel);
		mWebView = (WebView)findViewById(R.id.webview);
		tvStatus = (TextView)findViewById(R.id.status_text);
		pbStatus = (ProgressBar)findViewById(R.id.status_progress);
		
        bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			log("cancel button pressed");
				// Clearing goon and finishing the activity ends the run at this point.
				goon = false;
				finish();
			}
        });
        
    	tvStatus.setText("initialising update..");
    	pbStatus.setProgress(0);
        
		final WebSettings webSettings = mWebView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		// JavaScript must be on, or the injected script that calls HTMLOUT.getHTML cannot run.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
    	webSettings.setBuiltInZoomControls(true);
        
    	// The name HTMLOUT must match the window.HTMLOUT call in the script injected below.
    	mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
    	
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
	    		// The counter is used only in the log line, to tell repeated page loads apart.
	    		onPageFinishedtimes++;
	    		log("#######################################");
	    		log("onPageFinished: "+onPageFinishedtimes+" phase: "+phase+" URL: "+url);
	    		
	    		// While an error is pending, pages other than about:blank are only logged and get
	    		// no injected script, so getHTML is not called for them.
	    		if (!ErrorFlag.equals("OK") && !url.contains("about:blank")) {
	    			// failure occured before
	    			log("there is an erroflag: "+ErrorFlag);
	    		} else if (url.contains("about:blank")) {

    				log("url = about:blank -> ViewRoster()");
    				
	    	    	// about:blank is loaded only after the roster has been stored, so reaching it
	    	    	// means the download succeeded and any old error no longer applies.
	    	    	ErrorFlag = "OK";

	    			boolean processroster = savedData.getBoolean("processroster", true);
	    			
	    			if (processroster) {
		    			// process roster
		        		tvStatus.setText("processing schedule..");
		    			pbStatus.setProgress(95);
	
		    			ProcessRoster myProcessRoster = new ProcessRoster(OLD_UpdateEIN.this);
		    			savedData.getString("roster", "");
		
		                boolean proc_rst_ok = false;
		
		    			try {
							// If doit throws, proc_rst_ok stays false, so ntf_sql_err is stored as
							// true.
							proc_rst_ok = myProcessRoster.doit();
							log("proc_rst_ok "+proc_rst_ok);
		    			} catch (ProcessRoster.ProcessException e) {
							e.printStackTrace();
						}
		    			savedData.edit().putBoolean("ntf_sql_err", !proc_rst_ok).commit();
	    			}
					
	    			SharedPreferences.Editor sp_editor = savedData.edit();
	    	    	// A progress value of 101 marks a finished run; the error path stores -1 under
	    	    	// the same key instead.
	    	    	sp_editor.putInt("serviceprogress", 101);
	    	    	sp_editor.putString("serviceprogresstext", "finished");
	    	    	sp_editor.commit();

	    			finish();
	    			
	    		} else {
	    			// success
	    			if (phase.equals(START)) {

	    				// POST PORTAL ID/PW
	    				phase = PORTAL;
    	        		tvStatus.setText("portal log-in..");
    	    			pbStatus.setProgress(5);

	    	    		// The portal page URL carries a formdir number, which is sent back in the
	    	    		// login form. For example, a URL ending in formdir=3 makes iformdir 3 and
	    	    		// adds formdir=3 to the posted body. The pattern accepts one to three
	    	    		// digits.
	    	    		Pattern formdirPattern = Pattern.compile("formdir=(\\d{1,3})");
	    	    		Matcher formdirMatcher = formdirPattern.matcher(url);
	    	    		if (formdirMatcher.find()) {
	    	    			int iformdir = Integer.parseInt(formdirMatcher.group(1));
	    	    			// The ID and password are percent-encoded with Uri.encode so
	    	    			// characters such as & or = cannot split the form body.
	    	    			byte[] postByte = EncodingUtils.getBytes("curl=Z2F&"+
 	    	    					"flags=0&"+
 	    	    					"forcedownlevel=0&"+
 	    	    					"formdir="+iformdir+"&"+
 	    	    					"trusted=0&"+
 	    	    					"username="+Uri.encode(sPortalId)+"&"+
 	    	    					"password="+Uri.encode(sPortalPsw)+"&"+
 	    	    					"SubmitCreds=Log On", "utf-8");
	    	    			mWebView.postUrl(PORTAL_URL, postByte);
	    	    		} else {
	    	    			// Without a formdir value nothing is posted, but phase has already
	    	    			// been set to PORTAL.
	    	    			log("error: couln't find 'formdir' value");
	    	    		}

	    			} else if (phase.equals(PORTAL)) {

	    				// For PORTAL through DOWNLOAD this branch only updates the display; the
	    				// check on the page and the next request happen in getHTML once the script
	    				// below reports the markup.
	    				tvStatus.setText("AIMS log-in..");
	    			pbStatus.setProgress(15);

	    			} else if (phase.equals(AIMS)) {
	    				
    	        		tvStatus.setText("checking for changes..");
    	    			pbStatus.setProgress(25);
	    				
	    			} else if (phase.equals(CHANGES)) {

    	        		tvStatus.setText("requesting detailed schedule..");
    	    			pbStatus.setProgress(45);

	    			} else if (phase.equals(REQUEST)) {

    	        		tvStatus.setText("downloading roster..");
    	    			pbStatus.setProgress(70);
	    				
	    			} else if (phase.equals(DOWNLOAD)) {
	    				
	    				tvStatus.setText("finished, saving data..");
	    				pbStatus.setProgress(90);
	    			}
	    			
	    			// The whole html element's inner markup, wrapped in head tags, is passed as
	    			// one string to getHTML on the JavaScript interface.
	    			mWebView.loadUrl("javascript:window.HTMLOUT.getHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
	    		}
           }
       });
        
        // load start page...
        phase = START;
		// phase must be START before the first load so that onPageFinished takes the portal login
		// branch.
		tvStatus.setText("loading portal page..");
		pbStatus.setProgress(0);
        mWebView.loadUrl(DOWNLOAD_DOMAIN);
	}

    private void showNewsNotification(String text, int ID) {
    	// When news notifications are off, only a log line is written and nothing is posted.
    	if (!newsnotificationsenabled) {
    		log("UpdateService - NEWS DISABLED: "+text);
    	} else {
    		log("UpdateService - NEWS ENABLED: "+text);
    		
	        Notification notification = new Notification(R.drawable.ic_droidaims, text, System.currentTimeMillis());
	        Intent newsnotificationintent = new Intent(this, Main.class);
	        // FLAG_UPDATE_CURRENT with request code 0 means every news notification reuses one
	        // PendingIntent that opens Main.
	        PendingIntent pendingnewsnotificationintent = PendingIntent.getActivity(getApplicationContext(), 0, newsnotificationintent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        // Set the info for the views that show in the notification panel.
	        notification.setLatestEventInfo(this, getText(R.string.widget_service_label), text, pendingnewsnotificationintent);
	        // Assignment replaces any earlier flags, so the notification keeps only auto-cancel
	        // and is removed when tapped.
	        notification.flags = Notification.FLAG_AUTO_CANCEL;
	        notification.defaults = Notification.DEFAULT_ALL;
	        // Posting with an ID already shown replaces that notification; the CHANGES step
	        // cancels the same IDs when its news is absent.
	        newsNotificationManager.notify(ID, notification);
    	}
    }

    /**
     * Every message goes to logcat; when Main.LOGENABLED is set, it is also appended with an
     * HH:mm:ss time to a text file in a DroidAIMS folder on external storage.
     */
    public void log(String text) {
    	 
    	Log.d(LOG_TAG, text);
    	 
    	if (Main.LOGENABLED) {
    		// save log on sd card
    		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    		String curtime = sdf.format(new Date());     
    		
    		File fDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/DroidAIMS/");
        	fDirectory.mkdirs();
    		File file = new File(fDirectory, "DroidAims_log.txt");
 
    		if (!file.exists()) {
    			try {
    				file.createNewFile();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
 
    		BufferedWriter buf;
    		try {
    			// FileWriter in append mode keeps earlier lines, and the file is opened and closed
    			// for each message.
    			buf = new BufferedWriter(new FileWriter(file, true));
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
	 * Its single method is the target of the injected script and holds the page checks for all
	 * phases after START.
	 */
	class MyJavaScriptInterface {

		@JavascriptInterface
		public void getHTML(final String html) {
			// the page script calls from its own thread; the web view and toasts want the UI thread
			runOnUiThread(new Runnable() { public void run() {
			
			String sURL;
			byte[] postByte;
			
			log("getHTML - phase: "+phase);
	    	
	    	if (Main.DEBUG_AIRLINE) {
	    		log("### HTML CODE ###");
	    		log(html);
	    		log("### #### #### ###");
	    	}
	    	
			// A hidden input named CHK on the page is taken as proof that the portal login worked.
			if (phase.equals(PORTAL)) {
				if (html.contains("<input type=\"hidden\" name=\"CHK\" id=\"CHK\">")) {
					// went fine, on to next stage
					
		        	if (!ErrorFlag.equals("OK")) {
		    			ErrorFlag = "OK";
		    			log("ErrorFlag set OK again, disregarding previous error!");
		    			Toast.makeText(OLD_UpdateEIN.this, "Everything OK again. Disregarding previous error", Toast.LENGTH_LONG).show();
		    		}
				
					phase = AIMS;
	    			// The crew ID and password are sent in the encoded forms already stored in
	    			// preferences, not as typed.
	    			postByte = EncodingUtils.getBytes("Crew_Psw=NaN&Crew_Id="+b64CrewId+"&Crm="+md5CrewPsw, "utf-8");
	    			mWebView.postUrl(AIMS_URL, postByte);
					
				} else {
					ErrorFlag = phase + " - login failed?! Pls check your staff data.";
					log(ErrorFlag);
				}
				
			} else if (phase.equals(AIMS)) {
				// A "Please Wait" page after the post is taken as a successful login to the system
				// behind AIMS_URL.
				if (html.contains("Please Wait")) {
					log("AIMS Login successful!");
					// went fine, on to next stage
					
		        	if (!ErrorFlag.equals("OK")) {
		    			ErrorFlag = "OK";
		    			log("ErrorFlag set OK again, disregarding previous error!");
		    			Toast.makeText(OLD_UpdateEIN.this, "Everything OK again. Disregarding previous error", Toast.LENGTH_LONG).show();
		    		}
					
					phase = CHANGES;
					mWebView.loadUrl(CHANGES_URL);
					
				} else {
					ErrorFlag = phase + " - login failed?! Pls check your staff data.";
					log(ErrorFlag);
				}
				
			} else if (phase.equals(CHANGES)) {
				// The e-Crew title marks the main page; "Please Wait" below is an in-between page,
				// so it is logged without setting an error and the next page load is checked
				// again.
				if (html.contains("<title>e-Crew</title>")) {
					log("found the e-crew string");
					// went fine, on to next stage
					
		        	if (!ErrorFlag.equals("OK")) {
		    			ErrorFlag = "OK";
		    			log("ErrorFlag set OK again, disregarding previous error!");
		    			Toast.makeText(OLD_UpdateEIN.this, "Everything OK again. Disregarding previous error", Toast.LENGTH_LONG).show();
		    		}
					
					// check news - schedule changes
			      	if (html.contains("changes") || html.contains("Changes") || html.contains("CHANGES")) {
			      		log("think we have unconfirmed changes");
			      		showNewsNotification("You have unconfirmed changes!", UpdateService.NTF_CHANGES);
			      		changes = true;
			      	} else {
			      		newsNotificationManager.cancel(UpdateService.NTF_CHANGES);
			      	}

					// check news - new roster
			      	if (html.contains("published") || html.contains("Published") || html.contains("PUBLISHED")) {
			      		log("think we have new roster period");
						showNewsNotification("The next roster period has been published.", UpdateService.NTF_NEWROSTER);
			      		newroster = true;
			      	} else {
			      		newsNotificationManager.cancel(UpdateService.NTF_NEWROSTER);
			      	}

					// check news - new message
			      	if (html.contains("have new message")) {
			      		log("think we have new nessage(s)");
						showNewsNotification("You have new message(s).", UpdateService.NTF_NEWMESSAGES);
			      		newmessages = true;
			      	} else {
			      		newsNotificationManager.cancel(UpdateService.NTF_NEWMESSAGES);
			      	}
					
			      	// on to request section
					log("-> requesting schedule");
	    			phase = REQUEST;
	    			// sDays, sCal1 and sTimes are placed in the body as stored, without encoding.
	    			postByte = EncodingUtils.getBytes("nDays="+sDays+"&cal1="+sCal1+"&times_format="+sTimes, "utf-8");
	    			mWebView.postUrl(REQUEST_URL, postByte);
					
				} else if (html.contains("Please Wait")) {
					log("waiting for page forward to aims main page..");
					
				} else {
					ErrorFlag = phase + " - error loading AIMS main page.";
					log(ErrorFlag);
					log("could not find the e-crew string");
				}
				
			} else if (phase.equals(REQUEST)) {
				// The reply to the schedule request holds a link under /rep/, which points to the
				// roster page.
				if (html.contains("/rep/")) {
					log("found the rep string!");
					// went fine, on to next stage

		        	if (!ErrorFlag.equals("OK")) {
		    			ErrorFlag = "OK";
		    			log("ErrorFlag set OK again, disregarding previous error!");
		    			Toast.makeText(OLD_UpdateEIN.this, "Everything OK again. Disregarding previous error", Toast.LENGTH_LONG).show();
		    		}
		        	
			      	// provide URL from customHTML
		        	int iURL1 = html.indexOf("/rep/");
					// The URL is cut from the first "/rep/" up to and including the first ".htm"
					// after it. For "/rep/abc123.htm", ".htm" is at index 11, so substring(0, 15)
					// keeps the whole path, and DOWNLOAD_DOMAIN is put in front. With no ".htm",
					// iURL2 is -1 and only "/re" is kept.
					sURL = html.substring(iURL1);
					int iURL2 = sURL.indexOf(".htm");
					sURL = DOWNLOAD_DOMAIN+sURL.substring(0, iURL2+4);
					log("found URL: "+sURL);
					
					log("finished until requesting schedule");
					
					// on to download section
					log("-> downloading schedule");
					phase = DOWNLOAD;
					mWebView.loadUrl(sURL);
					
				} else {
					ErrorFlag = phase + " - failed to request detailed schedule";
					log(ErrorFlag);
					log("requested roster looks weird");
				}
				
			} else if (phase.equals(DOWNLOAD)) {
				// "Personal Crew Schedule" in the markup is the sign that the downloaded page is
				// the roster.
				if (html.contains("Personal Crew Schedule")) {
					log("roster looks OK if you ask me..");
					// went fine, on to next stage
					
		        	if (!ErrorFlag.equals("OK")) {
		    			ErrorFlag = "OK";
		    			log("ErrorFlag set OK again, disregarding previous error!");
		    			Toast.makeText(OLD_UpdateEIN.this, "Everything OK again. Disregarding previous error", Toast.LENGTH_LONG).show();
		    		}
					
					// now we finally save everything!
					log("finsihed. should save file now..");
					savedData = getSharedPreferences(Main.PREFS_FILE, MODE_PRIVATE);
					timestamp = new Date().getTime();
					
		        	SharedPreferences.Editor sp_editor = savedData.edit();
		        	// The roster is stored as the markup string from the injected script, head
		        	// tags included, together with the time format it was requested in and the
		        	// news flags.
		        	sp_editor.putString("roster", html);
		        	sp_editor.putString("rostertimes", sTimes);
		        	// The timestamp records when this roster was saved, in milliseconds since the
		        	// epoch.
		        	sp_editor.putLong("timestamp", timestamp);
	    	        sp_editor.putBoolean("changes", changes);
		        	sp_editor.putBoolean("newroster", newroster);
		        	sp_editor.putBoolean("newmessages", newmessages);
		        	sp_editor.commit();
		        	
					log("roster saved, exit now!");
					
					// load empty page for custom next step
					mWebView.loadUrl("about:blank");
					
				} else {
					ErrorFlag = phase + " - failed to download detailed schedule";
					log(ErrorFlag);
				}
			} else {
				// Only reached if phase holds a value not handled above, such as START.
				log("I do not know which phase..");
			}
			
			log("next phase has been set to: "+phase);
			
			// ERROR HANDLING

        	if (!ErrorFlag.equals("OK")) {
        		// error occured, show error message and store it
        		Toast.makeText(OLD_UpdateEIN.this, ErrorFlag, Toast.LENGTH_LONG).show();
        		log("### START OF HTML CODE ###");
        		log(html);
        		log("### END OF HTML CODE ###");
        		
            	SharedPreferences.Editor sp_editor = savedData.edit();
            	sp_editor.putInt("serviceprogress", -1);
            	sp_editor.putString("serviceprogresstext", ErrorFlag);
            	sp_editor.commit();
        	}
        	
		}});
		}
	}
	
}

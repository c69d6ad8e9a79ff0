/*
 * Runs one roster download per service start on a background thread: log-on, the e-crew main page,
 * the schedule, then optional roster processing and a widget refresh. All HTTP goes through
 * execute on one shared client, which keeps the request in flight so onDestroy can abort it. It
 * also keeps the final address, which one portal log-on reads a value from. After each phase the
 * progress and its text are written to the shared preferences and broadcast. The steps must run in
 * this order, because news, roster and schedule depend on the session cookies and the base address
 * that login leaves behind.
 */
package com.raldatix.DroidAIMSlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.raldatix.DroidAIMSpro.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Downloads the roster from the airline's AIMS e-crew server off the main thread: portal and
 * e-crew log-on as AIMS does it, the news of the e-crew main page, the detailed schedule in the
 * chosen times and in UTC, then the roster analysis. Main follows it through "serviceprogress"
 * (0..100, 101 finished, -1 failed, -2 cancelled) and the UPDATESERVICEBROADCAST.
 */
public class UpdateService extends Service {

	private static final String LOG_TAG = "UpdateService";
	static final String UPDATESERVICEBROADCAST = "UPDATESERVICEBROADCAST";

	// the notification ids OLD_UpdateEIN uses
	static final int NTF_CHANGES = 2131165223, NTF_NEWROSTER = 2131165224, NTF_NEWMESSAGES = 2131165225;

	// fixed portal addresses, as AIMS and Main.DownloadImagePIN use them
	static final String EIN_PORTAL = "https://nsauth4.aerlingus.com/cgi/login";
	static final String AEE_PORTAL = "https://extranet.aegeanair.com/";
	static final String AEE_LOGIN = "https://extranet.aegeanair.com/uniquesigf90237aee75d757b3624bc9472b8d168/uniquesig0/InternalSite/Validate.asp";
	static final String AEE_VERIFY = "https://extranet.aegeanair.com/uniquesig0a48f12ad52ac86aa7ebca23a0924ace4a5cdfe1fbca53e2de2f1149efe3cc16/uniquesig0/wtouch/wtouch.exe/verify";
	static final String GFA_PORTAL = "https://portal.mygulfair.com/my.policy";
	static final String GFA_BASEURL = "https://portal.mygulfair.com/f5-w-687474703a2f2f61696d732e67756c666169722e636f6d$$";
	static final String DHL_PORTAL = "https://avilogonpoint.aviweb.dhl.com/cgi/login";

	SharedPreferences savedData;
	DefaultHttpClient httpclient;
	/**
	 * This is the request currently blocking the worker thread. onDestroy reads it on the main
	 * thread to abort it, which is why it is volatile.
	 */
	volatile HttpUriRequest request = null;
	/**
	 * Set by onStartCommand and cleared in the finally block of update. While it is set, further
	 * start commands do not start a second thread.
	 */
	volatile boolean bRunning = false;
	/**
	 * Set only by progress(-2). From then on execute refuses new requests and progress drops every
	 * later report.
	 */
	volatile boolean bCancelled = false;
	/**
	 * sPhase holds the text of the last phase and prefixes any failure message. sLastURL holds the
	 * URI from the request line of the last request sent.
	 */
	String sBaseURL, sLastURL = "", sPhase = "initialising update..";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log("onStartCommand - running: " + bRunning);
		// A start command that arrives during an update only returns. START_NOT_STICKY keeps the
		// system from restarting the service after it has been killed.
		if (!bRunning) {
			bRunning = true;
			savedData = getSharedPreferences(Main.PREFS_FILE, MODE_PRIVATE);
			new Thread(new Runnable() {
				public void run() {
					update();
				}
			}).start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// stopService while the update runs: cancel it and abort the running request
		if (bRunning) {
			log("cancelling update");
			// -2 is reported before the abort. The abort's IOException then reaches progress(-1)
			// in the worker after bCancelled is already set, so it is discarded and Main keeps
			// seeing the cancel.
			progress(-2, "update cancelled");
			HttpUriRequest running = request;
			if (running != null) running.abort();
		}
		super.onDestroy();
	}

	void update() {
		HttpParams httpParams = new BasicHttpParams();
		// Connection and read timeouts of 30 seconds each, so a silent server ends the run through
		// the catch block instead of holding the thread.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		httpclient = new DefaultHttpClient(httpParams);
		try {
			progress(0, sPhase);
			sBaseURL = savedData.getString("sBaseURL", "");
			login(savedData.getString("airline", ""));
			news();
			roster();
			if (savedData.getBoolean("processroster", true)) {
				phase(90, "processing schedule..");
				// The flag is set before the analysis and cleared after it, so it stays true only
				// when the process ends during ProcessRoster. An exception there is caught and
				// only counts as a failed processing.
				savedData.edit().putBoolean("processrostercrash", true).commit();
				boolean bProcessed = false;
				try {
					bProcessed = new ProcessRoster(this).doit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// bProcessed stays false when doit throws, so ntf_sql_err covers both a false
				// result and an exception.
				savedData.edit().putBoolean("ntf_sql_err", !bProcessed).putBoolean("processrostercrash", false).commit();
			}
			// The widgets show the time of day of this run, for example "updated: 14:05".
			new WidgetUpdate(this).updateWidgets("updated: " + new SimpleDateFormat("HH:mm").format(new Date()));
			progress(101, "finished");
		} catch (Exception e) {
			e.printStackTrace();
			progress(-1, sPhase + " - " + (e.getMessage() != null ? e.getMessage() : e.toString()));
		} finally {
			// Runs after success, failure and cancel alike. It closes the connections, clears
			// bRunning so a later start can run, and stops the service.
			httpclient.getConnectionManager().shutdown();
			bRunning = false;
			stopSelf();
		}
	}

	/** Portal log-on where the airline has one, then the e-crew log-on with AIMS' post fields. */
	void login(String sAirline) throws Exception {
		String b64CrewId = savedData.getString("b64CrewId", "");
		String md5CrewPsw = savedData.getString("md5CrewPsw", "");
		String sCrewPsw = savedData.getString("sCrewPsw", "");
		String sPortalId = savedData.getString("sPortalId", "");
		String sPortalPsw = savedData.getString("sPortalPsw", "");
		// These defaults are used unchanged by any airline value without its own branch, including
		// an empty one. The branches below may replace the address or the body before the shared
		// e-crew log-on.
		String sVerifyURL = sBaseURL + "/wtouch/wtouch.exe/verify";
		String sPost = "Crew_Id=" + b64CrewId + "&Crm=" + md5CrewPsw + "&Ids=";

		if (sAirline.equals("qtr_new")) {
			throw new Exception("the update does not support the log-in with your windows/email password. Please use 'qatar airways (e-crew password)' instead!");
		} else if (sAirline.equals("ein")) {
			phase(5, "portal log-in..");
			post(EIN_PORTAL, "login=" + URLEncoder.encode(sPortalId, "UTF-8") + "&passwd=" + URLEncoder.encode(sPortalPsw, "UTF-8"));
			sPost = "Crew_Psw=&Crew_Id=" + b64CrewId + "&Crm=" + md5CrewPsw;
		} else if (sAirline.equals("tsc") || sAirline.equals("kzr")) {
			// The GET follows redirects to the portal form, and formdir (one to three digits) is
			// read from the last request's URI in sLastURL. For example, a final URI containing
			// "formdir=5" puts formdir=5 into the log-on post.
			phase(5, "portal log-in..");
			get(sBaseURL);
			Matcher formdirMatcher = Pattern.compile("formdir=(\\d{1,3})").matcher(sLastURL);
			if (!formdirMatcher.find()) throw new Exception("couldn't find 'formdir' value");
			post(sBaseURL + "/CookieAuth.dll?Logon", "curl=Z2F&flags=0&forcedownlevel=0&formdir=" + formdirMatcher.group(1) +
					"&trusted=0&username=" + URLEncoder.encode(sPortalId, "UTF-8") + "&password=" + URLEncoder.encode(sPortalPsw, "UTF-8") + "&SubmitCreds=Log On");
			sPost = "Crew_Psw=NaN&Crew_Id=" + b64CrewId + "&Crm=" + md5CrewPsw;
		} else if (sAirline.equals("aee")) {
			phase(5, "portal log-in..");
			get(AEE_PORTAL);
			post(AEE_LOGIN, "user_name=" + URLEncoder.encode(sPortalId, "UTF-8") + "&password=" + URLEncoder.encode(sPortalPsw, "UTF-8") + "&repository=Aegean&site_name=extranethttps&secure=1&resource_id=2&login_type=2");
			sVerifyURL = AEE_VERIFY;
			sPost = "Crew_Id=" + b64CrewId + "&Crm=" + md5CrewPsw;
		} else if (sAirline.equals("gfa")) {
			phase(5, "portal log-in..");
			get(GFA_PORTAL);
			post(GFA_PORTAL, "username=" + URLEncoder.encode(sPortalId, "UTF-8") + "&password=" + URLEncoder.encode(sPortalPsw, "UTF-8") + "&vhost=standard");
			// Here AIMS is reached through the portal, so the base address is replaced for the
			// rest of the run, and the verify address is rebuilt from it.
			sBaseURL = GFA_BASEURL;
			sVerifyURL = sBaseURL + "/wtouch/wtouch.exe/verify";
			sPost = "Crew_Id=" + b64CrewId + "&Crm=" + md5CrewPsw;
		} else if (sAirline.equals("bcs") || sAirline.equals("dhk") || sAirline.equals("dhx")) {
			phase(5, "portal log-in..");
			// the portal session DownloadImagePIN opened for the image PIN
			for (String sCookie : savedData.getStringSet("cookieSet", new HashSet<String>())) {
				String[] saCookie = sCookie.split(";", 2);
				BasicClientCookie cookie = new BasicClientCookie(saCookie[0], saCookie.length > 1 ? saCookie[1] : "");
				cookie.setDomain(".dhl.com");
				cookie.setPath("/");
				httpclient.getCookieStore().addCookie(cookie);
			}
			post(DHL_PORTAL, "login=" + URLEncoder.encode(sPortalId, "UTF-8") + "&passwd1=" + URLEncoder.encode(sPortalPsw, "UTF-8") + "&passwd=" + savedData.getString("sImagePIN", ""));
		} else if (sAirline.equals("qtr")) {
			sPost = "Crew_Psw=NaN&Crew_Id=" + b64CrewId + "&UserAgent=Firefox&AD=" + URLEncoder.encode(sCrewPsw, "UTF-8") + "&Crm=" + md5CrewPsw + "&Ids=";
		} else if (sAirline.equals("ber_u")) {
			sPost = "Crew_Psw=NaN&Crew_Id=" + URLEncoder.encode(b64CrewId, "UTF-8") + "&AD=" + URLEncoder.encode(sCrewPsw, "UTF-8");
		} else if (sAirline.equals("mmz") || sAirline.equals("qxe")) {
			sPost = "Crew_Psw=NaN&Crew_Id=" + b64CrewId + "&CHK=&CR=&UNO=&EXITBTN=&VER=&LANG_CODE=&LANG_ISO=&UserAgent=Firefox&AD=&Crm=" + md5CrewPsw + "&Ids=";
		}

		phase(15, "AIMS log-in..");
		String sHtml = post(sVerifyURL, sPost);
		// A successful e-crew log-on answers with a page containing "Please Wait". Any other page
		// becomes the error text: the head is removed, tags become spaces and whitespace runs
		// collapse, so "<p>Wrong <b>password</b></p>" gives "Wrong password".
		if (!sHtml.contains("Please Wait")) {
			throw new Exception("login failed: " + sHtml.replaceAll("(?is)<head.*</head>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		}
	}

	/** The e-crew main page: changes, next period published, new messages; confirms the changes when asked. */
	void news() throws Exception {
		phase(25, "checking for changes..");
		String sHtml = get(sBaseURL + "/wtouch/perinfo.exe/index");
		if (!sHtml.contains("<title>e-Crew</title>")) throw new Exception("error loading AIMS main page.");
		// All three flags come from plain substring tests, so any occurrence of these words
		// anywhere on the page sets them.
		boolean bChanges = sHtml.contains("changes") || sHtml.contains("Changes") || sHtml.contains("CHANGES");
		boolean bNewRoster = sHtml.contains("published") || sHtml.contains("Published") || sHtml.contains("PUBLISHED");
		boolean bNewMessages = sHtml.contains("have new message");

		// With confirmchanges set, a page without changes fails the whole update. After the
		// confirm request, changes counts as cleared, so its notification is cancelled and the
		// stored flags are false.
		if (savedData.getBoolean("confirmchanges", false)) {
			if (!bChanges) throw new Exception("No changes to confirm");
			phase(35, "confirming changes..");
			get(sBaseURL + "/wtouch/perinfo.exe/confirm");
			bChanges = false;
		}

		showNews(bChanges, "You have unconfirmed changes!", NTF_CHANGES);
		showNews(bNewRoster, "The next roster period has been published.", NTF_NEWROSTER);
		showNews(bNewMessages, "You have new message(s).", NTF_NEWMESSAGES);
		savedData.edit().putBoolean("changes", bChanges).putBoolean("ntf_changes", bChanges)
				.putBoolean("ntf_newroster", bNewRoster).putBoolean("ntf_newmessages", bNewMessages).commit();
	}

	/** The roster in the chosen times, and a UTC copy for the analysis unless it already is UTC. */
	void roster() throws Exception {
		String sDays = savedData.getString("sDays", "31");
		String sCal1 = savedData.getString("sCal1", "01/01/2012");
		String sTimes = savedData.getString("sTimes", "2");
		// The first entry of rostertimes is taken as the UTC format code. When sTimes already
		// equals it, the first download also serves as the UTC copy and one request is saved.
		String sTimesUTC = getResources().getStringArray(R.array.rostertimes)[0];

		// schedule reports at iProgress and iProgress + 15. The two calls therefore give 45, 60,
		// 75 and 90 before processing starts at 90.
		String sRoster = schedule(sDays, sCal1, sTimes, 45);
		String sRosterUTC = sRoster;
		if (!sTimes.equals(sTimesUTC)) {
			// The UTC copy has its own start date, sCal1_UTC, and falls back to sCal1 when none is
			// stored.
			sRosterUTC = schedule(sDays, savedData.getString("sCal1_UTC", sCal1), sTimesUTC, 75);
		}
		// Both rosters and the download time are committed together, and only after every download
		// succeeded. A failed run therefore leaves the previous roster stored.
		savedData.edit().putString("roster", sRoster).putString("roster_utc", sRosterUTC)
				.putLong("timestamp", new Date().getTime()).commit();
	}

	String schedule(String sDays, String sCal1, String sTimes, int iProgress) throws Exception {
		phase(iProgress, "requesting detailed schedule..");
		String sHtml = post(sBaseURL + "/wtouch/perinfo.exe/crwsche", "nDays=" + sDays + "&cal1=" + sCal1 + "&times_format=" + sTimes);
		// The first path that starts with "/rep/", ends in ".htm" and contains no quotes, angle
		// brackets or whitespace is taken as the report page and fetched relative to the base
		// address.
		Matcher repMatcher = Pattern.compile("/rep/[^\"'<>\\s]*?\\.htm").matcher(sHtml);
		if (!repMatcher.find()) throw new Exception("failed to request detailed schedule");

		phase(iProgress + 15, "downloading roster..");
		sHtml = get(sBaseURL + repMatcher.group());
		// This title tells a real report apart from an error page that was also answered with
		// status 200.
		if (!sHtml.contains("Personal Crew Schedule")) throw new Exception("failed to download detailed schedule");
		return sHtml;
	}

	String get(String sURL) throws Exception {
		return execute(new HttpGet(sURL));
	}

	String post(String sURL, String sData) throws Exception {
		HttpPost post = new HttpPost(sURL);
		StringEntity entity = new StringEntity(sData, "UTF-8");
		entity.setContentType("application/x-www-form-urlencoded");
		post.setEntity(entity);
		return execute(post);
	}

	String execute(HttpUriRequest httpRequest) throws Exception {
		// Checked before every request, so after a cancel the next step fails at once without
		// contacting the server.
		if (bCancelled) throw new IOException("cancelled");
		// Stored before the blocking call, so onDestroy can abort it while it waits.
		request = httpRequest;
		log(httpRequest.getMethod() + " " + httpRequest.getURI());
		HttpContext context = new BasicHttpContext();
		HttpResponse response = httpclient.execute(httpRequest, context);
		// the address after redirects (the portal log-on names its formdir there)
		sLastURL = ((HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST)).getRequestLine().getUri();
		// The body is read before the status check, so the entity of every response is consumed,
		// even one that then fails the check.
		String sHtml = EntityUtils.toString(response.getEntity());
		int status = response.getStatusLine().getStatusCode();
		// Any status other than 200 fails the current step, and the message carries the code.
		if (status != HttpStatus.SC_OK) throw new IOException("Http Status: " + status);
		return sHtml;
	}

	void phase(int iProgress, String sText) {
		sPhase = sText;
		progress(iProgress, sText);
	}

	/** Stores the progress for Main and tells it; nothing is stored after a cancel. */
	synchronized void progress(int iProgress, String sText) {
		// Synchronized because the worker thread and onDestroy on the main thread both report. The
		// first -2 latches bCancelled, so a -1 or 101 that arrives later is dropped.
		if (bCancelled) return;
		bCancelled = (iProgress == -2);
		log("progress " + iProgress + ": " + sText);
		// The commit happens before the broadcast, so a receiver that reads the preferences on the
		// broadcast already sees the new value.
		savedData.edit().putInt("serviceprogress", iProgress).putString("serviceprogresstext", sText).commit();
		sendBroadcast(new Intent(UPDATESERVICEBROADCAST));
	}

	private void showNews(boolean bNews, String sText, int ID) {
		NotificationManager newsNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// A false flag always cancels the notification, even when notifications are disabled. A
		// true flag posts one only while newsnotificationsenabled is on, which is the default.
		if (!bNews) {
			newsNotificationManager.cancel(ID);
		} else if (savedData.getBoolean("newsnotificationsenabled", true)) {
			Notification notification = new Notification(R.drawable.ic_droidaims, sText, System.currentTimeMillis());
			PendingIntent pendingnewsnotificationintent = PendingIntent.getActivity(getApplicationContext(), 0,
					new Intent(this, Main.class), PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this, getText(R.string.widget_service_label), sText, pendingnewsnotificationintent);
			// Auto-cancel removes the notification once tapping it has opened Main.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			newsNotificationManager.notify(ID, notification);
		}
	}

	static void log(String text) {
		Log.d(LOG_TAG, text);
	}
}

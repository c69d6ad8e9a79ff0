/*
 * Drives the secondary screens under Robolectric: roster export, the send-schedule dialogs on
 * Main, the AIMS browser, the SQL_View duty preview and the Test debug screen. setUp stores crew
 * settings with airline "aaa" and a local base URL, so Main opens straight to its main page. Saved
 * files land in the DroidAIMS folder of external storage. Outgoing mails and shares are checked by
 * unwrapping the chooser intent with chosen.
 */
package com.raldatix.DroidAIMSlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raldatix.DroidAIMSpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import standin.CalendarProvider;

/** Export, send schedule, e-crew browser, duty preview, debug screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	static final long DAY = 1893456000000L; // 01/01/2030 00:00 UTC
	static final long H = 3600000L;

	Application app;
	SharedPreferences prefs;
	File dir;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		prefs = app.getSharedPreferences(Main.PREFS_FILE, 0);
		StartTest.seen(prefs).putString("airline", "aaa").putString("sBaseURL", "http://127.0.0.1:8080").putString("sCrewId", "12345")
				.putString("sCrewPsw", "pw").putString("b64CrewId", "MTIzNDU=").putString("md5CrewPsw", "abc").commit();
		dir = new File(Environment.getExternalStorageDirectory(), "DroidAIMS");
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Asserts that the chooser wraps an ACTION_SEND intent and returns that inner intent for
	 * further checks.
	 */
	static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void exportHtmAndSharedScreenshot() throws Exception {
		// The umlauts check that the HTM file is written as UTF-8 without changes.
		prefs.edit().putString("roster", "<html>roster äö</html>").commit();
		Main m = StartTest.main();
		shadowOf(m).clickMenuItem(R.id.saveroster);
		// The save menu records Main's root view, which ExportRoster uses for the screenshot.
		assertSame(m.getWindow().getDecorView().getRootView(), Main.vRootView);
		ActivityController<ExportRoster> ctl = StartTest.follow(m, ExportRoster.class);
		ExportRoster ex = ctl.get();
		((EditText) ex.findViewById(R.id.etFilename)).setText("may");
		ex.findViewById(R.id.bHTM).performClick();
		assertEquals("<html>roster äö</html>", read(new File(dir, "may.htm")));
		// Saving as HTM closes the screen without starting a share.
		assertTrue(ex.isFinishing());
		assertNull(shadowOf(ex).getNextStartedActivity());
		ctl.pause().stop().destroy();
		// The file name is stored once the screen is destroyed, and it is offered again on the
		// next export.
		assertEquals("may", prefs.getString("rosterfilename", null));

		shadowOf(m).clickMenuItem(R.id.saveroster);
		ctl = StartTest.follow(m, ExportRoster.class);
		ex = ctl.get();
		assertEquals("may", ((EditText) ex.findViewById(R.id.etFilename)).getText().toString());
		// Ticking share relabels the screenshot button. The PNG is then written under the same
		// name and sent through a chooser as a file Uri, and bShare is remembered for later
		// instances.
		ex.findViewById(R.id.cbShare).performClick();
		assertEquals("share\r\nscreenshot", ((TextView) ex.findViewById(R.id.bScreenshot)).getText().toString());
		ex.findViewById(R.id.bScreenshot).performClick();
		File png = new File(dir, "may.png");
		assertTrue(png.length() > 0);
		Intent send = chosen(shadowOf(ex).getNextStartedActivity());
		assertEquals("image/png", send.getType());
		assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
		ctl.pause().stop().destroy();
		assertTrue(prefs.getBoolean("bShare", false));
		ex = Robolectric.buildActivity(ExportRoster.class).setup().get();
		assertTrue(((CheckBox) ex.findViewById(R.id.cbShare)).isChecked());
	}

	void updateErrorBroadcast() {
		// A finished update (101) with ntf_sql_err set and a recorded error makes Main offer to
		// send the schedule. The idle runs the broadcast receiver.
		prefs.edit().putInt("serviceprogress", 101).putBoolean("ntf_sql_err", true)
				.putString("processroster_err", "PRCSRSTR broken duty").commit();
		app.sendBroadcast(new Intent("UPDATESERVICEBROADCAST"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sendScheduleAfterAnalysisErrorThenNever() throws Exception {
		// The timestamp is 14:20 on DAY. The file names below are built from it in the default
		// zone, because the formatter has no zone set.
		long ts = DAY + 14 * H + 20 * 60000;
		prefs.edit().putLong("timestamp", ts).putString("roster", "<html>local</html>")
				.putString("roster_utc", "<html>utc</html>").commit();
		Main m = StartTest.main();
		updateErrorBroadcast();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog quotes the recorded errors and clears ntf_sql_err, so the same error is not
		// offered twice.
		assertTrue(shadowOf(d).getMessage().toString().endsWith("Recorded Errors:\r\nPRCSRSTR broken duty"));
		assertFalse(prefs.getBoolean("ntf_sql_err", true));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Sending writes the UTC roster to a debug file named from the timestamp and mails it with
		// the errors in the text.
		File f = new File(dir, "debug_aaa_" + new SimpleDateFormat("yy-MM-dd_HHmm_").format(ts) + ".htm");
		assertEquals("<html>utc</html>", read(f));
		Intent mail = chosen(shadowOf(m).getNextStartedActivity());
		assertEquals(Uri.fromFile(f), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("PRCSRSTR broken duty"));

		updateErrorBroadcast();
		d = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button sets bNeverSendSchedule. After that, a further error shows only a
		// toast, opens no new dialog and starts no mail.
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("bNeverSendSchedule", false));
		updateErrorBroadcast();
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Problems analysing Schedule."));
		assertNull(shadowOf(m).getNextStartedActivity());

		// The analysis broadcast shows its own dialog even after "never", and it clears the stored
		// error. Its negative button writes the UTC roster to a differently named file and shares
		// it.
		prefs.edit().putString("processroster_err", "PRCSRSTR broken duty").commit();
		app.sendBroadcast(new Intent(ProcessRoster.PROCESSROSTERBROADCAST));
		shadowOf(Looper.getMainLooper()).idle();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("error analysing roster", shadowOf(d).getTitle().toString());
		assertEquals("", prefs.getString("processroster_err", null));
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		f = new File(dir, "aaa " + new SimpleDateFormat("yy-MM-dd HHmm").format(ts) + " (DroidAIMS PRO v3.2).htm");
		assertEquals("<html>utc</html>", read(f));
		mail = chosen(shadowOf(m).getNextStartedActivity());
		assertEquals(Uri.fromFile(f), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void ecrewBrowserLogOnBarMenuKeyAndChildWindow() throws Exception {
		Main m = StartTest.main();
		m.findViewById(R.id.bAIMS).performClick();
		ActivityController<AIMS> ctl = StartTest.follow(m, AIMS.class);
		AIMS a = ctl.get();
		// the custom server's log-on is a post (not seen by Robolectric's WebView): its branch shows this
		assertEquals("Please wait - loading AIMS e-crew..", ShadowToast.getTextOfLatestToast());
		WebView web = a.findViewById(R.id.webview);
		ShadowWebView sweb = shadowOf(web);
		// HTTP authentication: the stored portal log-in goes to the airline's server only
		final String[] given = new String[1];
		HttpAuthHandler auth = new HttpAuthHandler() {
			@Override public void proceed(String user, String password) { given[0] = user + "/" + password; }
			@Override public void cancel() { given[0] = "cancelled"; }
		};
		prefs.edit().putString("sPortalId", "crew").putString("sPortalPsw", "pw").commit();
		sweb.getWebViewClient().onReceivedHttpAuthRequest(web, auth, "other.example", "realm");
		assertEquals("cancelled", given[0]);
		sweb.getWebViewClient().onReceivedHttpAuthRequest(web, auth, "127.0.0.1", "realm");
		assertEquals("crew/pw", given[0]);

		a.findViewById(R.id.bforward).performClick();
		assertEquals("cannot go forward..", ShadowToast.getTextOfLatestToast());
		View bar = a.findViewById(R.id.linlayButtons);
		KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		// The menu key toggles the button bar, stores the hidden state under AIMS_SHOWMENU, and
		// returns true as handled.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(prefs.getBoolean(AIMS.AIMS_SHOWMENU, true));
		a.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
		assertEquals(View.VISIBLE, bar.getVisibility());

		WebChromeClient chrome = sweb.getWebChromeClient();
		// This is a message carrying a WebViewTransport, as WebView passes it when a page opens a
		// new window.
		Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
		assertTrue(chrome.onCreateWindow(web, false, true, msg));
		ViewGroup childs = a.findViewById(R.id.linlayWebViewChilds);
		WebView child = (WebView) childs.getChildAt(0);
		assertEquals(View.VISIBLE, childs.getVisibility());
		sweb.setCanGoBack(true);
		// While a child window is open, back closes the child through a window.close script
		// instead of going back in the main WebView.
		a.findViewById(R.id.bback).performClick();
		assertEquals("javascript:window.close();", shadowOf(child).getLastLoadedUrl());
		assertEquals(0, sweb.getGoBackInvocations());
		// Closing the child removes it and hides the container, so the back key then goes back in
		// the main WebView and does not finish the screen.
		chrome.onCloseWindow(child);
		assertEquals(0, childs.getChildCount());
		assertEquals(View.GONE, childs.getVisibility());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, sweb.getGoBackInvocations());
		assertFalse(a.isFinishing());
		a.findViewById(R.id.bhome).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void dutyPreviewDayTablesAndDetails() throws Exception {
		SQL_Class sql = new SQL_Class(app);
		// The first day has a check-in at 06:00, a flight from 07:00 to 09:00 from AAA to BBB, and
		// a check-out at 09:30. The OFF duty at midnight starts a second day.
		sql.putDuty(DAY + 6 * H, null, "CI", "", "", "AAA", "", "", "", 1L);
		sql.putDuty(DAY + 7 * H, DAY + 9 * H, "FL", "AB123", "", "AAA", "BBB", "", "", 1L);
		sql.putDuty(DAY + 9 * H + 1800000, null, "CO", "", "", "BBB", "", "", "", 1L);
		sql.putDuty(DAY + 24 * H, null, "XX", "", "OFF", "", "", "", "", 1L);
		sql.close();
		Intent i = new Intent("android.intent.action.SQLVIEW");
		// The custom action must resolve to SQL_View through the manifest.
		assertEquals(SQL_View.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		Activity v = Robolectric.buildActivity(SQL_View.class, i).setup().get();
		ViewGroup days = v.findViewById(R.id.LLsql);
		// One table is built per day, tagged "tr_" plus the date, so there are two here.
		assertEquals(2, days.getChildCount());
		TableLayout day1 = (TableLayout) days.getChildAt(0);
		assertNotNull(day1.findViewWithTag("tr_01/01/2030"));
		assertNotNull(days.getChildAt(1).findViewWithTag("tr_02/01/2030"));
		assertEquals(8, day1.getChildCount());
		TableRow fl = (TableRow) day1.getChildAt(5);
		// Times in the day table carry a "z" suffix.
		assertEquals("07:00z - 09:00z", ((TextView) fl.getChildAt(2)).getText().toString());
		// Clicking a duty row opens a dialog listing each of its 14 stored fields by name.
		fl.performClick();
		TableLayout details = ShadowDialog.getLatestDialog().findViewById(R.id.tablelay_details);
		HashMap<String, String> shown = new HashMap<String, String>();
		for (int r = 0; r < details.getChildCount(); r++) {
			TableRow row = (TableRow) details.getChildAt(r);
			shown.put(((TextView) row.getChildAt(0)).getText().toString(), ((TextView) row.getChildAt(1)).getText().toString());
		}
		assertEquals(14, shown.size());
		assertEquals("AB123", shown.get("FlightNumber"));
		assertEquals("01/01/2030 09:00", shown.get("TimeEnd"));
		assertEquals("BBB", shown.get("AdArr"));

		// a first duty within the first day after the epoch gets its own day table too
		sql = new SQL_Class(app);
		sql.deleteAll();
		// This duty starts 6 h after the epoch, and it must still get its own day table.
		sql.putDuty(6 * H, null, "CI", "", "", "AAA", "", "", "", 1L);
		sql.close();
		v = Robolectric.buildActivity(SQL_View.class, i).setup().get();
		assertEquals(1, ((ViewGroup) v.findViewById(R.id.LLsql)).getChildCount());
	}

	@Test
	public void debugScreenAnalyseShowCalendarDeleteAndSend() throws Exception {
		// The provider is registered under the calendar authority, so the calendar export writes
		// into it and the test can query it.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
		prefs.edit().putLong("timestamp", DAY).putString("roster", "<html>local</html>")
				.putString("roster_utc", ProcessingTest.roster("new")).commit();
		Main m = StartTest.main();
		shadowOf(m).clickMenuItem(R.id.logview);
		ActivityController<com.raldatix.DroidAIMSlib.Test> ctl = StartTest.follow(m, com.raldatix.DroidAIMSlib.Test.class);
		com.raldatix.DroidAIMSlib.Test t = ctl.get();
		// "Export SQL" reports OK on the analysable "roster_utc", which leaves duties to show.
		t.findViewById(R.id.bExpSQL).performClick();
		assertEquals("Export OK", ShadowToast.getTextOfLatestToast());
		t.findViewById(R.id.bShowSQL).performClick();
		TableLayout table = t.findViewById(R.id.tablelay);
		// The shown table has 10 rows. The row tagged "tr2" holds the FlightNumber column, with
		// the values joined by " | ".
		assertEquals(10, table.getChildCount());
		TableRow flights = (TableRow) table.findViewWithTag("tr2");
		String sFlights = "";
		for (int k = 0; k < flights.getChildCount(); k++) sFlights += ((TextView) flights.getChildAt(k)).getText();
		assertTrue(sFlights.startsWith("FlightNumber") && sFlights.contains(" | AB401"));

		// The calendar export inserts exactly one event with this title.
		t.findViewById(R.id.bExpCal).performClick();
		Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, "title=?",
				new String[] {"sample calendar tutorial test"}, null);
		assertEquals(1, c.getCount());
		c.close();
		// A provider that returns null from insert makes the second export fail to insert, and the
		// screen must survive it.
		ShadowContentResolver.registerProviderInternal(CalendarProvider.AUTHORITY, new CalendarProvider() {
			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null; // a device without that calendar rejects the event
			}
		});
		t.findViewById(R.id.bExpCal).performClick();

		SQL_Class sql = new SQL_Class(app);
		int iDuties = sql.getSQL_View().size();
		sql.close();
		assertTrue(iDuties > 9);
		// Deleting reports how many entries it removed, counted here beforehand.
		t.findViewById(R.id.bDelSQL).performClick();
		assertEquals("DelAll: " + iDuties + " entries deleted.", ShadowToast.getTextOfLatestToast());

		prefs.edit().putString("roster_utc", "<html>no schedule</html>").commit();
		// An unreadable roster makes the export fail and relabels the info button as "send".
		t.findViewById(R.id.bExpSQL).performClick();
		assertEquals("Export Error", ShadowToast.getTextOfLatestToast());
		Button send = t.findViewById(R.id.binfo1);
		assertEquals("send", send.getText().toString());
		// Sending writes the local "roster", not "roster_utc", to a debug file named from the
		// timestamp, shares it, and closes the screen.
		send.performClick();
		File f = new File(dir, "debug_aaa_" + new SimpleDateFormat("yy-MM-dd_HHmm_").format(DAY) + ".htm");
		assertEquals("<html>local</html>", read(f));
		assertEquals(Uri.fromFile(f), chosen(shadowOf(t).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(t.isFinishing());
	}
}

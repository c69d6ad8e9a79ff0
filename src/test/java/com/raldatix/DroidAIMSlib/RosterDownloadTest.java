/*
 * Runs the full update path against an AimsServer that is started for each test and stopped after
 * it. Main.updateroster queues UpdateService, startService builds and runs it, and finish polls
 * the main looper until bRunning drops. finish then reads "serviceprogress", which the tests
 * expect as 101 on success, -1 on failure and -2 on cancel. crew stores credentials and roster
 * options that point at the server, and duties flattens the stored rows into sortable strings.
 * Server settings such as format, delay and single days are changed between updates to drive the
 * format, cancel and change cases.
 */
package com.raldatix.DroidAIMSlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import com.raldatix.DroidAIMSpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import standin.AimsServer;

/** Roster download from the stand-in e-crew server, its analysis into the duty table. */
@RunWith(RobolectricTestRunner.class)
public class RosterDownloadTest {

	/**
	 * These are set up anew for each test instance, so every test reads and writes the same
	 * preferences file that the app uses.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
	AimsServer server;
	Main main;
	ServiceController<UpdateService> service;

	/** As Setup (custom aims server) and Roster Options (9 days from 01/01/2024, UTC) store them. */
	static SharedPreferences.Editor crew(SharedPreferences prefs, AimsServer server) throws Exception {
		// The crew id and password are kept both in plain form and in the encoded form sent at
		// log-in, a Base64 id and an md5 password. The date fields pick 01/01/2024 and nine days.
		return StartTest.seen(prefs)
				.putString("airline", "aaa").putString("sCustomURL", server.getBaseUrl()).putString("sCrewId", "12345")
				.putString("sCrewPsw", "secret").putString("b64CrewId", Base64.encodeToString("12345".getBytes(), Base64.NO_WRAP))
				.putString("md5CrewPsw", new Prefs().md5("secret")).putInt("iStartDateOption", 3).putInt("iDay", 1)
				.putInt("iMonth", 1).putInt("iYear", 2024).putInt("iDays", 9).putInt("iTimes", 0).putString("sTimes", "2");
	}

	@Before
	public void setUp() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		server = new AimsServer(0);
		server.start();
		crew(prefs, server).commit();
		// This runs after the commit, so it sees the custom URL and airline that were just stored.
		Prefs.setBaseURL(app);
		// Main is built only after the preferences and base URL are in place.
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Main.updateroster, as the licence check's allow calls it, starts the UpdateService; runs it. */
	void start() {
		Main.updateroster(main);
		startService();
	}

	void startService() {
		// This asserts that the next started service is UpdateService and fails the test
		// otherwise.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
		service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
	}

	void waitFor(BooleanSupplier condition) throws Exception {
		// The loop gives up after 60 s. Each pass runs any messages posted to the main looper, so
		// results that the service hands to the UI are applied while the test waits.
		long lEnd = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// A last idle runs anything posted just before the condition became true.
		ShadowLooper.idleMainLooper();
	}

	int update() throws Exception {
		start();
		return finish();
	}

	int finish() throws Exception {
		// The service clears bRunning when it ends, on success, failure or cancel.
		waitFor(() -> !service.get().bRunning);
		return prefs.getInt("serviceprogress", 0);
	}

	/** The duty table: type|flight|dep|arr|start|end|description, times as "dd HH:mm" UTC. */
	Set<String> duties(Set<String> timestamps) {
		SimpleDateFormat f = new SimpleDateFormat("dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		Set<String> rows = new TreeSet<String>();
		SQL_Class sql = new SQL_Class(app);
		for (HashMap<String, String> r : sql.getSQL_View()) {
			String sEnd = r.get(SQL_Class.KEY_END);
			// Each row is type|flight|dep|arr|start|end|description. A missing end becomes an
			// empty field, and the set keeps the rows sorted.
			rows.add(r.get(SQL_Class.KEY_TYPE) + "|" + r.get(SQL_Class.KEY_FLGHT) + "|" + r.get(SQL_Class.KEY_DEP_AD) + "|" + r.get(SQL_Class.KEY_ARR_AD)
					+ "|" + f.format(Long.parseLong(r.get(SQL_Class.KEY_START))) + "|" + (sEnd == null ? "" : f.format(Long.parseLong(sEnd)))
					+ "|" + r.get(SQL_Class.KEY_DESCRPT));
			// When a set is given, it collects each row's stored timestamp.
			if (timestamps != null) timestamps.add(r.get(SQL_Class.KEY_TIMESTAMP));
		}
		sql.close();
		return rows;
	}

	@Test
	public void updateStoresRosterAndUtcCopyThenMainShowsIt() throws Exception {
		prefs.edit().putInt("iTimes", 1).putString("sTimes", "3").commit(); // local times: a UTC copy for the analysis
		// 101 is the finished state, which also sets the progress text to "finished".
		assertEquals(101, update());
		assertEquals("finished", prefs.getString("serviceprogresstext", ""));
		assertTrue(prefs.getString("roster", "").contains("All times in local time, base Europe/Berlin"));
		assertTrue(prefs.getString("roster_utc", "").contains("All times in UTC"));
		long timestamp = prefs.getLong("timestamp", 0);
		// Main's title shows the update's timestamp in the default zone.
		assertEquals("loaded: " + new SimpleDateFormat("dd/MM HH:mm").format(timestamp), main.getTitle().toString());
		assertEquals(prefs.getString("roster", ""), shadowOf(Main.mWebView).getLastLoadDataWithBaseURL().data);
		assertFalse(prefs.getBoolean("processrostercrash", true));
		// The nine days of the roster give 23 duty rows.
		assertEquals(23, duties(null).size());
		// the main page's news: toasts and notifications
		assertTrue(ShadowToast.showedToast("You have changes to your schedule!"));
		assertTrue(ShadowToast.showedToast("The next roster period has been published."));
		assertTrue(ShadowToast.showedToast("You have new message(s)."));
		// The three news items each raise a toast and a notification.
		assertEquals(3, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void wrongPasswordEndsInUpdateFailedDialog() throws Exception {
		prefs.edit().putString("md5CrewPsw", new Prefs().md5("wrong")).commit();
		// A wrong password ends at -1, with the server's log-in message in the "Update Failed"
		// dialog and no roster stored.
		assertEquals(-1, update());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update Failed", shadowOf(dialog).getTitle().toString());
		assertEquals("AIMS log-in.. - login failed: Invalid crew id or password", shadowOf(dialog).getMessage().toString());
		assertFalse(prefs.contains("roster"));
	}

	@Test
	public void cancelInProgressDialogEndsAtMinus2() throws Exception {
		// Slowing the server keeps the download running long enough for the progress dialog to
		// appear.
		server.set("delay", "1500");
		start();
		waitFor(() -> main.progressDialog != null && main.progressDialog.isShowing());
		// Pressing the dialog's cancel stops UpdateService. The stop is then completed by
		// destroying the controller, after which progress must be -2 and no roster stored.
		main.progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy(); // as the system does with a stopped service
		waitFor(() -> !service.get().bRunning);
		assertEquals(-2, prefs.getInt("serviceprogress", 0));
		assertFalse(main.progressDialog.isShowing());
		assertFalse(prefs.contains("roster"));
	}

	@Test
	public void legacyEinUpdaterHandlesPageScriptAnswerOnUiThread() throws Exception {
		OLD_UpdateEIN u = Robolectric.buildActivity(OLD_UpdateEIN.class).setup().get();
		WebView web = u.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().onPageFinished(web, OLD_UpdateEIN.DOWNLOAD_DOMAIN + "/?formdir=3");
		OLD_UpdateEIN.MyJavaScriptInterface bridge = (OLD_UpdateEIN.MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT");
		Throwable[] thrown = new Throwable[1];
		// The bridge is called from a thread other than the main one, as a page script would call
		// it. The call must not throw there, and its toast and -1 progress appear only after the
		// main looper runs.
		Thread script = new Thread(() -> {
			try {
				bridge.getHTML("<html>log-in page</html>");
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		script.start();
		script.join();
		ShadowLooper.idleMainLooper();
		assertNull(thrown[0]);
		assertEquals("portal log-in.. - login failed?! Pls check your staff data.", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, prefs.getInt("serviceprogress", 0));
	}

	@Test
	public void confirmChangesThenNoChangesToConfirm() throws Exception {
		// Each pass confirms through the dialog and runs the update it starts. The first pass
		// confirms the pending changes, so the second pass finds none.
		for (int i = 0; i < 2; i++) {
			Dialogs.ConfirmChangesDialog(main);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			startService();
			finish();
		}
		assertFalse(ShadowToast.showedToast("You have changes to your schedule!")); // the first update confirmed them
		assertEquals("checking for changes.. - No changes to confirm", ShadowToast.getTextOfLatestToast());
		assertEquals("Confirm Changes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void bothFormatsAnalysedIntoTheDutyTable() throws Exception {
		// The new format is loaded first. The classic update must then give exactly the same rows
		// and stamp every row with its own timestamp, which proves every row was seen again.
		assertEquals(101, update());
		Set<String> rows = duties(null);
		assertEquals(23, rows.size());
		for (String row : new String[] {"CI||||01 05:10||check in", "FL|AB101|FRA|MUC|01 06:00|01 07:05|", "FL|AB102|MUC|FRA|01 08:00|01 09:05|",
				"CO||||01 09:35||check out", "XX|OFF|||03 00:00||Day off", "DH|AB555|FRA|MUC|04 09:45|04 10:50|POSITIONING FRA-MUC",
				"XX|SBY|||05 06:00|05 14:00|Home standby", "FL|AB402|VIE|FRA|07 06:50|07 08:20|"}) {
			assertTrue(row, rows.contains(row));
		}
		assertFalse(prefs.getBoolean("ntf_sql_err", true));

		server.set("format", "classic");
		assertEquals(101, update());
		assertTrue(prefs.getString("roster_utc", "").contains("<DIV STYLE=\"top:"));
		Set<String> timestamps = new TreeSet<String>();
		assertEquals(rows, duties(timestamps));
		assertEquals(Set.of(String.valueOf(prefs.getLong("timestamp", 0))), timestamps); // every row seen in the classic roster
	}

	@Test
	public void rotationChangeChangesAndDeletesRows() throws Exception {
		assertEquals(101, update());
		// On day 1, AB102 is dropped and AB101 and the check-out move, so that day goes from four
		// rows to three. On day 3, OFF becomes SIM, so the total goes from 23 to 22.
		server.setDay(1, "CI 05:10, AB101 FRA MUC 06:30 07:35, CO 08:05");
		server.setDay(3, "SIM 08:00 12:00");
		assertEquals(101, update());
		Set<String> rows = duties(null);
		assertEquals(22, rows.size());
		assertTrue(rows.contains("FL|AB101|FRA|MUC|01 06:30|01 07:35|"));
		assertTrue(rows.contains("CO||||01 08:05||check out"));
		assertTrue(rows.contains("XX|SIM|||03 08:00|03 12:00|Simulator session"));
		assertFalse(rows.contains("FL|AB102|MUC|FRA|01 08:00|01 09:05|"));
		assertFalse(rows.contains("XX|OFF|||03 00:00||Day off"));
	}
}

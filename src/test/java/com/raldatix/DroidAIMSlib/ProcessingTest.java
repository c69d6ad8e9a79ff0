/*
 * Checks three ways a roster reaches stored duties. CalendarService analyses "roster_utc" into the
 * duty table. OLD_WidgetSQL writes one row per day from "roster" into a separate database. Main
 * loads a roster file from external storage when Main.RELEASE is false. Every roster is a nine-day
 * UTC render starting on DAY, and duty finds a stored row by type and start time.
 */
package com.raldatix.DroidAIMSlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import standin.AimsServer;

/** Processing service, legacy per-day table, loading a roster file. */
@RunWith(RobolectricTestRunner.class)
public class ProcessingTest {

	static final long DAY = 1703721600000L; // 28/12/2023 00:00 UTC, the stand-in roster's first day (rotation day 6)
	static final long H = 3600000L;

	Application app;
	SharedPreferences prefs;

	/**
	 * Nine days in UTC, starting on 28/12/2023.
	 */
	static String roster(String sFormat) throws Exception {
		return ParserTest.roster(new AimsServer(0), sFormat, true, 9);
	}

	/** The stored duty of that type and start, or null. */
	static HashMap<String, String> duty(String sType, long lStart) {
		SQL_Class sql = new SQL_Class(RuntimeEnvironment.getApplication());
		try {
			for (HashMap<String, String> row : sql.getSQL_View()) {
				// TimeStart is stored as the decimal text of its epoch milliseconds, so it is
				// compared as a string.
				if (row.get("DutyTypeCode").equals(sType) && row.get("TimeStart").equals(String.valueOf(lStart))) return row;
			}
			return null;
		} finally {
			sql.close();
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(Main.PREFS_FILE, 0);
		prefs.edit().putString("airline", "aaa").putLong("timestamp", System.currentTimeMillis()).commit();
	}

	@After
	public void tearDown() {
		// RELEASE is static, so it is restored here after loadRosterFileStoresAndAnalysesIt sets
		// it to false, or it would carry over into later tests.
		Main.RELEASE = true;
	}

	@Test
	public void processingServiceAnalysesStoredRosterAndRecordsFailure() throws Exception {
		prefs.edit().putString("roster_utc", roster("new")).commit();
		// Under Robolectric, startService only records the intent; the service is then built and
		// its start command is run by hand with that intent.
		app.startService(new Intent(app, CalendarService.class));
		Intent i = shadowOf(app).getNextStartedService();
		Robolectric.buildService(CalendarService.class, i).create().startCommand(0, 1);
		// A successful analysis leaves an empty error string, not a missing one.
		assertEquals("", prefs.getString("processroster_err", null));
		HashMap<String, String> fl = duty("FL", DAY + 11 * H);
		assertEquals("AB401", fl.get("FlightNumber"));
		// The flight runs from 11:00 to 12:25 UTC, so its end is DAY + 12 h + 25 min.
		assertEquals(String.valueOf(DAY + 12 * H + 25 * 60000), fl.get("TimeEnd"));
		assertEquals("VIE", fl.get("AdArr"));

		prefs.edit().putString("roster_utc", "<html>no schedule</html>").commit();
		// A second run with an unreadable roster records the format error, but it leaves the
		// duties from the first run in place.
		Robolectric.buildService(CalendarService.class, i).create().startCommand(0, 2);
		assertTrue(prefs.getString("processroster_err", "").contains("Unable to determin format version of detailed schedule."));
		assertNotNull(duty("FL", DAY + 11 * H));
	}

	@Test
	public void legacyWidgetSqlStoresCheckInAndOutPerDay() throws Exception {
		prefs.edit().putString("roster", roster("classic")).commit();
		new OLD_WidgetSQL(app).doit();
		SQLiteDatabase db = app.openOrCreateDatabase("DroidAIMS_RosterSQL", 0, null);
		// The legacy table is keyed by the day's midnight, with check-in at 10:10 and check-out at
		// 12:55 of that day.
		Cursor c = db.query("RosterTable", new String[] {"CheckIn", "CheckOut", "Duty"}, "DutyDate=?",
				new String[] {String.valueOf(DAY)}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(DAY + 10 * H + 10 * 60000, c.getLong(0));
		assertEquals(DAY + 12 * H + 55 * 60000, c.getLong(1));
		assertTrue(c.getString(2).contains("AB401"));
		c.close();
		db.close();
	}

	@Test
	public void loadRosterFileStoresAndAnalysesIt() throws Exception {
		String sRoster = roster("new");
		File dir = new File(Environment.getExternalStorageDirectory(), "DroidAIMS");
		dir.mkdirs();
		Files.write(new File(dir, "jan.htm").toPath(), sRoster.getBytes(StandardCharsets.UTF_8));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		// The timestamp is reset to 0, so the later check proves that loading the file wrote a
		// fresh one.
		StartTest.seen(prefs).putLong("timestamp", 0).commit();
		// With RELEASE false, Main reads ROSTERFILENAME from the DroidAIMS folder when it starts.
		// It stores the file as both "roster" and "roster_utc", shows it in the WebView, and
		// analyses it.
		Main.RELEASE = false;
		Main.ROSTERFILENAME = "jan.htm";
		long lBefore = System.currentTimeMillis();
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(sRoster, prefs.getString("roster", null));
		assertEquals(sRoster, prefs.getString("roster_utc", null));
		assertTrue(prefs.getLong("timestamp", 0) >= lBefore);
		assertEquals(sRoster, shadowOf(Main.mWebView).getLastLoadDataWithBaseURL().data);
		assertTrue(m.getTitle().toString().startsWith("loaded: "));
		assertEquals("AB401", duty("FL", DAY + 11 * H).get("FlightNumber"));
	}
}

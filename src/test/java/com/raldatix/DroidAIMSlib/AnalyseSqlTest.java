/*
 * Tests the roster analysis and the duty table under Robolectric with the test application. The
 * analysis tests build a roster page with newRoster, run it through ParserTest.analyse and compare
 * the table that ParserTest.table renders. The table tests call SQL_Class directly and check
 * putDuty's return codes, the change log, deleteDuties and getnextDuty. All times are a fixed
 * start T plus whole minutes, hours and days, so each expected clock text follows from its offset.
 */
package com.raldatix.DroidAIMSlib;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/** The duty-stream analysis (ProcessIntermediate, ProcessAnalyse) and the duty table (SQL_Class). */
@RunWith(RobolectricTestRunner.class)
public class AnalyseSqlTest {

	/**
	 * Milliseconds: M is 60000, H is 3600000 and DAY is 86400000.
	 */
	static final long M = 60000L, H = 60 * M, DAY = 24 * H;
	static final long T = 4102466400000L; // Fri 01/01/2100 06:00 UTC

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** a new-format roster of March 2024; each argument is one table row, its cells (one a day) split by '|' */
	static String newRoster(String... rows) {
		StringBuilder sb = new StringBuilder("<html><body><table>\n<tr><td class=\"s2\">Period: 01/03/2024 to 31/03/2024</td>"
				+ "<td class=\"s2\">All times in UTC</td></tr>\n<tr>");
		// The header gets one numbered day cell per cell of the first row. Each row's '|' then
		// becomes a cell boundary, so cell i of every row falls under day i. For example,
		// "LH400|01:00" gives the header cells 01 and 02.
		for (int i = 1; i <= rows[0].split("\\|").length; i++) sb.append(String.format("<td class=\"s3\">%02dMar<br>Fri</td>", i));
		sb.append("</tr>\n");
		for (String r : rows) sb.append("<tr><td class=\"s4\">").append(r.replace("|", "</td><td class=\"s4\">")).append("</td></tr>\n");
		return sb.append("<tr><td class=\"s1\">&nbsp;</td></tr>\n</table></body></html>").toString();
	}

	@Test
	public void dutyOverMidnight() throws Exception {
		// Day one's column reads LH400, 21:00, 22:00, FRA, JFK and day two's reads 01:00, 01:30.
		// The expected table dates the arrival 01:00 and the check-out 01:30 on the next day.
		assertTrue(ParserTest.analyse(app, newRoster("LH400|01:00", "21:00|01:30", "22:00| ", "FRA| ", "JFK| "), 1000L));
		assertEquals("01/03/24 21:00 CI check in\n"
				+ "01/03/24 22:00-02/03/24 01:00 FL LH400 FRA-JFK\n"
				+ "02/03/24 01:30 CO check out\n", ParserTest.table(app));
	}

	@Test
	public void checkInAndOut() throws Exception {
		// day 1: check-in before the first flight, none while it is open, check-out at the end;
		// day 2: check-out after the arrival airport, with an airport after it
		assertTrue(ParserTest.analyse(app, newRoster("LH100|LH200", "06:00|07:00", "07:00|08:00", "FRA|FRA", "MUC|MUC",
				"08:00|09:00", " |09:30", "LH101|MUC", "08:45| ", "09:00| ", "MUC| ", "FRA| ", "10:00| ", "10:30| "), 1000L));
		assertEquals("01/03/24 06:00 CI check in\n"
				+ "01/03/24 07:00-01/03/24 08:00 FL LH100 FRA-MUC\n"
				+ "01/03/24 08:45-01/03/24 10:00 FL LH101 MUC-FRA\n"
				+ "01/03/24 10:30 CO check out\n"
				+ "02/03/24 07:00 CI check in\n"
				+ "02/03/24 08:00-02/03/24 09:00 FL LH200 FRA-MUC\n"
				+ "02/03/24 09:30 CO check out\n", ParserTest.table(app));
	}

	@Test
	public void putDutyNewUnchangedChanged() {
		SQL_Class sql = new SQL_Class(app);
		// As the asserts show, a new duty returns 2, the same duty again unchanged returns 0 and a
		// changed start returns 1. The changed duty sent a second time with the same import
		// timestamp returns 2 and leaves a second row, which is why the view has two rows.
		assertEquals(2, sql.putDuty(T, T + H, "FL", "LH1", "", "FRA", "MUC", "", "", 1000L));
		assertEquals(0, sql.putDuty(T, T + H, "FL", "LH1", "", "FRA", "MUC", "", "", 2000L));
		assertEquals(1, sql.putDuty(T + 10 * M, T + H, "FL", "LH1", "", "FRA", "MUC", "", "", 3000L));
		assertEquals(2, sql.putDuty(T + 10 * M, T + H, "FL", "LH1", "", "FRA", "MUC", "", "", 3000L)); // twice in one import
		ArrayList<HashMap<String, String>> rows = sql.getSQL_View();
		assertEquals(2, rows.size());
		HashMap<String, String> r = rows.get(0);
		assertEquals(String.valueOf(T + 10 * M), r.get(SQL_Class.KEY_START));
		// The changed row keeps its creation stamp 1000 from the first put, while timestamp and
		// modified both take 3000 from the change.
		assertEquals("1000 3000 3000", r.get(SQL_Class.KEY_TIMECREATED) + " " + r.get(SQL_Class.KEY_TIMESTAMP) + " " + r.get(SQL_Class.KEY_TIMEMODIFIED));
		// T is 06:00 UTC, so the start moved by ten minutes appears in the log as 06:10z.
		assertTrue(sql.sChangesLog, sql.sChangesLog.contains("changed LH1\nstart: 06:10z"));
		sql.close();
	}

	@Test
	public void wholeTableKeepsDutiesOfOneStart() {
		SQL_Class sql = new SQL_Class(app);
		sql.putDuty(T, null, "CI", "", "check in", "", "", "", "", 1000L);
		sql.putDuty(T, T + H, "FL", "LH1", "", "FRA", "MUC", "", "", 1000L);
		// A check-in and a flight with the same start both stay in the whole table.
		assertEquals(2, sql.getwholetable().size());
		sql.close();
	}

	@Test
	public void deleteDutiesRemovesWhatThisImportDidNotSee() {
		// The import time comes from the "timestamp" preference, set before each SQL_Class is
		// built, so the two blocks act as two successive imports.
		app.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE).edit().putLong("timestamp", 1000L).commit();
		SQL_Class sql = new SQL_Class(app);
		sql.putDuty(T, T + H, "FL", "LH1", "", "FRA", "MUC", "", "", 1000L);
		sql.putDuty(T + DAY, T + DAY + H, "FL", "LH2", "", "MUC", "FRA", "", "", 1000L);
		sql.putDuty(T + 9 * DAY, null, "XX", "OFF", "Day off", "", "", "", "", 1000L);
		sql.close();
		app.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE).edit().putLong("timestamp", 2000L).commit();
		sql = new SQL_Class(app);
		sql.putDuty(T, T + H, "FL", "LH1", "", "FRA", "MUC", "", "", 2000L);
		sql.putDuty(T + DAY + 5 * H, T + DAY + 6 * H, "FL", "LH3", "", "MUC", "FRA", "", "", 2000L);
		// LH1 is seen again and LH3 is new. LH2 is missing from the second import and is the one
		// row removed. The off day nine days later was not repeated either, yet it survives.
		assertEquals(1, sql.deleteDuties());
		String sLeft = "";
		for (HashMap<String, String> r : sql.getSQL_View()) sLeft += r.get(SQL_Class.KEY_FLGHT) + " ";
		assertEquals("LH1 LH3 OFF ", sLeft);
		sql.close();
	}

	@Test
	public void nextDutyUpToCheckOutOrGap() {
		SQL_Class sql = new SQL_Class(app);
		// On an empty table there is no next duty, so the result is null.
		assertNull(sql.getnextDuty());
		sql.putDuty(T - 100 * DAY * 365, null, "XX", "OFF", "Day off", "", "", "", "", 1000L);
		sql.putDuty(T, null, "CI", "", "check in", "", "", "", "", 2000L);
		sql.putDuty(T + H, T + 2 * H, "FL", "LH1", "", "FRA", "MUC", "", "", 1000L);
		sql.putDuty(T + 150 * M, null, "CO", "", "check out", "", "", "", "", 2000L);
		sql.putDuty(T + DAY, T + DAY + H, "FL", "LH2", "", "MUC", "FRA", "", "", 2000L);
		HashMap<String, String> next = sql.getnextDuty();
		// Check-in at T is 06:00z and the flight runs an hour later. The check-out at T + 150
		// minutes is 08:30z and ends the block, so the next day's LH2 is left out. The timestamp
		// 1000 is the flight's, not the 2000 of check-in and check-out.
		assertEquals("Fri 01 Jan:\ncheck-in 06:00z\nLH1 FRA-MUC\ncheck-out 08:30z", next.get("sDuty"));
		assertEquals("1000", next.get("sTimestamp"));
		sql.deleteAll();
		sql.putDuty(T, T + 8 * H, "XX", "SBY", "Home standby", "", "", "", "", 2000L);
		sql.putDuty(T + 15 * H, T + 16 * H, "FL", "LH3", "", "FRA", "MUC", "", "", 2000L);
		// Without a check-out the block ends at a gap. The standby runs from 06:00z to T + 8 h,
		// which is 14:00z, and LH3 starts seven hours later, so it is not included.
		assertEquals("Fri 01 Jan:\nSBY 06:00z 14:00z\n", sql.getnextDuty().get("sDuty"));
		sql.close();
	}
}

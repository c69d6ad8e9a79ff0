/*
 * Tests the roster analysis end to end. Each test writes an HTML roster and a timestamp into the
 * app's shared preferences and runs ProcessRoster.doit. It then reads back either the duty rows
 * stored through SQL_Class or the error text and counters the analysis left in preferences.
 * Rosters come from AimsServer's private roster method, called through reflection, so one schedule
 * can be rendered in the "new" or "classic" layout, in UTC or local time, and for a chosen number
 * of days.
 */
package com.raldatix.DroidAIMSlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.TimeZone;

import standin.AimsServer;

/** Format detection and the two parsers, through ProcessRoster.doit as the processing service runs it. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// This is the same preferences file that analyse writes, so the tests can read the
		// analysis's error text and counters from it.
		prefs = app.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
	}

	static boolean analyse(Context ctx, String html, long timestamp) throws Exception {
		// commit writes synchronously, so doit already sees the roster in "roster_utc" and the
		// timestamp when it runs; the returned boolean is true for a roster that was analysed and
		// false for one that was rejected.
		ctx.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE).edit()
				.putString("roster_utc", html).putLong("timestamp", timestamp).commit();
		return new ProcessRoster(ctx).doit();
	}

	/** the duty table, a line a duty: start[-end] type flight dep-arr description (UTC) */
	static String table(Context ctx) {
		// Both start and end are formatted in UTC, so the expected lines do not depend on the zone
		// of the machine running the tests.
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yy HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder sb = new StringBuilder();
		SQL_Class sql = new SQL_Class(ctx);
		for (HashMap<String, String> r : sql.getSQL_View()) {
			String sEnd = r.get(SQL_Class.KEY_END), sDep = r.get(SQL_Class.KEY_DEP_AD);
			// The end is left out when it is null, and the airports are left out when the
			// departure is empty. For a check-in at 10:10 with an empty flight, this builds
			// "28/12/23 10:10 CI  check in", and the double blank is then collapsed to one.
			String s = f.format(Long.parseLong(r.get(SQL_Class.KEY_START))) + (sEnd == null ? "" : "-" + f.format(Long.parseLong(sEnd)))
					+ " " + r.get(SQL_Class.KEY_TYPE) + " " + r.get(SQL_Class.KEY_FLGHT)
					+ (sDep.isEmpty() ? "" : " " + sDep + "-" + r.get(SQL_Class.KEY_ARR_AD)) + " " + r.get(SQL_Class.KEY_DESCRPT);
			sb.append(s.replaceAll("\\s+", " ").trim()).append("\n");
		}
		sql.close();
		return sb.toString();
	}

	/** the stand-in server's roster from 28/12/2023 (over the year break) */
	static String roster(AimsServer aims, String format, boolean bUTC, int nDays) throws Exception {
		aims.set("format", format);
		// roster is not public, so it is looked up with getDeclaredMethod and opened with
		// setAccessible. Its parameters are the start date, the day count and the UTC flag, which
		// is a different order from this helper's parameters.
		Method m = AimsServer.class.getDeclaredMethod("roster", LocalDate.class, int.class, boolean.class);
		m.setAccessible(true);
		return (String) m.invoke(aims, LocalDate.of(2023, 12, 28), nDays, bUTC);
	}

	@Test
	public void yearBreakInBothFormats() throws Exception {
		AimsServer aims = new AimsServer(0);
		for (String sFormat : new String[]{"new", "classic"}) {
			// Twelve days from 28/12/2023 means four December days plus 1 to 8 January, so the
			// table must cross the year and end on 08/01/24.
			assertTrue(sFormat, analyse(app, roster(aims, sFormat, true, 12), 1000L));
			String sTable = table(app);
			assertTrue(sTable, sTable.startsWith("28/12/23 10:10 CI check in\n"));
			assertTrue(sTable, sTable.contains("\n31/12/23 00:00 XX OFF Day off\n01/01/24 05:10 CI check in\n"));
			assertTrue(sTable, sTable.endsWith("\n08/01/24 00:00 XX OFF Day off\n"));
			SQL_Class sql = new SQL_Class(app);
			// The rows are cleared after each format so that the second format's table is checked
			// on its own.
			sql.deleteAll();
			sql.close();
		}
	}

	@Test
	public void infoBoxesInBothFormats() throws Exception {
		AimsServer aims = new AimsServer(0);
		// classic: code lines with a blank instead of '|', one shorter than five characters
		String sClassic = roster(aims, "classic", true, 12).replace("OFF|Day&nbsp;off", "OFF&nbsp;Day&nbsp;off")
				.replace("SIM|Simulator&nbsp;session", "SL&nbsp;2");
		assertTrue(analyse(app, sClassic, 1000L));
		assertTrue(table(app).contains("\n31/12/23 00:00 XX OFF Day off\n"));
		assertEquals("2", ProcessRoster.Codes.get("SL"));
		// new: memo and expiry dates with a dash divider
		String sNew = roster(aims, "new", true, 12).replaceAll("(\\d\\d)/(\\d\\d)/(\\d{4}) Passport", "$1-$2-$3 Passport")
				.replace("</table>", "<tr><td class=\"s5\">EXPIRIES</td></tr><tr><td class=\"s6\">DATE DESCRIPTION<br>31-03-2024 Medical</td></tr></table>");
		assertTrue(analyse(app, sNew, 2000L));
		assertEquals("Passport required for LHR", ProcessRoster.Memos.get("02-01-2024"));
		assertEquals("Medical", ProcessRoster.Expiries.get("31-03-2024"));
	}

	@Test
	public void formatDetection() throws Exception {
		AimsServer aims = new AimsServer(0);
		// Each case pairs a roster text with a text its error must contain. The last two cases are
		// non-UTC renders, which both parsers reject.
		String[][] cases = {
				{"", "Error: Empty Roster!!!"},
				{"<style xml:space=\"preserve\" type=\"text/css\"><![CDATA[ <td class=\"s1\">", "broken roster format"},
				{"<html><body>No roster stored.</body></html>", "No info stored in roster."},
				{"<html><body><p>AB101</p></body></html>", "Unable to determin format version"},
				{roster(aims, "new", false, 12), "PreProNew"},
				{roster(aims, "classic", false, 12), "PreProClassic"}};
		for (String[] c : cases) {
			assertFalse(c[1], analyse(app, c[0], 1000L));
			assertTrue(c[1], prefs.getString(ProcessRoster.PRCSRST_ERR, "").contains(c[1]));
		}
		// Only the two non-UTC cases can produce this reason, so it is checked once after the
		// loop.
		assertTrue(prefs.getString(ProcessRoster.PRCSRST_ERR, "").contains("time format is not UTC"));
		// Every failed analysis raises the recent-error counter by one, so it ends at six, the
		// number of cases.
		assertEquals(cases.length, prefs.getInt("iNoOfRecentUpdateErrors", 0));
		// The last broadcast sent must be the analysis's own, so a listening screen learns about
		// the failure.
		Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(ProcessRoster.PROCESSROSTERBROADCAST, last.getAction());
		// None of the rejected rosters may leave a duty in the table.
		assertEquals("", table(app));
	}

	@Test
	public void parserErrorBranches() throws Exception {
		AimsServer aims = new AimsServer(0);
		// This removes day-month tokens in either order, such as "28Dec" or "Jan01", so no date
		// row can be found.
		String sDates = "\\d\\d(Dec|Jan)|(Dec|Jan)\\d\\d";
		String[][] cases = {
				{roster(aims, "new", true, 12).replaceAll(sDates, ""), "PreProNew", "Unable to find date row"},
				{roster(aims, "classic", true, 12).replaceAll(sDates, ""), "PreProClassic", "no dateline found!"},
				{roster(aims, "classic", true, 5), "PreProClassic", "found only one duty day"}};
		for (String[] c : cases) {
			assertFalse(c[2], analyse(app, c[0], 1000L));
			String sErr = prefs.getString(ProcessRoster.PRCSRST_ERR, "");
			// The error must name both the parser that failed and the reason.
			assertTrue(sErr, sErr.contains(c[1]) && sErr.contains(c[2]));
		}
	}
}

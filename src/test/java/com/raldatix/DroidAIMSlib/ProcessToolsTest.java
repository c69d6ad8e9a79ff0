/*
 * Checks the static cell rules in ProcessTools, such as dates in several languages, times, flight
 * numbers, airports and dead-heads. Their results depend on static state held in ProcessRoster
 * (iYear, bYearBreak, alColumnDates, DeadHeading) and on ProcessTools.timeformat. setUp resets all
 * of these before each test, because a value left by one test would otherwise carry over into the
 * next.
 */
package com.raldatix.DroidAIMSlib;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

/** Roster cell rules of ProcessTools, as both parsers and the analysis use them. */
@RunWith(RobolectricTestRunner.class)
public class ProcessToolsTest {

	static final long H = 3600000L, DAY = 24 * H;

	@Before
	public void setUp() {
		ProcessTools.timeformat = TimeZone.getTimeZone("UTC");
		ProcessRoster.iYear = 2024;
		ProcessRoster.bYearBreak = false;
		ProcessRoster.alColumnDates = new ArrayList<Long>();
		ProcessRoster.DeadHeading = null;
	}

	static Long utc(int y, int m, int d) {
		// Gives midnight UTC of that date in epoch milliseconds, the form that getDate returns.
		return LocalDate.of(y, m, d).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	static ArrayList<String> row(String... cells) {
		return new ArrayList<String>(Arrays.asList(cells));
	}

	@Test
	public void datesInEachLanguage() throws Exception {
		// English both ways, German, Spanish, Portuguese, French, Russian both ways, Roman months
		String[] dates = {"05Mar", "Mar05", "05Mrz", "05Okt", "05Dez", "05Ene", "05Abr", "05Ago", "05Dic", "05Fev",
				"05Set", "05Out", "05Avr", "05Aou", "05мар", "дек05", "iii05", "xii05"};
		int[] months = {3, 3, 3, 10, 12, 1, 4, 8, 12, 2, 9, 10, 4, 8, 3, 12, 3, 12};
		// With iYear set to 2024, every token must give the 5th of its month. For example, "iii05"
		// gives 5 March 2024 and "дек05" gives 5 December 2024.
		for (int i = 0; i < dates.length; i++) assertEquals(dates[i], utc(2024, months[i], 5), ProcessTools.getDate(dates[i]));
		// A cell may hold a weekday after a newline, Cyrillic months may differ in case, and an
		// empty trailing cell still counts as a date row. A flight-number cell makes the row fail.
		assertTrue(ProcessTools.isDateRow(row("05Fév\nMer", "06Fév\nJeu", "")));
		assertTrue(ProcessTools.isDateRow(row("мар05", "мар06")));
		assertTrue(ProcessTools.isDateRow(row("05мар\nСр", "06Мар\nЧт", "Мар07")));
		assertFalse(ProcessTools.isDateRow(row("05Mar", "LH100")));
		assertThrows(ProcessRoster.ProcessException.class, () -> ProcessTools.getDate("zz05"));
	}

	@Test
	public void yearBreakDecemberToJanuary() throws Exception {
		ProcessRoster.iYear = 2023;
		// While alColumnDates is empty, January takes iYear itself.
		assertEquals(utc(2023, 1, 1), ProcessTools.getDate("01Jan")); // a roster that starts on 1 January
		ProcessRoster.alColumnDates.add(ProcessTools.getDate("31Dec"));
		assertEquals(utc(2023, 12, 31), ProcessRoster.alColumnDates.get(0));
		// Once a 31 December column is recorded, January dates move to the next year, but December
		// dates still take iYear.
		assertEquals(utc(2024, 1, 1), ProcessTools.getDate("01Jan"));
		assertEquals(utc(2024, 1, 2), ProcessTools.getDate("02Jan"));
		assertEquals(utc(2023, 12, 31), ProcessTools.getDate("31Dec")); // e.g. a dead-head entry of December
	}

	@Test
	public void timesAndSummaryTimes() {
		// A time is H:MM or HH:MM, with an optional leading blank, minutes below 60 and at most
		// two hour digits.
		for (String s : new String[]{"07:30", " 7:30", "7:30", "23:59"}) assertTrue(s, ProcessTools.isTime(s));
		for (String s : new String[]{"0730", "07:60", "107:30", "LH0730", ""}) assertFalse(s, ProcessTools.isTime(s));
		// A summary time must not be zero-padded: " 3:15" passes but "03:15" does not.
		assertTrue(ProcessTools.isSummaryTime("13:15"));
		assertTrue(ProcessTools.isSummaryTime(" 3:15"));
		assertFalse(ProcessTools.isSummaryTime("03:15"));
		long day = utc(2024, 3, 5);
		assertEquals((Long) (day + 23 * H + 600000L), ProcessTools.convertTimeString("23:10", day));
		// Hours past 23 roll into the next day, so "24:40" gives day + 24 h + 40 min, which is
		// 2400000 ms past the next midnight.
		assertEquals((Long) (day + DAY + 2400000L), ProcessTools.convertTimeString("24:40", day));
		// A cell that is not a time gives null instead of throwing.
		assertNull(ProcessTools.convertTimeString("FRA", day));
	}

	@Test
	public void flightNumbersAndAirports() {
		for (String s : new String[]{"LH123", "DLH4711", "f LH123", "LH1234A", "AB555", "123", "TFRA"}) assertTrue(s, ProcessTools.isFlght(s));
		// Five digits after the letters, as in "LH12345", do not count as a flight number, and
		// neither do duty codes or times.
		for (String s : new String[]{"OFF", "SBY", "FRA", "LH12345", "12:30"}) assertFalse(s, ProcessTools.isFlght(s));
		for (String s : new String[]{"FRA", "*FRA", "#@FRA", "A1B"}) assertTrue(s, ProcessTools.isAirport(s));
		// An airport is three upper-case letters or digits with at most two leading marks, so
		// "**#FRA", with three marks, fails.
		for (String s : new String[]{"FRAX", "fra", "LH1", "**#FRA", "12:30"}) assertFalse(s, ProcessTools.isAirport(s));
	}

	@Test
	public void deadHeads() throws Exception {
		Long day = utc(2024, 1, 4);
		// "TAXI" counts as a dead-head even while DeadHeading is null.
		assertTrue(ProcessTools.isDeadHead("TAXI", day));
		assertFalse(ProcessTools.isDeadHead("AB555", day));
		TreeMap<String, String> dh = new TreeMap<String, String>();
		dh.put("code", "AB");
		dh.put("date", "04Jan");
		dh.put("flt", "AB555");
		// With a list entry, a flight counts only on the day given by the entry's date, here
		// "04Jan" under iYear 2024, and only for the same flight number.
		ProcessRoster.DeadHeading = new ArrayList<TreeMap<String, String>>(List.of(dh));
		assertTrue(ProcessTools.isDeadHead("AB555", day));
		assertFalse(ProcessTools.isDeadHead("AB555", day + DAY));
		assertFalse(ProcessTools.isDeadHead("AB556", day));
	}
}

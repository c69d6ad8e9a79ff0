/*
 * Tests calendar setup, calendar creation and deletion, and the export of duties to calendar
 * events under Robolectric. A CalendarProvider registered for its authority serves every calendar
 * read and write through the content resolver. The tests drive the real activities by clicking
 * their views and check the status line, toasts, shared preferences and the events table. The
 * export test runs full updates against an AimsServer that the test starts, following
 * UpdateService until it stops. tearDown restores the default time zone that one test changes.
 */
package com.raldatix.DroidAIMSlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldatix.DroidAIMSpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import standin.AimsServer;
import standin.CalendarProvider;

/** Calendar setup and calendar export, against the stand-in calendar provider. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	/**
	 * The Google account that the created calendar and the added calendars belong to.
	 */
	static final Account GOOGLE = new Account("crew@gmail.com", "com.google");
	/**
	 * A UTC day start in milliseconds. Events added by addEvent run from DAY to DAY + H.
	 */
	static final long DAY = 1893456000000L; // 01/01/2030 00:00 UTC
	static final long H = 3600000L;

	Application app;
	ContentResolver cr;
	SharedPreferences prefs;
	/**
	 * Captured when the instance is created. JUnit builds a new instance for each test, so this is
	 * the zone from before that test, and tearDown restores it.
	 */
	TimeZone tzSaved = TimeZone.getDefault();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		prefs = app.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(tzSaved);
	}

	@Test
	public void localCalendarCreatedTestedDeleted() {
		// The account must exist before the setup screen opens. Without one, creation offers no
		// account, as the test without a Google account shows.
		shadowOf(AccountManager.get(app)).addAccount(GOOGLE);
		// The status assert expects this zone, so the new calendar takes the default zone at
		// creation time.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dubai"));
		ActivityController<CalendarSetup> ctl = Robolectric.buildActivity(CalendarSetup.class,
				new Intent("android.intent.action.CALENDARSETUP")).setup();
		CalendarSetup setup = ctl.get();
		TextView tvStatus = setup.findViewById(R.id.tvStatusLine);
		assertEquals("No local 'DroidAIMS' calendar found.", tvStatus.getText().toString());

		// Creation runs in a second activity started by an intent. The test builds that activity
		// from the captured intent and clicks device storage, then create.
		setup.findViewById(R.id.bCreateLocalCalendar).performClick();
		Intent create = shadowOf(setup).getNextStartedActivity();
		assertEquals("android.intent.action.CALENDARCREATE", create.getAction());
		CalendarCreate cc = Robolectric.buildActivity(CalendarCreate.class, create).setup().get();
		cc.findViewById(R.id.rDevice).performClick();
		cc.findViewById(R.id.bCalCreateCreate).performClick();
		assertTrue(cc.isFinishing());

		// Pausing and resuming the setup screen refreshes its status, which then names the new
		// calendar and disables the create button.
		ctl.pause().resume();
		String sStatus = tvStatus.getText().toString();
		assertTrue(sStatus, sStatus.startsWith("Found local 'DroidAIMS' calendar with ID "));
		assertTrue(sStatus, sStatus.contains("\nTimeZone: Asia/Dubai\nType: LOCAL\nAccount: crew@gmail.com"));
		assertFalse(setup.findViewById(R.id.bCreateLocalCalendar).isEnabled());

		setup.findViewById(R.id.btest).performClick();
		assertEquals("Test successful.", ShadowToast.getTextOfLatestToast());
		// The connection test leaves no events behind.
		assertEquals(0, titles(null).size());

		setup.findViewById(R.id.bDeleteLocalCalendar).performClick();
		assertEquals("No local 'DroidAIMS' calendar found.", tvStatus.getText().toString());
		// -1 is what getDroidAIMSCalId returns once no calendar of its own exists.
		assertEquals(-1, new CalendarClass(app).getDroidAIMSCalId());
	}

	@Test
	public void existingCalendarChosen_deleteEventsOnlyDroidAIMSOnes() {
		long lWork = ContentUris.parseId(addGoogleCalendar("Work"));
		long lCrew = ContentUris.parseId(addGoogleCalendar("Crew roster"));
		// Of the three events, only the second is both in the chosen calendar and marked
		// "(DroidAIMS)" in its description. The delete therefore reports one event and keeps the
		// dentist event and the marked event of the other calendar.
		addEvent(lCrew, "Dentist", "own appointment");
		addEvent(lCrew, "EK001 DXB-LHR", "EK001 DXB-LHR (DroidAIMS)");
		addEvent(lWork, "CI", "(DroidAIMS)");

		CalendarSetup setup = Robolectric.buildActivity(CalendarSetup.class,
				new Intent("android.intent.action.CALENDARSETUP")).setup().get();
		setup.findViewById(R.id.rGoogleCal).performClick();
		Spinner spCalendars = setup.findViewById(R.id.spGoogleCalendars);
		assertEquals(2, spCalendars.getCount());
		spCalendars.setSelection(1);
		// Idling the main looper delivers the spinner's selection callback, which writes the
		// choice into the preferences checked below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, prefs.getInt("iCalendarSetup", 0));
		assertEquals("Crew roster", prefs.getString(CalendarSetup.CALSETUP_SELCAL_NAME, null));
		assertEquals(String.valueOf(lCrew), prefs.getString(CalendarSetup.CALSETUP_SELCAL_ID, null));

		setup.findViewById(R.id.bDeleteGoogleEvents).performClick();
		assertEquals("Deleted 1 event(s).", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Dentist"), titles(lCrew));
		assertEquals(List.of("CI"), titles(lWork));

		// calendars change (Work removed, Home added): the chosen one stays chosen when the screen opens again
		addGoogleCalendar("Home");
		// Removing Work and adding Home changes the list, so the asserts show that the chosen
		// calendar is found again and not merely kept by spinner position.
		cr.delete(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, lWork), null, null);
		spCalendars = Robolectric.buildActivity(CalendarSetup.class,
				new Intent("android.intent.action.CALENDARSETUP")).setup().get().findViewById(R.id.spGoogleCalendars);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Crew roster", spCalendars.getSelectedItem());
		assertEquals(String.valueOf(lCrew), prefs.getString(CalendarSetup.CALSETUP_SELCAL_ID, null));
	}

	@Test
	public void withoutGoogleAccount_noCreateAndTestFails() {
		CalendarSetup setup = Robolectric.buildActivity(CalendarSetup.class,
				new Intent("android.intent.action.CALENDARSETUP")).setup().get();
		setup.findViewById(R.id.btest).performClick();
		// Without any account the test has no calendar to work on, which the toast reports.
		assertEquals("Test failed.\nCouldn't initialise calendar.", ShadowToast.getTextOfLatestToast());

		setup.findViewById(R.id.bCreateLocalCalendar).performClick();
		CalendarCreate cc = Robolectric.buildActivity(CalendarCreate.class,
				shadowOf(setup).getNextStartedActivity()).setup().get();
		// With no account, the create button stays disabled and the account spinner shows only the
		// error entry.
		assertFalse(cc.findViewById(R.id.bCalCreateCreate).isEnabled());
		assertEquals("error: no suitable account found.",
				((Spinner) cc.findViewById(R.id.spGoogleAccounts)).getSelectedItem());
	}

	@Test
	public void updatePutsDutiesIntoCalendar_changedUpdated_vanishedDeleted() throws Exception {
		AimsServer server = new AimsServer(0);
		server.start();
		try {
			Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "test-device");
			// Setup (custom aims server, calendar enabled), Roster Options (9 days from 01/01/2024, UTC)
			RosterDownloadTest.crew(prefs, server).putBoolean("calendarenabled", true).commit();
			Prefs.setBaseURL(app);
			// The calendar exists in UTC before Main starts, so the first update already exports
			// to it.
			new CalendarClass(app).addDroidAIMSCalendar(GOOGLE, "UTC");
			Main main = Robolectric.buildActivity(Main.class).setup().get();

			update(main);
			SQL_Class sql = new SQL_Class(app);
			int iDuties = sql.getSQL_View().size();
			sql.close();
			// The nine-day roster gives more than twenty duties, and every duty gets exactly one
			// event.
			assertTrue(iDuties > 20);
			assertEquals(iDuties, titles(null).size());
			assertTrue(titles(null).contains("AB102 MUC-FRA"));
			// The flight's event id is kept to prove that the second update edits this event in
			// place instead of replacing it.
			long lFlight = eventId("AB101 FRA-MUC");

			// Day one is rewritten with AB101 at 06:30 and no AB102. The next update must change
			// one event and delete another, leaving one event fewer.
			server.setDay(1, "CI 05:10, AB101 FRA MUC 06:30 07:35, CO 08:05");
			update(main);
			assertEquals(iDuties - 1, titles(null).size());
			assertEquals(lFlight, eventId("AB101 FRA-MUC"));
			Cursor c = cr.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, lFlight),
					new String[] {"dtstart", "description"}, null, null, null);
			assertTrue(c.moveToFirst());
			assertEquals(1704090600000L, c.getLong(0)); // 01/01/2024 06:30 UTC
			// The description is the title followed by the "(DroidAIMS)" marker, which the event
			// deletion relies on.
			assertEquals("AB101 FRA-MUC (DroidAIMS)", c.getString(1));
			c.close();
			assertFalse(titles(null).contains("AB102 MUC-FRA"));
		} finally {
			server.stop();
		}
	}

	/** An update as the licence check's allow starts it (Main.updateroster), run to its end. */
	void update(Main main) throws Exception {
		// Robolectric records started services instead of running them, so the intent that
		// Main.updateroster started is taken and the service is run by hand. Its work runs on its
		// own thread. The loop idles the main looper every 20 ms until bRunning clears, fails
		// after 60 seconds, and then requires progress 101.
		Main.updateroster(main);
		Intent intent = shadowOf(app).getNextStartedService();
		UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
		long lEnd = System.currentTimeMillis() + 60000;
		while (service.bRunning) {
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals(101, prefs.getInt("serviceprogress", 0));
	}

	@Test
	public void enabledWithoutCalendar_dutyStoredWithoutEvent() {
		prefs.edit().putBoolean("calendarenabled", true).putLong("timestamp", 1000L).commit();
		SQL_Class sql = new SQL_Class(app);
		// Calendar export is enabled but no calendar exists, so the duty is still stored as new
		// (2), with a null event id and no event written.
		assertEquals(2, sql.putDuty(DAY + 6 * H, DAY + 13 * H, SQL_Class.TYPE_FL, "EK001", "", "DXB", "LHR", "", "", 1000L));
		assertNull(sql.getSQL_View().get(0).get(SQL_Class.KEY_EVENTID));
		sql.close();
		assertEquals(0, titles(null).size());
	}

	Uri addGoogleCalendar(String sName) {
		ContentValues cv = new ContentValues();
		cv.put("account_name", GOOGLE.name);
		cv.put("account_type", GOOGLE.type);
		cv.put("name", sName);
		cv.put("calendar_displayName", sName);
		cv.put("calendar_access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER);
		cv.put("ownerAccount", GOOGLE.name);
		cv.put("calendar_timezone", "UTC");
		return cr.insert(CalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build(), cv);
	}

	void addEvent(long lCalId, String sTitle, String sDescription) {
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", lCalId);
		cv.put("title", sTitle);
		cv.put("description", sDescription);
		cv.put("dtstart", DAY);
		cv.put("dtend", DAY + H);
		cv.put("eventTimezone", "UTC");
		cr.insert(CalendarContract.Events.CONTENT_URI, cv);
	}

	/** Titles of the events of one calendar (all when null), by start. */
	List<String> titles(Long lCalId) {
		// With a null id there is no selection, so the events of all calendars are returned.
		Cursor c = cr.query(CalendarContract.Events.CONTENT_URI, new String[] {"title"},
				lCalId == null ? null : "calendar_id=?",
				lCalId == null ? null : new String[] {String.valueOf(lCalId)}, "dtstart ASC");
		List<String> l = new ArrayList<String>();
		while (c.moveToNext()) {
			l.add(c.getString(0));
		}
		c.close();
		return l;
	}

	long eventId(String sTitle) {
		Cursor c = cr.query(CalendarContract.Events.CONTENT_URI, new String[] {"_id"}, "title=?",
				new String[] {sTitle}, null);
		// Fails the test when no event has the title, and otherwise takes the first match.
		assertTrue(c.moveToFirst());
		long lId = c.getLong(0);
		c.close();
		return lId;
	}
}

/*
 * Drives the Setup, About and roster-options screens under Robolectric and checks what each one
 * writes to the app's private preferences file. It also checks the static URL rule and the hashing
 * helper of Prefs. setUp pins the device id, opens the preferences file Main reads and clears
 * Main's static web view and checker before each test. clickPref and choose act as the user: the
 * first taps a rendered row, the second runs a preference's change listener and then stores the
 * value the way its dialog would. Stored keys are asserted only after the activity has been
 * paused, stopped and destroyed.
 */
package com.raldatix.DroidAIMSlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldatix.DroidAIMSpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Setup, About, roster options, and the rules of Prefs.setBaseURL and Prefs.md5. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Gives ANDROID_ID a fixed value before any activity is built, so every test sees the same
		// device id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		prefs = app.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
		// Main keeps these in static fields, and clearing them keeps an earlier test's web view or
		// checker out of this one.
		Main.mWebView = null;
		Main.mChecker = null;
	}

	/** A tap on the preference's row in the Setup list. */
	static void clickPref(Prefs p, String key) {
		Preference pref = p.findPreference(key);
		// Runs pending main-looper work first, so the preference list is built before its adapter
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The root adapter lists rows in display order, so index i is the same position that
		// performItemClick expects.
		ListAdapter rows = p.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are matched by identity, so a preference that is hidden or removed from the
			// screen is never found and the test fails below.
			if (rows.getItem(i) == pref) {
				p.getListView().performItemClick(null, i, 0);
				return;
			}
		}
		fail(key + " is not shown");
	}

	/** What the preference's dialog does with the user's choice. */
	static void choose(Prefs p, String key, Object value) {
		Preference pref = p.findPreference(key);
		Preference.OnPreferenceChangeListener l = pref.getOnPreferenceChangeListener();
		// A missing listener accepts any value, and a present one must return true or the
		// assertion fails with the key as its message.
		assertTrue(key, l == null || l.onPreferenceChange(pref, value));
		// The value's type must suit the preference: a String for list and edit-text rows, a
		// Boolean for check boxes, or the cast throws ClassCastException.
		if (pref instanceof ListPreference) ((ListPreference) pref).setValue((String) value);
		else if (pref instanceof EditTextPreference) ((EditTextPreference) pref).setText((String) value);
		else ((CheckBoxPreference) pref).setChecked((Boolean) value);
	}

	static ActivityController<Prefs> setup() {
		// Prefs is started through this action, not through its class.
		return Robolectric.buildActivity(Prefs.class, new Intent("android.intent.action.PREFS")).setup();
	}

	@Test
	public void setupFieldsPerAirlineStoredOnLeaving() {
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// An enabled widget is set up so that leaving Setup can be seen to refresh its info line,
		// which is checked after destroy.
		int widget = shadowOf(awm).createWidget(WidgetProvider.class, R.layout.widget);
		prefs.edit().putBoolean("WIDGETENABLED", true).commit();
		ActivityController<Prefs> c = setup();
		Prefs p = c.get();
		// With no airline chosen yet, the crew id field is not on the screen.
		assertNull(p.findPreference("crewid"));
		// Choosing "ein" adds the portal login fields and leaves out the custom server field.
		choose(p, "airline", "ein");
		assertNotNull(p.findPreference("portalpsw"));
		assertNull(p.findPreference("aims_server"));
		choose(p, "crewid", "1234");
		choose(p, "crewpsw", "pw");
		choose(p, "portalid", "pid");
		choose(p, "portalpsw", "ppw");
		choose(p, "update_interval", "6");
		choose(p, "processroster", false);
		// Leaving the screen is what stores the chosen values, so every assertion on stored keys
		// comes after this call.
		c.pause().stop().destroy();
		assertEquals("1234", prefs.getString("sCrewId", null));
		assertEquals("MTIzNA==", prefs.getString("b64CrewId", null));
		assertEquals("8fe4c11451281c094a6578e6ddbf5eed", prefs.getString("md5CrewPsw", null));
		assertEquals("pid", prefs.getString("sPortalId", null));
		assertEquals("ppw", prefs.getString("sPortalPsw", null));
		assertEquals("ein", prefs.getString("airline", null));
		// The base URL is derived from the airline code, not typed in.
		assertEquals("https://ecrew.aerlingus.com", prefs.getString("sBaseURL", null));
		assertEquals(6, prefs.getInt("updateinterval", 0));
		assertFalse(prefs.getBoolean("processroster", true));
		assertTrue(((TextView) shadowOf(awm).getViewFor(widget).findViewById(R.id.tvwidgetinfo))
				.getText().toString().startsWith("options saved: "));

		c = setup();
		p = c.get();
		choose(p, "airline", "qtr");
		// The info text depends on the airline chosen beforehand: with "qtr" the message starts
		// with the Qatar text.
		clickPref(p, "passwordInfoPref");
		AlertDialog info = StartTest.dialog();
		assertEquals("Password Info", shadowOf(info).getTitle().toString());
		assertTrue(shadowOf(info).getMessage().toString().startsWith("Qatar Password Info"));
		// Switching to "aaa" drops the portal fields and shows the custom server field.
		choose(p, "airline", "aaa");
		assertNull(p.findPreference("portalid"));
		// A scheme other than http or https is rejected with a toast, and the stored custom URL
		// stays "".
		choose(p, "aims_server", "ftp://127.0.0.1/");
		assertEquals("Error: Server address has to start either with \"http://\" or \"https://\"", ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs.getString("sCustomURL", null));
		choose(p, "aims_server", "http://127.0.0.1:8080/wtouch/wtouch.exe/index");
		assertEquals("Modified URL to: http://127.0.0.1:8080", ShadowToast.getTextOfLatestToast());
		c.pause().stop().destroy();
		assertEquals("aaa", prefs.getString("airline", null));
		assertEquals("http://127.0.0.1:8080", prefs.getString("sBaseURL", null));
		// The portal id stored for "ein" is cleared once an airline without portal fields is
		// saved.
		assertEquals("", prefs.getString("sPortalId", null));
	}

	@Test
	public void aboutFromSetupShowsVersionAndStoreLink() throws Exception {
		// Marks the disclaimer and the what's-new screen as seen, so Main opens normally and
		// offers its menu.
		StartTest.seen(prefs).commit();
		Main m = StartTest.main();
		shadowOf(m).clickMenuItem(R.id.preferences);
		Prefs p = StartTest.follow(m, Prefs.class).get();
		clickPref(p, "aboutPref");
		InfoAbout a = StartTest.follow(p, InfoAbout.class).get();
		String about = StartTest.text(a, R.id.tvinfo1);
		assertTrue(about.contains("versionName: " + Main.versionName));
		// The about text is a version line followed by the abouttext resource.
		assertTrue(about.endsWith(app.getString(R.string.abouttext)));
		a.findViewById(R.id.iv_playlogo).performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(app.getString(R.string.url_play_pro), store.getDataString());
	}

	@Test
	public void rosterOptionsStoredAndReadBackByUpdate() throws Exception {
		StartTest.seen(prefs).commit();
		Main m = StartTest.main();
		// Expected dates are formatted in UTC; the literal "01" in the month pattern yields the
		// first day of the current month.
		SimpleDateFormat utc = new SimpleDateFormat("dd/MM/yyyy");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat month = new SimpleDateFormat("01/MM/yyyy");
		month.setTimeZone(utc.getTimeZone());
		String[] expected = {"15/01/2030", utc.format(new Date()), month.format(new Date())};
		int[] buttons = {R.id.rbDate, R.id.rbToday, R.id.rbMonth};
		// The first pass sets every control, and the later passes check that those settings were
		// kept.
		for (int i = 0; i < 3; i++) {
			shadowOf(m).clickMenuItem(R.id.startdate);
			ActivityController<RosterOptions> c = StartTest.follow(m, RosterOptions.class);
			RosterOptions r = c.get();
			Spinner length = r.findViewById(R.id.splength);
			r.findViewById(buttons[i]).performClick();
			if (i == 0) {
				((DatePicker) r.findViewById(R.id.datePicker)).updateDate(2030, 0, 15);
				// Position 9 of the length spinner is stored as "10" days, as the sDays check
				// below shows.
				length.setSelection(9);
				((Spinner) r.findViewById(R.id.sptimes)).setSelection(0);
				r.findViewById(R.id.cbdateformat).performClick();
			} else {
				assertEquals(9, length.getSelectedItemPosition());
				assertTrue(((CheckBox) r.findViewById(R.id.cbdateformat)).isChecked());
			}
			// The length spinner is off for the month option, whose length is the month's day
			// count instead.
			assertEquals(i != 2, length.isEnabled());
			c.pause(); // back: Main resumes before this screen stops
			// The stored codes are 3 for a fixed date, 1 for today and 2 for the month.
			assertEquals(new int[] {3, 1, 2}[i], prefs.getInt("iStartDateOption", 0));
			Main.updateroster(m);
			assertEquals(expected[i], prefs.getString("sCal1", null));
			assertEquals(expected[i], prefs.getString("sCal1_UTC", null));
			// For the month option sDays is the number of days in the current UTC month, for
			// example "31" in January.
			assertEquals(i == 2 ? String.valueOf(now.getActualMaximum(Calendar.DAY_OF_MONTH)) : "10",
					prefs.getString("sDays", null));
			c.stop().destroy();
		}
		// The times and US-date-format choices from the first pass are still stored after all
		// three passes.
		assertEquals(0, prefs.getInt("iTimes", -1));
		assertEquals(app.getResources().getStringArray(R.array.rostertimes)[0], prefs.getString("sTimes", null));
		assertTrue(prefs.getBoolean("bUSDateFormat", false));
	}

	@Test
	public void rules_setBaseURLAndMd5() {
		// Each pair is an airline code and its expected base URL; "aaa" takes the custom URL set
		// below, and an unknown code gives "".
		String[][] cases = {{"bcs", "https://ecrew.aviweb.dhl.com"}, {"aaa", "http://127.0.0.1:8080"}, {"xyz", ""}};
		prefs.edit().putString("sCustomURL", "http://127.0.0.1:8080").commit();
		for (String[] k : cases) {
			prefs.edit().putString("airline", k[0]).commit();
			Prefs.setBaseURL(app);
			assertEquals(k[0], k[1], prefs.getString("sBaseURL", null));
		}
		// md5 is an instance method, so an activity object is built, but not created, just to call
		// it.
		Prefs p = Robolectric.buildActivity(Prefs.class).get();
		// md5 returns the lowercase 32-digit hex MD5 digest, checked here against two standard
		// test vectors.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", p.md5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", p.md5("abc"));
	}
}

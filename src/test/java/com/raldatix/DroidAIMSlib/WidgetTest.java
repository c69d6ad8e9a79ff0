/*
 * Tests the home-screen widget: the message WidgetProvider shows for each unmet condition, the
 * next-duty view with the age and colour of the last update, and the update started once it is
 * due. It also checks that OLD_WidgetSQL still builds one table row per day from a classic roster
 * that has no duty line. update sends an APPWIDGET_UPDATE broadcast for the one widget id and
 * reads its views back through the widget manager shadow. Duties are written with SQL_Class before
 * each refresh.
 */
package com.raldatix.DroidAIMSlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.raldatix.DroidAIMSpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.AimsServer;

/** Home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	static final long DAY = 1893456000000L; // Tue 01/01/2030 00:00 UTC
	/**
	 * One hour in milliseconds, used for duty times and update ages.
	 */
	static final long H = 3600000L;

	/**
	 * JUnit makes a new instance for each test, so these fields are opened afresh every time.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
	ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
	int id;

	String text(int res) {
		return ((TextView) wm.getViewFor(id).findViewById(res)).getText().toString();
	}

	/**
	 * A null text skips the check of the main widget text.
	 */
	void update(String info, String text) {
		Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
		new WidgetProvider().onReceive(app, i);
		assertEquals(info, text(R.id.tvwidgetinfo));
		if (text != null) assertEquals(text, text(R.id.tvwidget));
	}

	@Test
	public void oldWidgetTableOfAClassicRosterWithoutDutyLine() throws Exception {
		// the block line's label is then the only entry of its column
		String s = ParserTest.roster(new AimsServer(0), "classic", true, 8);
		Matcher m = Pattern.compile("top:(\\d+)px[^\n]*>Duty</DIV>").matcher(s);
		assertTrue(m.find());
		// Deletes every line at the Duty label's top offset, which removes the whole duty line.
		prefs.edit().putString("roster", s.replaceAll("<DIV STYLE=\"top:" + m.group(1) + "px[^\n]*\n", "")).commit();
		new OLD_WidgetSQL(app).doit();
		// The table still holds one row per day, 8 in all.
		assertEquals(8, DatabaseUtils.queryNumEntries(app.openOrCreateDatabase("DroidAIMS_RosterSQL", 0, null), "RosterTable"));
	}

	@Test
	public void enabledConditionsNextDutyAndUpdateWhenDue() {
		// Creating the widget enables it and shows "No Airline set".
		id = wm.createWidget(WidgetProvider.class, R.layout.widget);
		assertTrue(prefs.getBoolean("WIDGETENABLED", false));
		assertEquals("No Airline set", text(R.id.tvwidget));

		// Each step fixes the condition reported before and exposes the next message, so this
		// order is the order of the provider's checks.
		prefs.edit().putBoolean("processroster", false).commit();
		update("Widget function N/A", "'Process New Rosters' needs to be enabled.");
		prefs.edit().putBoolean("processroster", true).putString("airline", "aaa").commit();
		update("autoupdate n/a.", "For use with aaa please get PRO version via google play");
		prefs.edit().putBoolean("bProVersion", true).putInt("updateinterval", 0).commit();
		update("autoupdate option disabled", "No Data stored yet.\r\nPlease run a manual update to initialise the database.");
		prefs.edit().putInt("updateinterval", 3).commit();
		update("autoupdate error", "The last license check failed. Please run a manual update from main App first to revalidate your license.");
		prefs.edit().putBoolean("LastLicCheckOK", true).commit();
		update("autoupdate error", "Problem with your input data detected. Please run a manual update from main App first.");
		prefs.edit().putBoolean("LastOptionsOK", true).commit();
		update("autoupdate error", "Please run the first update via the Main App");

		long now = System.currentTimeMillis();
		prefs.edit().putLong("timestamp", now - 2 * H).commit();
		String[] types = {"CI", "FL", "DH"}, flights = {"", "AB123", "AB124"};
		int[] ages = {1, 13, 25};
		int[] colours = {R.color.LightGrey, R.color.Orange, R.color.Red};
		// Each pass adds a duty stamped ages[k] hours and one minute ago; the age shows in whole
		// hours, so 13 h plus a minute reads "13 h ago" in Orange, 1 h in LightGrey and 25 h in
		// Red.
		for (int k = 0; k < 3; k++) {
			SQL_Class sql = new SQL_Class(app);
			// The check-in duty has no end time, while the two flights end an hour after they
			// start.
			sql.putDuty(DAY + (6 + k) * H, k > 0 ? DAY + (7 + k) * H : null, types[k], flights[k], "", "AAA", "BBB", "", "",
					now - ages[k] * H - 60000);
			sql.close();
			update("next duty:", null);
			TextView tvStamp = wm.getViewFor(id).findViewById(R.id.tvwidgettimestamp);
			assertEquals("updated: " + ages[k] + " h ago", tvStamp.getText().toString());
			assertEquals(app.getResources().getColor(colours[k]), tvStamp.getCurrentTextColor());
		}
		// All three duties fall on one day under a single header: the check-in as a time with z,
		// and each flight as its number and route.
		assertEquals("Tue 01 Jan:\ncheck-in 06:00z\nAB123 AAA-BBB\nAB124 AAA-BBB\n", text(R.id.tvwidget));

		prefs.edit().putLong("timestamp", now - 3 * H).putInt("iDays", 3).putBoolean("confirmchanges", true).commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// The timestamp is older, so an update is due, but with no network the widget reports it
		// and starts no service.
		update("no internet connection", null);
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(cm).setActiveNetworkInfo(net);
		// With the network back, onUpdate sets the roster start to today and the length to "7",
		// clears confirmchanges and starts UpdateService.
		new WidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), prefs.getString("sCal1", null));
		assertEquals("7", prefs.getString("sDays", null));
		assertFalse(prefs.getBoolean("confirmchanges", true));
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}

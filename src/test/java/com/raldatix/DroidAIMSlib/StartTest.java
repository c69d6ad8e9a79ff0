/*
 * Tests Main's start-up path: the disclaimer, the what's-new screen, the checks behind the update
 * button, the roster display and its dialogs, and what happens when the other edition is
 * installed. The static helpers here are shared with SetupTest. seen marks the disclaimer and the
 * current version as seen, and main builds and fully starts Main. follow takes the last intent an
 * activity started, checks which class the package manager resolves it to, and starts that class
 * with the intent. dialog and press idle the main looper, so dialogs and click handlers posted to
 * it take effect before the assertions.
 */
package com.raldatix.DroidAIMSlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

/** Disclaimer, what's new, update gate, main screen, other edition installed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		prefs = app.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
		Main.mWebView = null;
		Main.mChecker = null;
	}

	/** Disclaimer agreed and what's new of this version seen. */
	static SharedPreferences.Editor seen(SharedPreferences prefs) throws Exception {
		// The versionName must parse as a float, because it is stored as the float "version"; a
		// name such as "1.2.3" makes parseFloat throw.
		String v = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
		// The editor is returned uncommitted, so callers can chain more values before they commit.
		return prefs.edit().putBoolean("agreement", true).putBoolean("firstlaunch", false)
				.putFloat("version", Float.parseFloat(v));
	}

	static Main main() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** The activity the app started last, resolved by the package manager as the device does. */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// Intents routed by action must land on cls; if nothing resolves, resolveActivity returns
		// null and the lookup throws.
		assertEquals(cls.getName(), from.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		return Robolectric.buildActivity(cls, i).setup();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the most recent dialog, which may be one shown earlier; the notice check in the
		// roster test relies on this.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling after the click lets handlers posted by the button run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void disclaimerExitStoresNothingAgreeOpensMain() {
		Main m = main();
		// With no agreement stored, Main finishes at once and hands over to the disclaimer.
		assertTrue(m.isFinishing());
		InfoAgree a = follow(m, InfoAgree.class).get();
		assertEquals(app.getString(R.string.agreement), text(a, R.id.tvinfo1));
		Button exit = a.findViewById(R.id.binfo2);
		assertEquals("exit", exit.getText().toString());
		exit.performClick();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		// Exit stores nothing, so the disclaimer shows again on the next start.
		assertFalse(prefs.contains("agreement"));

		a = Robolectric.buildActivity(InfoAgree.class, new Intent("android.intent.action.AGREEMENT")).setup().get();
		a.findViewById(R.id.binfo1).performClick();
		assertTrue(prefs.getBoolean("agreement", false));
		Main m2 = follow(a, Main.class).get();
		assertFalse(m2.isFinishing());
		// After the user agrees, Main stays open and its title reports that no roster is stored.
		assertEquals("no roster stored", m2.getTitle().toString());
	}

	@Test
	public void whatsNewOnFirstLaunchOnlyAndFromSetup() {
		// Agreement is set but firstlaunch is not, so Main opens the what's-new screen; the
		// airline lets the first launch also store its base URL.
		prefs.edit().putBoolean("agreement", true).putString("airline", "ein").commit();
		Main m = main();
		InfoHistory h = follow(m, InfoHistory.class).get();
		assertEquals("android.intent.action.FIRSTLAUNCH", h.getIntent().getAction());
		assertEquals(app.getString(R.string.updatehistory), text(h, R.id.tvinfo1));
		assertFalse(prefs.getBoolean("firstlaunch", true));
		assertEquals(Main.dversion, prefs.getFloat("version", 0), 0);
		assertEquals("https://ecrew.aerlingus.com", prefs.getString("sBaseURL", null));

		m = main();
		// Once firstlaunch is false and the version is stored, a second start opens nothing.
		assertNull(shadowOf(m).getNextStartedActivity());
		shadowOf(m).clickMenuItem(R.id.preferences);
		Prefs p = follow(m, Prefs.class).get();
		SetupTest.clickPref(p, "updatehistoryPref");
		h = follow(p, InfoHistory.class).get();
		assertEquals("android.intent.action.UPDATEHISTORY", h.getIntent().getAction());
		assertEquals(app.getString(R.string.updatehistory), text(h, R.id.tvinfo1));
	}

	@Test
	public void updateGateMessagesThenLicenceRefusal() throws Exception {
		seen(prefs).commit();
		Main m = main();
		Button update = (Button) m.findViewById(R.id.bUpdate);
		// Each click toasts the first check that still fails, and then the missing value is
		// stored, so the order here follows the order of Main's checks.
		String[][] steps = {
				{"airline", "ein", "check your airline selection!"},
				{"sBaseURL", "https://ecrew.aerlingus.com", "unable to set BaseURL! check your airline selection!"},
				{"sCrewId", "1234", "check your CrewId!"},
				{"sCrewPsw", "pw", "check your Password!"},
				{"sPortalId", "pid", "check your portal user name!"},
				{"sPortalPsw", "ppw", "check your portal password!"}};
		for (String[] s : steps) {
			update.performClick();
			assertEquals(s[2], ShadowToast.getTextOfLatestToast());
			prefs.edit().putString(s[0], s[1]).commit();
		}
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network the gate stops at the connection check, and the network is
		// restored afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		update.performClick();
		assertEquals("please check your internet connection!", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(net);

		// With every input present the options are marked OK, but the licence check ends in
		// refusal: the refusal dialog shows, the progress dialog is closed, LastLicCheckOK is
		// false and no service is started.
		update.performClick();
		assertTrue(prefs.getBoolean("LastOptionsOK", false));
		AlertDialog refusal = dialog();
		assertEquals(app.getString(R.string.getprodialog), shadowOf(refusal).getMessage().toString());
		assertFalse(Main.licenseprogressdialog.isShowing());
		assertFalse(prefs.getBoolean("LastLicCheckOK", true));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void mainScreenRosterTitleNoticeAndCrashDialog() throws Exception {
		long t = 1893456000000L;
		seen(prefs).putString("roster", "<p>R1</p>").putLong("timestamp", t).putString("airline", "qtr").commit();
		Main m = main();
		assertEquals("<p>R1</p>", shadowOf(Main.mWebView).getLastLoadDataWithBaseURL().data);
		// The title uses the stored timestamp in the default time zone with the pattern dd/MM
		// HH:mm.
		assertEquals("loaded: " + new SimpleDateFormat("dd/MM HH:mm").format(t), m.getTitle().toString());
		// With airline "qtr" the notice about another app appears on start.
		AlertDialog notice = dialog();
		assertEquals("new app available", shadowOf(notice).getTitle().toString());
		press(notice, AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("DutyDroidAdvertDisplayed", false));
		main();
		// After the positive answer a new Main shows no further dialog, so the latest dialog is
		// still the notice.
		assertSame(notice, dialog());

		// Both answers clear the crash flag, but only the negative one turns roster processing
		// back on.
		for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			prefs.edit().putBoolean("processrostercrash", true).commit();
			main();
			AlertDialog crash = dialog();
			assertEquals("Problem Detected", shadowOf(crash).getTitle().toString());
			press(crash, button);
			assertFalse(prefs.getBoolean("processrostercrash", true));
			assertEquals(button == AlertDialog.BUTTON_NEGATIVE, prefs.getBoolean("processroster", false));
		}
		// schedule colours changed with no colours stored: white text on black
		prefs.edit().putString("roster", "<p style=\"color: #000000; background: #FFFFFF\">R1</p>").commit();
		// This flag lives in the default shared preferences, not in PREFS_FILE.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("changeschedulecolors", true).commit();
		main();
		// The change is checked on the HTML handed to the web view, not on the stored roster.
		assertEquals("<p style=\"color: #ffffff; background: #000000\">R1</p>", shadowOf(Main.mWebView).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void otherEditionOffersUninstallOrGoesOn() {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.raldatix.DroidAIMS";
		// Registers the other edition's package, so Main opens with the uninstall offer.
		shadowOf(app.getPackageManager()).installPackage(other);
		Main m = main();
		assertEquals(app.getString(R.string.deinstalnonprodialog), text(m, R.id.tvinfo1));
		m.findViewById(R.id.binfo1).performClick();
		// Uninstall sends ACTION_DELETE for that package's URI and finishes Main.
		Intent del = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, del.getAction());
		assertEquals("package:com.raldatix.DroidAIMS", del.getDataString());
		assertTrue(m.isFinishing());

		m = main();
		Button cancel = (Button) m.findViewById(R.id.binfo2);
		assertEquals("cancel", cancel.getText().toString());
		cancel.performClick();
		// Cancel goes on with the normal start, which here is the disclaimer because agreement is
		// unset.
		follow(m, InfoAgree.class);
	}
}

/*
 * Stand-in for the phone: not part of the app and holding no app logic. It boots the app under
 * Robolectric (the host has no screen and no fingers), gives the device what a phone has and
 * Robolectric leaves empty (an ANDROID_ID, a Google account, the stand-in calendar provider, a
 * network), starts the stand-in AIMS e-crew server, starts Main as the launcher does, and then
 * reads one command per line from standard input (see HELP). After each command it lets the main
 * looper, the started services and the background work settle, follows the activities the app
 * starts, prints intents meant for other apps, and prints the screen (Screen).
 * Started by stubs/start; main() runs Session, the Robolectric runner's one method, by JUnitCore.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class Device {

	static final String HELP = "commands: screen | tap <id|text|preference> | type <id> <text> | check <id> | pick <id> <position>"
			+ " | date <id> <yyyy-mm-dd> | set <preference key> <value> | menu <title> | back | key menu"
			+ " | open <intent action> | install <package> | start | widget | quit";
	static final String APP_CODE = "com.raldatix.";

	/** The activities on the back stack, the top one last. */
	static class Entry {
		ActivityController<? extends Activity> controller;
		boolean bStarted, bResumed, bStopped;
		Deque<PreferenceScreen> prefScreens = new ArrayDeque<PreferenceScreen>(); // open sub-screens of a settings screen
		Activity get() { return controller.get(); }
	}

	/** A command the console cannot do (not an error of the app). */
	static class Refused extends RuntimeException {
		Refused(String sMessage) { super(sMessage); }
	}

	final List<Entry> stack = new ArrayList<Entry>();
	final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	final Map<String, Integer> startIds = new LinkedHashMap<String, Integer>();
	int iStartId = 0, iWidgetId = -1;
	Application app;
	Screen screen;

	public static void main(String[] args) {
		if (args.length > 0) System.setProperty("standin.port", args[0]);
		Result result = new JUnitCore().run(Session.class);
		for (Failure failure : result.getFailures()) System.out.println("device stand-in failed: " + failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The Robolectric sandbox: its one method is the whole console session (not a test). */
	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		@Test
		public void run() throws Exception {
			new Device().session();
		}
	}

	void session() throws Exception {
		if (Boolean.getBoolean("standin.log")) ShadowLog.stream = System.err;
		app = RuntimeEnvironment.getApplication();
		screen = new Screen(this);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("standin.androidid", "5ca1ab1e00c0ffee"));
		String sAccount = System.getProperty("standin.account", "crew.member@example.com");
		shadowOf(AccountManager.get(app)).addAccount(new Account(sAccount, "com.google"));
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
		AimsServer server = new AimsServer(Integer.parseInt(System.getProperty("standin.port", "8089")));
		server.start();
		System.out.println("AIMS e-crew stand-in at " + server.getBaseUrl());
		System.out.println("device: Google account " + sAccount + ", calendar provider com.android.calendar, network connected");
		System.out.println(HELP);
		try {
			run("start");
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				System.out.println("\n> " + line);
				if (line.equals("quit")) break;
				run(line);
			}
		} finally {
			server.stop();
		}
	}

	/** One command: do it, let everything settle, print the screen. Errors of the app are printed. */
	void run(String line) {
		String[] word = line.split("\\s+", 2);
		String sArg = word.length > 1 ? word[1].trim() : "";
		try {
			command(word[0], sArg);
		} catch (Throwable t) {
			screen.error(t);
		}
		try {
			settle();
		} catch (Throwable t) {
			screen.error(t);
		}
		screen.print();
	}

	void command(String sCmd, String sArg) throws Exception {
		String[] arg = sArg.split("\\s+", 2);
		String sRest = arg.length > 1 ? arg[1] : "";
		switch (sCmd) {
		case "screen": break;
		case "tap": tap(sArg); break;
		case "type": ((EditText) enabled(view(arg[0], EditText.class))).setText(sRest); break;
		case "check": enabled(view(arg[0], CompoundButton.class)).performClick(); break;
		case "pick": ((Spinner) enabled(view(arg[0], Spinner.class))).setSelection(number(sRest), false); break; // its listener runs at the next layout
		case "date":
			String[] ymd = (sRest + "--").split("-", -1);
			((DatePicker) enabled(view(arg[0], DatePicker.class))).updateDate(number(ymd[0]), number(ymd[1]) - 1, number(ymd[2]));
			break;
		case "set": set(arg[0], sRest); break;
		case "menu": menu(sArg); break;
		case "back": back(); break;
		case "key":
			if (!sArg.equals("menu")) throw new Refused("only `key menu` is known");
			Activity a = top().get();
			// Unlike a phone, where the window dispatches the menu key and opens the options menu
			// itself, only the activity's onKeyDown and onKeyUp run here. A menu therefore opens
			// only if the app's own handlers show one; the `menu` command is what reaches the
			// options menu.
			a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
			break;
		case "open": launch(new Intent(sArg.contains(".") ? sArg : "android.intent.action." + sArg)); break;
		case "install":
			PackageInfo info = new PackageInfo();
			info.packageName = sArg;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = sArg;
			shadowOf(app.getPackageManager()).installPackage(info);
			System.out.println("installed " + sArg);
			break;
		case "start":
			while (!stack.isEmpty()) close(stack.get(stack.size() - 1), false);
			// Unlike the launcher, which brings an existing task back to the front, `start` first
			// destroys every activity on the stack, top first and without resuming the ones below,
			// so the app always begins again at its launch activity.
			launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			break;
		case "widget": widget(); break;
		default: throw new Refused("unknown command. " + HELP);
		}
	}

	static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new Refused("a number is needed, not '" + s + "'");
		}
	}

	// ---- the back stack ----

	Entry top() {
		if (stack.isEmpty()) throw new Refused("the app is not running (home screen): `start` opens it");
		return stack.get(stack.size() - 1);
	}

	Activity topActivity() {
		return stack.isEmpty() ? null : top().get();
	}

	/** Starts the activity an intent names or resolves to from the manifest; other apps' intents are printed. */
	void launch(Intent intent) throws Exception {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (info != null && info.activityInfo != null) component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			System.out.println("-> intent for another app (not followed): " + Screen.describe(intent));
			return;
		}
		Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
		Entry previous = stack.isEmpty() ? null : top();
		if (previous != null && previous.bResumed) {
			previous.controller.pause();
			previous.bResumed = false;
		}
		Entry entry = new Entry();
		entry.controller = Robolectric.buildActivity(cls, intent);
		stack.add(entry);
		entry.controller.create();
		if (!entry.get().isFinishing()) {
			entry.controller.start().postCreate(null).resume().visible();
			entry.bStarted = entry.bResumed = true;
		}
		if (previous != null && previous.bStarted && !previous.bStopped) {
			previous.controller.stop();
			previous.bStopped = true;
		}
	}

	/** Takes an activity through the rest of its life and off the stack; the one below shows again (bShowBelow). */
	void close(Entry entry, boolean bShowBelow) {
		boolean bWasTop = entry == top() && bShowBelow;
		if (entry.bResumed) entry.controller.pause();
		if (entry.bStarted && !entry.bStopped) entry.controller.stop();
		entry.controller.destroy();
		stack.remove(entry);
		if (bWasTop && !stack.isEmpty()) {
			Entry below = top();
			if (below.bStopped) below.controller.restart().start();
			below.controller.resume();
			below.bResumed = true;
			below.bStopped = false;
		}
	}

	// ---- settling: looper, started activities and services, background work ----

	void settle() throws Exception {
		long lEnd = System.currentTimeMillis() + Long.getLong("standin.wait", 60000);
		int iQuiet = 0;
		while (iQuiet < 5) {
			ShadowLooper.idleMainLooper();
			boolean bChanged = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				bChanged = true;
				if (Intent.ACTION_CHOOSER.equals(intent.getAction())) System.out.println("-> chooser \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE)
						+ "\" for another app (not followed): " + Screen.describe((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)));
				else launch(intent);
			}
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				bChanged = true;
				ServiceController<? extends Service> running = services.remove(name(intent));
				if (running != null) {
					running.destroy();
					System.out.println("(service " + shortName(intent) + " stopped)");
				}
			}
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				bChanged = true;
				startService(intent);
			}
			for (Entry entry : new ArrayList<Entry>(stack)) {
				if (entry.get().isFinishing()) {
					close(entry, true);
					bChanged = true;
				}
			}
			for (Map.Entry<String, ServiceController<? extends Service>> running : new ArrayList<Map.Entry<String, ServiceController<? extends Service>>>(services.entrySet())) {
				org.robolectric.shadows.ShadowService shadow = shadowOf(running.getValue().get());
				int iLast = startIds.get(running.getKey());
				if (shadow.isStoppedBySelf() || shadow.getStopSelfId() == iLast || shadow.getStopSelfResultId() == iLast) {
					running.getValue().destroy();
					services.remove(running.getKey());
					System.out.println("(service " + running.getKey().substring(running.getKey().lastIndexOf('.') + 1) + " stopped itself)");
					bChanged = true;
				}
			}
			boolean bBusy = bChanged || !shadowOf(Looper.getMainLooper()).isIdle() || backgroundBusy();
			iQuiet = bBusy ? 0 : iQuiet + 1;
			if (bBusy && !bChanged && System.currentTimeMillis() > lEnd) {
				System.out.println("(still working in the background: `screen` shows it later)");
				return;
			}
			if (!bChanged) Thread.sleep(30);
		}
	}

	/** Work of the app running on another thread: an async task, a service's thread, a download. */
	static boolean backgroundBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread()) continue;
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith(APP_CODE)) return true;
			}
		}
		return false;
	}

	void startService(Intent intent) throws Exception {
		String sName = name(intent);
		if (sName == null) {
			System.out.println("-> service intent for another app (not followed): " + Screen.describe(intent));
			return;
		}
		ServiceController<? extends Service> running = services.get(sName);
		if (running == null) {
			running = Robolectric.buildService(Class.forName(sName).asSubclass(Service.class), intent).create();
			services.put(sName, running);
		}
		System.out.println("(service " + shortName(intent) + " started)");
		// One counter serves every service, unlike a phone, where each running service counts its
		// own start ids; the settle loop only compares the latest id a service got with the one it
		// passes to stopSelf. The value onStartCommand returns is ignored, so no intent is
		// redelivered and no service is restarted.
		startIds.put(sName, ++iStartId);
		running.get().onStartCommand(intent, 0, iStartId);
	}

	String name(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info != null) component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		return component == null || !component.getPackageName().equals(app.getPackageName()) ? null : component.getClassName();
	}

	String shortName(Intent intent) {
		String sName = name(intent);
		return sName == null ? String.valueOf(intent) : sName.substring(sName.lastIndexOf('.') + 1);
	}

	// ---- commands ----

	/** The showing dialogs of the top activity (and those of no activity), the top-most last. */
	List<Dialog> dialogs() {
		List<Dialog> list = new ArrayList<Dialog>();
		Activity top = topActivity();
		for (Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			Activity owner = Screen.activityOf(dialog.getContext());
			if (dialog.isShowing() && (owner == null || owner == top)) list.add(dialog);
		}
		return list;
	}

	void tap(String sWhat) {
		List<Dialog> dialogs = dialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			if (dialog instanceof AlertDialog) {
				for (int iButton : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
					Button button = ((AlertDialog) dialog).getButton(iButton);
					if (button != null && button.getVisibility() == View.VISIBLE && Screen.same(button.getText(), sWhat)) {
						button.performClick();
						return;
					}
				}
			}
			if (tapIn(dialog.getWindow().getDecorView(), sWhat)) return;
		}
		if (topActivity() instanceof PreferenceActivity) {
			Preference preference = preference(sWhat, false);
			if (preference != null) {
				tapPreference(preference);
				return;
			}
		}
		if (!dialogs.isEmpty()) System.out.println("(a dialog is open: the screen below it takes no taps)");
		else if (tapIn(top().get().getWindow().getDecorView(), sWhat)) return;
		throw new Refused("nothing to tap called '" + sWhat + "'");
	}

	boolean tapIn(View root, String sWhat) {
		for (boolean bExact : new boolean[] {true, false}) {
			View view = Screen.find(root, sWhat, bExact, View.class);
			if (view == null) continue;
			int iPos = view instanceof AdapterView ? Screen.itemPosition((AdapterView<?>) view, sWhat) : -1;
			if (iPos >= 0) { // an item of a list (a dialog's choices)
				AdapterView<?> list = (AdapterView<?>) view;
				list.performItemClick(list.getChildAt(iPos - list.getFirstVisiblePosition()), iPos, list.getItemIdAtPosition(iPos));
				return true;
			}
			View target = view;
			while (!target.isClickable() && !target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
			enabled(target.isClickable() || target.hasOnClickListeners() ? target : view).performClick();
			return true;
		}
		return false;
	}

	/** A view of the open dialog or the screen by id name (or text), of the class asked for. */
	View view(String sId, Class<? extends View> cls) {
		List<Dialog> dialogs = dialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			View view = Screen.find(dialogs.get(i).getWindow().getDecorView(), sId, true, cls);
			if (view != null) return view;
		}
		View view = Screen.find(top().get().getWindow().getDecorView(), sId, true, cls);
		if (view == null) throw new Refused("no " + cls.getSimpleName() + " '" + sId + "' on this screen");
		return view;
	}

	static View enabled(View view) {
		if (!view.isEnabled()) throw new Refused("'" + Screen.idName(view) + "' is disabled");
		return view;
	}

	// ---- the settings screen (PreferenceActivity) ----

	@SuppressWarnings("deprecation")
	PreferenceScreen prefScreen() {
		Entry entry = top();
		return entry.prefScreens.isEmpty() ? ((PreferenceActivity) entry.get()).getPreferenceScreen() : entry.prefScreens.peek();
	}

	/** A shown preference of the open (sub-)screen by key or title; bKeyOnly for `set`. */
	Preference preference(String sWhat, boolean bKeyOnly) {
		List<Preference> all = new ArrayList<Preference>();
		Screen.preferences(prefScreen(), all);
		for (Preference preference : all) if (sWhat.equals(preference.getKey())) return preference;
		if (!bKeyOnly) for (Preference preference : all) if (Screen.same(preference.getTitle(), sWhat)) return preference;
		return null;
	}

	@SuppressWarnings("deprecation")
	void tapPreference(Preference preference) {
		if (!preference.isEnabled()) throw new Refused("'" + preference.getTitle() + "' is disabled");
		if (preference instanceof PreferenceScreen) { // a sub-screen opens (as its dialog) over the setup screen
			Preference.OnPreferenceClickListener listener = preference.getOnPreferenceClickListener();
			// Unlike a phone, which shows the sub-screen in a dialog, nothing is shown here: the
			// screen is only pushed onto prefScreens, which `tap`, `set` and `back` search, and
			// dialogs() never lists it.
			if (listener == null || !listener.onPreferenceClick(preference)) top().prefScreens.push((PreferenceScreen) preference);
			return;
		}
		preference.performClick(((PreferenceActivity) top().get()).getPreferenceScreen());
	}

	void set(String sKey, String sValue) {
		if (!(topActivity() instanceof PreferenceActivity)) throw new Refused("`set` works on the Setup screen");
		Preference preference = preference(sKey, true);
		if (preference == null) throw new Refused("no preference '" + sKey + "' shown on this screen");
		if (!preference.isEnabled()) throw new Refused("'" + sKey + "' is disabled");
		Object value = sValue;
		if (preference instanceof ListPreference) {
			ListPreference list = (ListPreference) preference;
			int iIndex = list.findIndexOfValue(sValue);
			CharSequence[] entries = list.getEntries();
			for (int i = 0; iIndex < 0 && i < entries.length; i++) if (Screen.same(entries[i], sValue)) iIndex = i;
			if (iIndex < 0) throw new Refused("'" + sValue + "' is not a choice of " + sKey);
			value = list.getEntryValues()[iIndex].toString();
		} else if (preference instanceof CheckBoxPreference) {
			value = Boolean.valueOf(sValue.equals("true") || sValue.equals("on") || sValue.equals("yes"));
		}
		Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
		if (listener != null && !listener.onPreferenceChange(preference, value)) {
			System.out.println("(the app refused the value)");
			return;
		}
		if (preference instanceof ListPreference) ((ListPreference) preference).setValue((String) value);
		else if (preference instanceof EditTextPreference) ((EditTextPreference) preference).setText(sValue);
		else if (preference instanceof CheckBoxPreference) ((CheckBoxPreference) preference).setChecked((Boolean) value);
		else throw new Refused("'" + sKey + "' has no value to set: tap it");
	}

	// ---- menu, back, widget ----

	void menu(String sTitle) {
		Activity activity = top().get();
		Menu menu = new RoboMenu(activity);
		// A new RoboMenu and a fresh onCreateOptionsMenu call come with each `menu` command,
		// unlike a phone, which creates the options menu once and afterwards calls only
		// onPrepareOptionsMenu. The booleans both calls return are ignored, so a menu the app
		// declines to show is still searched.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (!item.isVisible()) continue;
			if (Screen.same(item.getTitle(), sTitle)) {
				activity.onOptionsItemSelected(item);
				return;
			}
			titles.append(" [").append(item.getTitle()).append("]");
		}
		throw new Refused((sTitle.isEmpty() || sTitle.equals("?") ? "" : "no menu item '" + sTitle + "'; ") + "the menu has:" + (titles.length() == 0 ? " nothing" : titles));
	}

	void back() throws Exception {
		List<Dialog> dialogs = dialogs();
		Entry entry = top();
		if (!dialogs.isEmpty()) {
			dialogs.get(dialogs.size() - 1).onBackPressed();
		} else if (!entry.prefScreens.isEmpty()) {
			entry.prefScreens.pop();
		} else {
			Activity activity = entry.get();
			// A phone sends the back key through onKeyDown and onKeyUp of every activity; here
			// they run only when an app class declares onKeyDown. Otherwise onBackPressed is
			// called directly, and an activity whose classes declare no onBackPressed is then
			// finished as the platform's default would.
			if (declares(activity.getClass(), "onKeyDown") && activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
				activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				return;
			}
			activity.onBackPressed();
			if (!activity.isFinishing() && !declares(activity.getClass(), "onBackPressed")) activity.finish(); // the system's default for back
		}
	}

	static boolean declares(Class<?> cls, String sMethod) {
		for (; cls != null && cls.getName().startsWith(APP_CODE); cls = cls.getSuperclass()) {
			for (java.lang.reflect.Method method : cls.getDeclaredMethods()) if (method.getName().equals(sMethod)) return true;
		}
		return false;
	}

	/** Puts the app's widget on the home screen (enabled, then updated), or updates it again. */
	void widget() throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		ComponentName provider = null;
		for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), 0))
			provider = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		if (provider == null) throw new Refused("the manifest declares no widget provider");
		if (iWidgetId < 0) {
			iWidgetId = 1;
			shadowOf(manager).bindAppWidgetId(iWidgetId, provider);
			receiver(provider).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
		}
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {iWidgetId});
		receiver(provider).onReceive(app, update);
	}

	static AppWidgetProvider receiver(ComponentName provider) throws Exception {
		return (AppWidgetProvider) Class.forName(provider.getClassName()).getDeclaredConstructor().newInstance();
	}

	View widgetView() {
		return iWidgetId < 0 ? null : shadowOf(AppWidgetManager.getInstance(app)).getViewFor(iWidgetId);
	}
}

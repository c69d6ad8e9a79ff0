/*
 * Part of the device stand-in (Device): not part of the app. Prints what a person would see on the
 * phone: the top activity's class and title, its views (or, on a settings screen, its
 * preferences), a WebView's page as text, the open dialogs, new toasts, the posted notifications
 * and the home-screen widget; and finds views by id name or text for the commands.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

class Screen {

	static final int TEXT_MAX = Integer.getInteger("standin.textmax", 1500), PAGE_MAX = Integer.getInteger("standin.pagemax", 4000);

	final Device device;
	int iToastsSeen = 0;

	Screen(Device device) {
		this.device = device;
	}

	void print() {
		StringBuilder out = new StringBuilder();
		Activity activity = device.topActivity();
		if (activity == null) {
			out.append("[home screen: the app is not running; `start` opens it]\n");
		} else {
			out.append("[").append(activity.getClass().getSimpleName()).append("] \"").append(activity.getTitle()).append("\"\n");
			if (activity instanceof PreferenceActivity) {
				PreferenceScreen screen = device.prefScreen();
				if (!device.top().prefScreens.isEmpty()) out.append("  sub-screen \"").append(screen.getTitle()).append("\" (back closes it)\n");
				preferences(screen, "  ", out);
			} else {
				views(activity.findViewById(android.R.id.content), "  ", out);
			}
			for (Dialog dialog : device.dialogs()) {
				out.append("  dialog:\n");
				views(dialog.getWindow().getDecorView(), "    ", out);
			}
		}
		List<Toast> toasts = shadowOf(device.app).getShownToasts();
		for (; iToastsSeen < toasts.size(); iToastsSeen++) {
			View view = toasts.get(iToastsSeen).getView();
			String sText = ShadowToast.getTextOfLatestToast();
			if (view != null) {
				StringBuilder text = new StringBuilder();
				texts(view, text);
				sText = text.substring(Math.min(3, text.length()));
			} else if (iToastsSeen < toasts.size() - 1) {
				continue; // only the latest toast's text is known
			}
			out.append("  toast: ").append(cut(sText, TEXT_MAX)).append("\n");
		}
		NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			Bundle extras = notification.extras;
			out.append("  notification: ").append(extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
					.append(extras.getCharSequence(Notification.EXTRA_TEXT));
			if (notification.tickerText != null) out.append(" (ticker: ").append(notification.tickerText).append(")");
			out.append("\n");
		}
		View widget = device.widgetView();
		if (widget != null) {
			StringBuilder text = new StringBuilder();
			texts(widget, text);
			out.append("  home-screen widget: ").append(text.substring(Math.min(3, text.length()))).append("\n");
		}
		System.out.print(out);
	}

	void error(Throwable t) {
		if (t instanceof Device.Refused) {
			System.out.println("?? " + t.getMessage());
			return;
		}
		while (t.getClass() == RuntimeException.class && t.getCause() != null) t = t.getCause();
		System.out.println("!! the app failed: " + t);
		StackTraceElement[] frames = t.getStackTrace();
		for (int i = 0; i < frames.length && i < 12; i++) System.out.println("     at " + frames[i]);
	}

	// ---- views ----

	/** One line per visible view: its kind, id name (when it has one), text and state. */
	static void views(View view, String sIndent, StringBuilder out) {
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		String sId = view.getId() == View.NO_ID ? "" : " " + idName(view);
		String sOff = view.isEnabled() ? "" : " (disabled)";
		String sIn = "\n" + sIndent + "    ";
		if (view instanceof WebView) {
			ShadowWebView web = shadowOf((WebView) view);
			String sPage = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : web.getLastLoadData() != null ? web.getLastLoadData().data : null;
			String sUrl = web.getLastLoadedUrl() == null ? "" : " url " + web.getLastLoadedUrl();
			line(out, sIndent, "web", sId, sUrl.isEmpty() && sPage == null ? "(blank: nothing loaded; a post is not seen here, there is no renderer)" : sUrl);
			if (sPage != null) out.append(sIndent).append("  | ").append(cut(pageText(sPage), PAGE_MAX).replace("\n", "\n" + sIndent + "  | ")).append("\n");
		} else if (view instanceof DatePicker) {
			DatePicker picker = (DatePicker) view;
			line(out, sIndent, "date", sId, String.format("%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()) + sOff);
		} else if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			line(out, sIndent, "spinner", sId, spinner.getSelectedItemPosition() + " \"" + spinner.getSelectedItem() + "\" of " + items(spinner.getAdapter(), 8) + sOff);
		} else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			line(out, sIndent, "list", sId, items(((AdapterView<?>) view).getAdapter(), 1000) + sOff);
		} else if (view instanceof EditText) {
			line(out, sIndent, "edit", sId, "\"" + ((EditText) view).getText() + "\"" + sOff);
		} else if (view instanceof CompoundButton) {
			boolean bChecked = ((CompoundButton) view).isChecked();
			line(out, sIndent, view instanceof RadioButton ? (bChecked ? "(*)" : "( )") : (bChecked ? "[x]" : "[ ]"), sId, "\"" + ((TextView) view).getText() + "\"" + sOff);
		} else if (view instanceof Button) {
			line(out, sIndent, "button", sId, "\"" + ((Button) view).getText().toString().replace("\n", " ") + "\"" + sOff);
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) line(out, sIndent, "text", sId, cut(text.toString(), TEXT_MAX).replace("\n", sIn));
		} else if (view instanceof ProgressBar) {
			ProgressBar bar = (ProgressBar) view;
			line(out, sIndent, "progress", sId, bar.isIndeterminate() ? "working" : bar.getProgress() + "/" + bar.getMax());
		} else if (view instanceof ImageView) {
			if (view.isClickable() || view.hasOnClickListeners()) line(out, sIndent, "image button", sId, sOff);
		} else if (view instanceof TableRow || view instanceof ViewGroup && view.hasOnClickListeners()) { // a row: its texts on one line
			StringBuilder row = new StringBuilder();
			texts(view, row);
			if (row.length() > 0) line(out, sIndent, view.hasOnClickListeners() ? "row (tappable)" : "row", sId, row.substring(3));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i), sIndent, out);
		}
	}

	static void line(StringBuilder out, String sIndent, String sKind, String sId, String sText) {
		out.append(sIndent).append(sKind).append(sId).append(sText.isEmpty() ? "" : ": " + sText.trim()).append("\n");
	}

	static void texts(View view, StringBuilder row) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) row.append(" | ").append(((TextView) view).getText().toString().replace("\n", " / "));
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), row);
	}

	/** The items with their positions; more than iMax as the first and the last. */
	static String items(Adapter adapter, int iMax) {
		StringBuilder list = new StringBuilder();
		int iCount = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < iCount; i++) {
			if (iCount > iMax && i > 1 && i < iCount - 1) continue;
			list.append(i == 0 ? "" : iCount > iMax && i == iCount - 1 ? " ... " : ", ").append(i).append(" \"").append(adapter.getItem(i)).append("\"");
		}
		return "[" + list + "]";
	}

	static String idName(View view) {
		if (view.getId() == View.NO_ID) return "-";
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Exception e) {
			return "#" + Integer.toHexString(view.getId());
		}
	}

	/** The first visible view of cls below root whose id name or text is sWhat (bExact) or contains it. */
	static View find(View view, String sWhat, boolean bExact, Class<? extends View> cls) {
		if (view == null || view.getVisibility() != View.VISIBLE) return null;
		if (cls.isInstance(view)) {
			if (view.getId() != View.NO_ID && idName(view).equals(sWhat)) return view;
			if (view instanceof TextView && matches(((TextView) view).getText(), sWhat, bExact)) return view;
			if (view instanceof AdapterView && !(view instanceof Spinner) && itemPosition((AdapterView<?>) view, sWhat) >= 0) return view;
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), sWhat, bExact, cls);
				if (found != null) return found;
			}
		}
		return null;
	}

	static int itemPosition(AdapterView<?> list, String sWhat) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) if (same(String.valueOf(adapter.getItem(i)), sWhat)) return i;
		return -1;
	}

	static boolean matches(CharSequence text, String sWhat, boolean bExact) {
		return text != null && (bExact ? same(text, sWhat) : text.toString().toLowerCase().contains(sWhat.toLowerCase()));
	}

	static boolean same(CharSequence text, String sWhat) {
		return text != null && text.toString().trim().equalsIgnoreCase(sWhat.trim());
	}

	static Activity activityOf(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	// ---- preferences ----

	/** The preferences shown below group, categories opened up. */
	static void preferences(PreferenceGroup group, List<Preference> all) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			all.add(preference);
			if (preference instanceof PreferenceCategory) preferences((PreferenceGroup) preference, all);
		}
	}

	static void preferences(PreferenceGroup group, String sIndent, StringBuilder out) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			String sOff = preference.isEnabled() ? "" : " (disabled)";
			String sSummary = preference.getSummary() == null ? "" : " - " + preference.getSummary().toString().replace("\r\n", " ").replace("\n", " ");
			if (preference instanceof PreferenceCategory) {
				out.append(sIndent).append("-- ").append(preference.getTitle()).append(" --\n");
				preferences((PreferenceGroup) preference, sIndent, out);
				continue;
			}
			out.append(sIndent);
			if (preference instanceof PreferenceScreen) out.append("> ");
			else if (preference instanceof CheckBoxPreference) out.append(((CheckBoxPreference) preference).isChecked() ? "[x] " : "[ ] ");
			out.append(preference.getKey()).append(" \"").append(preference.getTitle()).append("\"");
			if (preference instanceof ListPreference) {
				ListPreference list = (ListPreference) preference;
				out.append(" = ").append(list.getValue()).append(list.getEntry() == null ? "" : " (" + list.getEntry() + ")");
			} else if (preference instanceof EditTextPreference) {
				EditTextPreference edit = (EditTextPreference) preference;
				String sText = edit.getText() == null ? "" : edit.getText();
				boolean bSecret = (edit.getEditText().getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
				out.append(" = \"").append(bSecret ? sText.replaceAll(".", "*") : sText).append("\"");
			}
			out.append(sSummary).append(sOff).append("\n");
		}
	}

	// ---- text ----

	static String pageText(String sHtml) {
		String s = sHtml.replaceAll("(?is)<(style|script|head)[^>]*>.*?</\\1>", " ")
				.replaceAll("(?i)<br\\s*/?>|</(br|p|div|tr|h\\d|li|table)>", "\n")
				.replaceAll("(?i)</t[dh]>", "  ")
				.replaceAll("(?s)<[^>]*>", "")
				.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
		java.util.regex.Matcher entity = java.util.regex.Pattern.compile("&#(\\d+);").matcher(s);
		StringBuffer decoded = new StringBuffer();
		while (entity.find()) entity.appendReplacement(decoded, new String(Character.toChars(Integer.parseInt(entity.group(1)))));
		entity.appendTail(decoded);
		return decoded.toString().replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll(" *\n[ \n]*", "\n").trim();
	}

	static String cut(String s, int iMax) {
		return s.length() <= iMax ? s : s.substring(0, iMax) + " ...(" + (s.length() - iMax) + " more characters)";
	}

	/** An intent for another app, as one line. */
	static String describe(Intent intent) {
		StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null) out.append(" ").append(intent.getData());
		if (intent.getType() != null) out.append(" type ").append(intent.getType());
		if (intent.getComponent() != null) out.append(" to ").append(intent.getComponent().flattenToShortString());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String sKey : extras.keySet()) {
				Object value = extras.get(sKey);
				String sValue = value instanceof String[] ? java.util.Arrays.toString((String[]) value) : String.valueOf(value);
				out.append("\n     ").append(sKey.replace("android.intent.extra.", "")).append(": ").append(cut(sValue, 300).replace("\n", " / "));
			}
		}
		return out.toString();
	}
}

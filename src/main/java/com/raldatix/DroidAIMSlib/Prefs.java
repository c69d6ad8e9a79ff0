/*
 * Shows the app's settings screen from an XML resource and keeps two stores in step: the default
 * shared preferences that back the on-screen entries, and the private file Main.PREFS_FILE that
 * holds values derived from them. onCreate finds each preference, shows the entries that fit the
 * chosen airline through setAirline, and attaches listeners. These listeners write some changes
 * straight into the private file and then rebuild the visible items. setPrcsrstr rebuilds the
 * roster-processing section and then calls setCalendar, which checks calendar access. onDestroy
 * copies the credentials the selected airline uses into the private file, along with a Base64 crew
 * id and an MD5 hex password. It then resolves the base URL with setBaseURL and triggers a widget
 * update.
 */
package com.raldatix.DroidAIMSlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.util.Base64;
import android.widget.Toast;

import com.raldatix.DroidAIMSpro.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.http.util.EncodingUtils;

/**
 * Its fields hold the preference objects found in onCreate; setAirline, setPrcsrstr and
 * setCalendar dereference them, so they may only run after onCreate has filled them.
 */
public class Prefs extends PreferenceActivity {

    CheckBoxPreference pref_newsntf;
    CheckBoxPreference pref_prcsrstr;
    CheckBoxPreference pref_schedulecolors;
    CheckBoxPreference pref_calendarenabled;
    /**
     * Editor of savedData, created in onCreate and shared by the change listeners and setCalendar;
     * each use commits right away.
     */
    SharedPreferences.Editor sp_editor = null;
    /**
     * Default shared preferences, where the preference screen itself saves what the user enters;
     * onDestroy reads the credentials from here.
     */
    SharedPreferences getPrefs;
    /**
     * The private Main.PREFS_FILE store, which holds derived values such as sCustomURL,
     * updateinterval, CALENDARENABLED and the saved credentials.
     */
    SharedPreferences savedData;
    PreferenceCategory droidaimsCategory;
    PreferenceCategory airlineCategory;
    PreferenceCategory rosterprocessingCategory;
    PreferenceCategory miscellaneousCategory;
    PreferenceScreen prefscr_widget;
    PreferenceScreen prefscr_calendar;
    Preference pref_airline;
    Preference pref_server;
    Preference pref_crewid;
    Preference pref_crewpsw;
    Preference pref_crewpsw_long;
    Preference pref_bee_staffnum;
    Preference pref_bee_magictxt;
    Preference pref_portalid;
    Preference pref_portalpsw;
    Preference pref_update_interval;
    Preference pref_widgettimeformat;
    Preference pref_about;
    Preference pref_updatehistory;
    Preference pref_calendarsetup;
    Preference pref_PasswordInfo;
    String sSelAirline = "ber"; // Airline selected
    /**
     * HTML text for the Password Info dialog; only setAirline's "qtr" branch fills it, so for
     * other airlines the dialog shows an empty message.
     */
    String sPasswordInfo = "";

    /**
     * These keys must match the keys in R.xml.prefs, because findPreference looks entries up by
     * them; PREF_PRCSRSTR is also used as a key inside savedData.
     */
    static final String PREF_AIRLINE = "airline";
    static final String PREF_SERVER = "aims_server";
    static final String PREF_CREWID = "crewid";
    static final String PREF_CREWPSW = "crewpsw";
    static final String PREF_CREWPSW_LONG = "crewpsw_long";
    static final String PREF_STAFFNUM = "staffnum";
    static final String PREF_MAGICTXT = "magictxt";
    static final String PREF_PORTALID = "portalid";
    static final String PREF_PORTALPSW = "portalpsw";
    static final String PREF_PASSWORD_INFO = "passwordInfoPref";
    static final String PREF_PRCSRSTR = "processroster";
    static final String PREF_SCHEDULECOLORS = "schedulecolors";
    static final String ROSTERPROCESSING_CATEGORY = "rosterprocessing_category";
    static final String PREFSCR_WIDGET = "widgetprefs";
    static final String PREF_UPDATEINTERVAL = "update_interval";
    static final String PREF_TIMEFORMAT = "widgettimeformat";
    static final String PREFSCR_CALENDAR = "calendarprefs";
    static final String PREF_CALENDARSETUP = "calendarsetupPref";
    static final String PREF_CALENDAR = "calendarenabled";
    static final String PREF_NEWSNTF = "newsnotificationsenabled";
    static final String MISCELLANEOUS_CATEGORY = "miscellaneous_category";
    static final String DROIDAIMS_CATEGORY = "droidaims_category";
    static final String PREF_ABOUT = "aboutPref";
    static final String PREF_UPDATEHISTORY = "updatehistoryPref";
    static final String AIRLINE_CATEGORY = "airline_category";

    // Setup
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Main.log("Prefs - onCreate..");
        // The private store and its editor are opened before any listener is attached, because
        // every listener writes through sp_editor.
        savedData = getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
        sp_editor = savedData.edit();
        getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Read from the default store, so this is the airline saved during an earlier session; a
        // code not found in R.array.airline makes setAirline show "no airline selected".
        String airline = getPrefs.getString(PREF_AIRLINE, "");
        setTitle(Main.APP_NAME + " - Setup");
        // Create crew information preferences
        // Die XML-Datei wird zur Anzeige der Einstellungen herangezogen
        addPreferencesFromResource(R.xml.prefs);
        // Preferenceobjekte initialisieren
        airlineCategory = (PreferenceCategory) findPreference(AIRLINE_CATEGORY);
        // Each lookup must come after addPreferencesFromResource, since findPreference only finds
        // entries that are already loaded into the hierarchy.
        pref_airline = findPreference(PREF_AIRLINE); // Airline Auswahl
        pref_server = findPreference(PREF_SERVER);
        pref_crewid = findPreference(PREF_CREWID); // AIMS - Crew-ID
        pref_crewpsw = findPreference(PREF_CREWPSW); // AIMS Passwort
        pref_crewpsw_long = findPreference(PREF_CREWPSW_LONG); // AIMS Passwort
        pref_bee_staffnum = findPreference(PREF_STAFFNUM);
        pref_bee_magictxt = findPreference(PREF_MAGICTXT);
        pref_portalid = findPreference(PREF_PORTALID); // Portal - Benutzername
        pref_portalpsw = findPreference(PREF_PORTALPSW); // Portal - Passwort
        pref_PasswordInfo = findPreference(PREF_PASSWORD_INFO);
        // Placed after all credential preferences are found, because setAirline adds them to the
        // airline category and changes their summaries.
        setAirline(airline); // Settings der Airline Auswahl
        pref_airline.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference arg0, Object arg1) {
                // The new value is not stored yet when this listener runs, so it is passed on
                // directly; reading getPrefs here would still return the old airline. Returning
                // true lets the screen save it.
                String newairline = arg1.toString();
                setAirline(newairline);
                return true;
            }
        });
        pref_server.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference arg0, Object arg1) {
                String sCustomURL = arg1.toString();
                String sBaseURL = "";
                if (sCustomURL.startsWith("https://") || sCustomURL.startsWith("http://")) {
                    // ab einschließlich "/wtouch" abschneiden:
                    if (sCustomURL.contains("/wtouch")) {
                        // indexOf gives the first occurrence, so everything from the first
                        // "/wtouch" onward is dropped.
                        sBaseURL = sCustomURL.substring(0, sCustomURL.indexOf("/wtouch"));
                        Toast.makeText(Prefs.this, "Modified URL to: " + sBaseURL, Toast.LENGTH_LONG).show();
                    } else {
                        sBaseURL = sCustomURL;
                        Toast.makeText(Prefs.this, "Saved server address" + sBaseURL, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Prefs.this, "Error: Server address has to start either with \"http://\" or \"https://\"", Toast.LENGTH_LONG).show();
                    sBaseURL = ""; // Damit später erzwungen wird, dass Server-Adresse zuerst angepasst werden muss
                }

                // Saved to the private store, not the default one; setBaseURL takes it as the base
                // URL only when the airline is "aaa".
                sp_editor.putString("sCustomURL", sBaseURL);
                sp_editor.commit();
                return true;
            }
        });

        pref_PasswordInfo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Prefs.this);
                // Html.fromHtml renders the markup in sPasswordInfo, such as line breaks and font
                // colours, inside the dialog text.
                builder.setMessage(Html.fromHtml(sPasswordInfo))
                        .setTitle("Password Info")
                        .setPositiveButton("roger", new DialogInterface.OnClickListener() {
                            // The empty handler is enough, because an AlertDialog button closes
                            // the dialog by default.
                            public void onClick(DialogInterface dialog, int id) {                                                                    }
                        });
                AlertDialog ald = builder.create();
                ald.show();
                // Returning false leaves the click unhandled, so the preference's own default
                // click handling still runs after the dialog opens.
                return false;
            }
        });

        // Rosterprozessierung aktiviert:
        boolean processroster = savedData.getBoolean(PREF_PRCSRSTR, true);
        boolean widgetenabled = savedData.getBoolean("WIDGETENABLED", false);
        rosterprocessingCategory = (PreferenceCategory) findPreference(ROSTERPROCESSING_CATEGORY);
        pref_prcsrstr = (CheckBoxPreference) findPreference(PREF_PRCSRSTR);
        prefscr_widget = (PreferenceScreen) findPreference(PREFSCR_WIDGET);
        pref_update_interval = findPreference(PREF_UPDATEINTERVAL);
        pref_widgettimeformat = findPreference(PREF_TIMEFORMAT);
        prefscr_calendar = (PreferenceScreen) findPreference(PREFSCR_CALENDAR);
        pref_calendarenabled = (CheckBoxPreference) findPreference(PREF_CALENDAR);
        pref_calendarsetup = findPreference(PREF_CALENDARSETUP);
        // The checkbox state comes from the private store, which is where the listener below
        // writes it, so the screen shows the value that setPrcsrstr uses. The default is true.
        pref_prcsrstr.setChecked(processroster);
        // widgetenabled wird anderenorts gehandhabt!!!!!
        pref_prcsrstr.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference arg0, Object arg1) { // Hauptconfigpunkt - Prozessierung
                // The new state is committed before setPrcsrstr runs, because setPrcsrstr reads
                // processroster from savedData; in the other order the section would be built from
                // the old value.
                sp_editor.putBoolean(PREF_PRCSRSTR, ((Boolean) arg1).booleanValue());
                sp_editor.commit();
                setPrcsrstr();
                return true;
            }
        });

        pref_update_interval.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference arg0, Object arg1) {
                // List preferences pass their values as strings; a value that is not numeric makes
                // parseInt throw. The value is stored as "updateinterval", where setPrcsrstr reads
                // 0 as "auto-updates disabled".
                int udinterval = Integer.parseInt(arg1.toString());
                sp_editor.putInt("updateinterval", udinterval);
                sp_editor.commit();
                setPrcsrstr();
                return true;
            }
        });

        pref_widgettimeformat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference arg0, Object arg1) {
                // Stored as an int in the private store; setPrcsrstr reads 3 as local time and any
                // other value as UTC.
                int iWidgetTimeFormat = Integer.parseInt(arg1.toString());
                sp_editor.putInt("iWidgetTimeFormat", iWidgetTimeFormat);
                sp_editor.commit();
                setPrcsrstr();
                return true;
            }
        });

        // SetupCalendar Calendar startet:
        pref_calendarsetup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // An Intent with a custom action string; startActivity throws
                // ActivityNotFoundException if no activity declares that action.
                Intent calendarsetup = new Intent("android.intent.action.CALENDARSETUP");
                startActivity(calendarsetup);
                return true;
            }
        });

        // Calendar entry generation (de-)activated:
        pref_calendarenabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference arg0, Object bChecked) {
                // Uses the upper-case key "CALENDARENABLED", which setCalendar reads. It is a
                // different key from the lower-case "calendarenabled" that onDestroy writes.
                sp_editor.putBoolean("CALENDARENABLED", ((Boolean) bChecked).booleanValue());
                sp_editor.commit();
                setPrcsrstr();
                return true;
            }
        });

        miscellaneousCategory = (PreferenceCategory) findPreference(MISCELLANEOUS_CATEGORY);
        // Looked up by a literal key equal to PREF_NEWSNTF; onDestroy reads the same setting back
        // from getPrefs.
        pref_newsntf = (CheckBoxPreference) this.getPreferenceManager().findPreference("newsnotificationsenabled");
        droidaimsCategory = (PreferenceCategory) findPreference(DROIDAIMS_CATEGORY);
        Preference aboutPref = findPreference(PREF_ABOUT);
        aboutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent about = new Intent("android.intent.action.ABOUT");
                startActivity(about);
                return true;
            }
        });
        Preference updatehistoryPref = findPreference(PREF_UPDATEHISTORY);
        updatehistoryPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent updatehistory = new Intent("android.intent.action.UPDATEHISTORY");
                startActivity(updatehistory);
                return true;
            }
        });
    } // End of "Setup"

    // Save the settings when the Activity is closed
    @Override
    protected void onDestroy() {
        // When the screen closes, settings are collected from the default store, written to the
        // private store and spread to other parts of the app.
        super.onDestroy();
        Main.log("Prefs - onDestroy..");
        // restore preferences;
        String sAirline = getPrefs.getString(PREF_AIRLINE, "");
        // The defaults match those that onCreate and setPrcsrstr use for the same settings, so a
        // value never saved is read the same way everywhere.
        boolean processrosters = getPrefs.getBoolean(PREF_PRCSRSTR, true); // Rosterprozessierung beabsichtigt
        boolean newsnotificationsenabled = getPrefs.getBoolean(PREF_NEWSNTF, true);
        // List preferences save strings, so the time format is parsed here; the default "2" means
        // UTC in setPrcsrstr.
        int iWidgetTimeFormat = Integer.parseInt(getPrefs.getString(PREF_TIMEFORMAT, "2"));
        String sUpdateInterval = getPrefs.getString(PREF_UPDATEINTERVAL, "0");
        boolean calendarenabled = getPrefs.getBoolean(PREF_CALENDAR, false);
        // Werte
        String sCrewId = "";
        String sCrewPsw = "";
        String smagictxt = "";
        String sPortalId = "";
        String sPortalPsw = "";

        // Only the credentials that the selected airline uses are read. The others stay "" and are
        // written as empty below, which overwrites values left from an earlier airline. Each group
        // here must match the entries that setAirline shows for the same code.
        if (sAirline.equals("qtr_new")) {
            sCrewId = getPrefs.getString(PREF_CREWID, "");
            sPortalPsw = getPrefs.getString(PREF_PORTALPSW, "");
        } else if (sAirline.equals("bcs") || sAirline.equals("dhk") || sAirline.equals("dhx")) {
            // Portal-ID + Portal Pwd
            sPortalId = getPrefs.getString(PREF_PORTALID, "");
            sPortalPsw = getPrefs.getString(PREF_PORTALPSW, "");
        } else if (sAirline.equals("ein") || sAirline.equals("tsc") || sAirline.equals("aee") ||
                sAirline.equals("gfa") || sAirline.equals("ezy") || sAirline.equals("kzr") ||
                sAirline.equals("qtr_iprism")) {
            // Crew-ID + AIMS Pwd + Portal-ID + Portal Pwd
            sCrewId = getPrefs.getString(PREF_CREWID, "");
            sCrewPsw = getPrefs.getString(PREF_CREWPSW, "");
            sPortalId = getPrefs.getString(PREF_PORTALID, "");
            sPortalPsw = getPrefs.getString(PREF_PORTALPSW, "");
        } else if (sAirline.equals("ber_u")) {
            // The "ber_u" password comes from the long password entry when it is not empty, and
            // otherwise from the older crewpsw entry; e.g. long "" and old "abc" give "abc".
            sCrewId = getPrefs.getString(PREF_CREWID, "");
            String sSOldPassword = getPrefs.getString(PREF_CREWPSW, "");
            String sNewPassword = getPrefs.getString(PREF_CREWPSW_LONG, "");
            if (sNewPassword.isEmpty())
                sCrewPsw = sSOldPassword;
            else
                sCrewPsw = sNewPassword;
        } else {
            // Crew-ID + AIMS Pwd
            sCrewId = getPrefs.getString(PREF_CREWID, "");
            sCrewPsw = getPrefs.getString(PREF_CREWPSW, "");
        }

        // The crew id is encoded as UTF-8 and then Base64 with NO_WRAP, so there are no line
        // breaks; e.g. "AB" becomes "QUI=".
        byte[] bCrewId = EncodingUtils.getBytes(sCrewId, "utf-8");
        String b64CrewId = Base64.encodeToString(bCrewId, Base64.NO_WRAP);
        // Stored as a 32-digit lowercase hex MD5 of the chosen password; an empty password is
        // hashed as well.
        String md5CrewPsw = md5(sCrewPsw);

        // Reopens the private store; the local sp_editor hides the field of the same name, so this
        // block commits through its own editor.
        savedData = getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor sp_editor = savedData.edit();
        sp_editor.putString("sCrewId", sCrewId);
        sp_editor.putString("sCrewPsw", sCrewPsw);
        sp_editor.putString("b64CrewId", b64CrewId);
        sp_editor.putString("md5CrewPsw", md5CrewPsw);
        // These two keys always get the fixed value "1", and smagictxt is always written empty,
        // because no branch above assigns it.
        sp_editor.putString("smagicrow", "1");
        sp_editor.putString("smagiccol", "1");
        sp_editor.putString("smagictxt", smagictxt);
        sp_editor.putString("sPortalId", sPortalId);
        sp_editor.putString("sPortalPsw", sPortalPsw);
        sp_editor.putString("airline", sAirline);
        // The interval is stored as an int; a non-numeric stored string would make parseInt throw.
        sp_editor.putInt("updateinterval", Integer.parseInt(sUpdateInterval));
        sp_editor.putBoolean("newsnotificationsenabled", newsnotificationsenabled);
        sp_editor.putBoolean("calendarenabled", calendarenabled);
        sp_editor.putBoolean("processroster", processrosters);
        sp_editor.putInt("iWidgetTimeFormat", iWidgetTimeFormat);
        // commit writes the values before returning, and this must come before setBaseURL, because
        // setBaseURL reads "airline" back from this file.
        sp_editor.commit();

        // Resolves the base URL for the airline just saved and stores it as "sBaseURL".
        setBaseURL(this);

        // and trigger a widget update
        WidgetUpdate myWidgetUpdate = new WidgetUpdate(this);
        // The status text carries the current time formatted as HH:mm in the device's default time
        // zone.
        myWidgetUpdate.updateWidgets("options saved: " + new SimpleDateFormat("HH:mm").format(new Date().getTime()));
    } // End of "Save the settings when the Activity is closed"

    /**
     * Finds the saved airline code in R.array.airline and takes the entry with the same index from
     * R.array.baseurl, so both arrays must be kept in the same order. Code "aaa" uses the custom
     * URL saved by the server listener instead. If no code matches, an empty sBaseURL is stored.
     */
    static void setBaseURL(Context ctx) {
        SharedPreferences savedData2 = ctx.getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
        String sAirline = savedData2.getString("airline", "sAirline");

        String[] urls = null;
        String sBaseURL = "";

        if (sAirline.equals("aaa")) {
            sBaseURL = savedData2.getString("sCustomURL", "");
        } else {
            urls = ctx.getResources().getStringArray(R.array.baseurl);
            String[] iatas = ctx.getResources().getStringArray(R.array.airline);
            for (int i = 0; i < iatas.length; i++) {
                String IATA = iatas[i];
                if (IATA.equals(sAirline)) {
                    // Indexes the URL array by the position found in the code array; if baseurl is
                    // shorter than airline, this throws ArrayIndexOutOfBoundsException.
                    sBaseURL = urls[i];
                    break;
                }
            }
        }

        SharedPreferences.Editor sp_editor2 = savedData2.edit();
        sp_editor2.putString("sBaseURL", sBaseURL);
        sp_editor2.commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the roster-processing and calendar entries each time the screen comes back to
        // the front, e.g. after the calendar setup activity, so their state and summaries are
        // current.
        setPrcsrstr();
    }

    /**
     * Reads everything from the private store, so callers must commit their changes first, as the
     * listeners do.
     */
    @SuppressWarnings("deprecation")
    private void setPrcsrstr() {
        Main.log("Prefs - setPrcsrstr..");
        // Setzt abhängig von PreferenceCategory Rosterprocessing und PREF_PRCSRSTR Aktivierung
        boolean processroster = savedData.getBoolean(PREF_PRCSRSTR, true);
        boolean widgetenabled = savedData.getBoolean("WIDGETENABLED", false);
        int iupdateinterval = savedData.getInt("updateinterval", 0);
        int iWidgetTimeFormat = savedData.getInt("iWidgetTimeFormat", 2);
        // ----------
        rosterprocessingCategory.removeAll();
        rosterprocessingCategory.addPreference(pref_prcsrstr); // Master CheckBox immer aktiv!
        if (processroster) {
            rosterprocessingCategory.addPreference(prefscr_widget);
            rosterprocessingCategory.addPreference(prefscr_calendar);
            // The widget screen is enabled only when WIDGETENABLED is true in the private store;
            // nothing in this class sets that flag.
            prefscr_widget.setEnabled(widgetenabled);
            if (widgetenabled) {
                prefscr_widget.setSummary("successfully initialised");
                // An interval of 0 shows "auto-updates disabled"; e.g. 6 shows "auto-update every
                // ~6h".
                if (iupdateinterval == 0)
                    pref_update_interval.setSummary("auto-updates disabled");
                else
                    pref_update_interval.setSummary("auto-update every ~" + iupdateinterval + "h");
                // 3 = local time, otherwise UTC
                if (iWidgetTimeFormat == 3)
                    pref_widgettimeformat.setSummary(TimeZone.getDefault().getDisplayName());
                else
                    pref_widgettimeformat.setSummary(TimeZone.getTimeZone("UTC").getDisplayName());

            } else {
                prefscr_widget.setSummary("please install the DroidAIMS Widget on your homescreen first to enable this feature.");
            }
        }
        // Runs even when roster processing is off, so the calendar summaries are current whenever
        // the calendar screen is shown again.
        setCalendar();
        Main.log("Prefs - setPrcsrstr finished.");
    }

    /**
     * First sets the calendar screen to disabled with an error summary, then creates a
     * CalendarClass and uses its iInit. A negative value keeps that disabled state. A value of 0
     * means setup is incomplete, so the checkbox is forced off and stored as false. A positive
     * value enables the checkbox and restores the stored choice. Returns whether iInit is at least
     * 0.
     */
    public boolean setCalendar() {
        Main.log("Prefs - setCalendar..");
        prefscr_calendar.setEnabled(false);
        prefscr_calendar.setSummary("unable to access calendars. this feature has hence beed disbled.");
        boolean calendarenabled = savedData.getBoolean("CALENDARENABLED", false);
        CalendarClass myCal = new CalendarClass(this);
        if (myCal != null) {
            if (myCal.iInit >= 0) {
                prefscr_calendar.setEnabled(true);
                if (myCal.iInit == 0) {
                    pref_calendarsetup.setSummary("setup incomplete");
                    pref_calendarenabled.setEnabled(false);
                    pref_calendarenabled.setChecked(false);
                    prefscr_calendar.setSummary("feature is deactivated");
                    // Stores false so that the saved flag matches the forced-off checkbox;
                    // otherwise a flag saved while setup was complete would stay true.
                    sp_editor.putBoolean("CALENDARENABLED", false);
                    sp_editor.commit();
                } else {
                    pref_calendarsetup.setSummary("setup complete");
                    pref_calendarenabled.setEnabled(true);
                    pref_calendarenabled.setChecked(calendarenabled);
                    if (calendarenabled)
                        prefscr_calendar.setSummary("successfully initialised");
                    else
                        prefscr_calendar.setSummary("feature is deactivated");
                }
            }
        }
        Main.log("Prefs - setCalendar finished: " + myCal.iInit);
        return (myCal.iInit >= 0);
    }

    /**
     * Rebuilds the airline category for the given code: every summary is first reset to its
     * generic text, because some branches replace it, and then each branch adds only the
     * credential entries that airline uses. The entries chosen here must match what onDestroy
     * reads for the same code.
     */
    private void setAirline(String airline) {
        Main.log("Prefs - setAirline..");
        // Clears the entries of the previous airline before the branch below adds the new ones.
        airlineCategory.removeAll();
        pref_crewpsw.setSummary("enter your password");
        pref_portalpsw.setSummary("enter your portal password");
        pref_portalid.setSummary("enter your portal username");
        pref_crewid.setSummary("enter your crew-id");

        String[] saAirlineICAO = getResources().getStringArray(R.array.airline);
        String[] saAirlineNames = getResources().getStringArray(R.array.airline_list);
        TreeMap<String, String> tmAirlines = new TreeMap<String, String>();
        for (int iAirline = 0; iAirline < saAirlineICAO.length; iAirline++) {
            // Builds a map from code to display name using the same index in both arrays; a
            // repeated code keeps the last name, and a shorter name array makes this throw.
            tmAirlines.put(saAirlineICAO[iAirline], saAirlineNames[iAirline]);
        }
        boolean found = tmAirlines.containsKey(airline);
        // A code not found in the map leaves the category empty with the title "no airline
        // selected".
        if (airline != null && found) {
            if (airline.equals("aaa")) {
                airlineCategory.setTitle("custom aims server");
                airlineCategory.addPreference(pref_server);
                airlineCategory.addPreference(pref_crewid);
                airlineCategory.addPreference(pref_crewpsw);
            } else if (airline.equals("bcs") || airline.equals("dhk") || airline.equals("dhx")) {
                airlineCategory.setTitle("dhl -" + airline);
                airlineCategory.addPreference(pref_portalid);
                pref_portalid.setSummary("enter e-mail address");
                airlineCategory.addPreference(pref_portalpsw);
                pref_portalpsw.setSummary("enter e-mail password");
            } else if (airline.equals("ein")) {
                airlineCategory.setTitle("aer lingus");
                airlineCategory.addPreference(pref_crewid);
                airlineCategory.addPreference(pref_crewpsw);
                airlineCategory.addPreference(pref_portalid);
                pref_portalid.setSummary("enter citrix portal username");
                airlineCategory.addPreference(pref_portalpsw);
                pref_portalpsw.setSummary("enter citrix portal password");
            } else if (airline.equals("kzr")) {
                airlineCategory.setTitle("air astana");
                airlineCategory.addPreference(pref_crewid);
                airlineCategory.addPreference(pref_crewpsw);
                airlineCategory.addPreference(pref_portalid);
                pref_portalid.setSummary("enter your portal username\r\n(Domain\\user name)");
                airlineCategory.addPreference(pref_portalpsw);
            } else if (airline.equals("aee")) {
                airlineCategory.setTitle("aegean airlines");
                airlineCategory.addPreference(pref_crewid);
                airlineCategory.addPreference(pref_crewpsw);
                airlineCategory.addPreference(pref_portalid);
                pref_portalid.setSummary("enter your portal username");
                airlineCategory.addPreference(pref_portalpsw);
            } else if (airline.equals("gfa")) {
                airlineCategory.setTitle("gulf air");
                airlineCategory.addPreference(pref_crewid);
                airlineCategory.addPreference(pref_crewpsw);
                airlineCategory.addPreference(pref_portalid);
                pref_portalid.setSummary("enter your gulf air portal username");
                airlineCategory.addPreference(pref_portalpsw);
            } else if (airline.equals("tsc")) {
                airlineCategory.setTitle("air transat");
                airlineCategory.addPreference(pref_crewid);
                airlineCategory.addPreference(pref_crewpsw);
                airlineCategory.addPreference(pref_portalid);
                pref_portalid.setSummary("enter your portal login name");
                airlineCategory.addPreference(pref_portalpsw);
            } else if (airline.equals("ezy")) {
                airlineCategory.setTitle("easyjet");
                airlineCategory.addPreference(pref_crewid);
                airlineCategory.addPreference(pref_crewpsw);
                airlineCategory.addPreference(pref_portalid);
                pref_portalid.setSummary("enter your portal username");
                airlineCategory.addPreference(pref_portalpsw);
            } else if (airline.equals("bee")) {
                airlineCategory.setTitle("flybe");
                airlineCategory.addPreference(pref_crewid);
                pref_crewid.setSummary("enter your staff number");
                airlineCategory.addPreference(pref_crewpsw);
                pref_crewpsw.setSummary("enter AIMS e-crew password");
            } else if (airline.equals("qtr_new")) {
                airlineCategory.setTitle("qatar airways (windows/email password)");
                airlineCategory.addPreference(pref_crewid);
                airlineCategory.addPreference(pref_portalpsw);
                pref_portalpsw.setSummary("enter windows/email password\r\n\r\nNOTE: the 'update' function of DroidAIMS does not support login with your email passwort, since it is unable to handle the javascript of the login webpage. Please use 'qatar airways (e-crew password)' instead!");
            } else if (airline.equals("qtr")) {
                airlineCategory.setTitle("qatar airways (e-crew password)");
                airlineCategory.addPreference(pref_crewid);
                airlineCategory.addPreference(pref_crewpsw);
                airlineCategory.addPreference(pref_PasswordInfo);
                sPasswordInfo = 
                        "Qatar Password Info (25.02.2018)<br><br>" +
                        "Most Qatar users report that the login is working for them using the normal iPrism / Email password.<br>" +
                        "However the login behaviour to the Qatar AIMS e-crew server seems to be somewhat unreliable and might require several attempts.<br>" +
                        "Some users also report that the login is working for them using the numeric 'IVR (tel PIN) password'. So this might also be worth a try.<br><br>" +
                        "For your Information:<br>" +
                        "DroidAIMS does not! use the normal login via:<br>" +
                        "<font color='#0066cc'>https://qrcrewsso.qatarairways.com.qa</font><br><br>" + 
                        "Instead DroidAIMS uses:<br>" +
                        "<font color='#0066cc'> https://qrcrewsso.qatarairways.com.qa/wtouch/wtouch.exe/index?MAC=0&VER=1</font><br>" +
                        "for a direct login to the Qatar AIMS e-crew portal. If you can login via this webpage, the " +
                        "same login credentials will work with DroidAIMS.";
            } else if (airline.equals("qtr_iprism")) {
                airlineCategory.setTitle("qatar airways (iPrism test)");
                airlineCategory.addPreference(pref_crewid);
                airlineCategory.addPreference(pref_crewpsw);
                airlineCategory.addPreference(pref_portalid);
                pref_portalid.setSummary("enter your portal username\r\n(Domain\\user name)");
                airlineCategory.addPreference(pref_portalpsw);
            } else if (airline.equals("vlg")) {
                // The title comes from the display name found in the resource map for this code.
                airlineCategory.setTitle(tmAirlines.get(airline));
                airlineCategory.addPreference(pref_crewid);
                airlineCategory.addPreference(pref_crewpsw);
                pref_crewpsw.setSummary("enter your password");
            } else if (airline.equals("ber_u")) {
                airlineCategory.setTitle(tmAirlines.get(airline));
                airlineCategory.addPreference(pref_crewid);
                // This airline shows the long password entry instead of crewpsw; onDestroy prefers
                // that entry whenever it is not empty.
                airlineCategory.addPreference(pref_crewpsw_long);
                pref_crewid.setSummary("enter 'u' + Crew ID");
            } else {
                airlineCategory.setTitle(tmAirlines.get(airline));
                airlineCategory.addPreference(pref_crewid);
                airlineCategory.addPreference(pref_crewpsw);
            }
        } else {
            airlineCategory.setTitle("no airline selected");
        }

        Main.log("Prefs - setAirline finished.");
    }

    /**
     * Hashes the bytes of str in the platform default charset and returns the digest as lowercase
     * hex, two digits per byte, so 16 bytes give 32 characters. If the MD5 algorithm is missing,
     * it returns "".
     */
    public String md5(String str) {
        String s;

        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // The 0xFF mask turns the signed byte into 0 to 255; e.g. byte -1 gives "ff"
                // instead of "ffffffff", and byte 10 gives "a", which is then padded to "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            s = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            s = "";
            e.printStackTrace();
        }
        return s;
    }
}

/*
 * Runs a Google Play licence check behind a progress dialog and acts on the verdict through the
 * inner callback. The dialog and the checker live in Main's static fields, so a new check first
 * destroys the previous checker. Every callback path dismisses the dialog through done before it
 * acts. Allow stores the success time and flag in Main.savedData and starts the roster update.
 * Deny clears the flag and offers the PRO version, and an application error only reports its code.
 */
package com.raldatix.DroidAIMSlib;

import android.app.ProgressDialog;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

import java.util.Date;

/**
 * Asks Google Play whether this PRO install is licensed before an update. Allowed, it records
 * the check and starts Main.updateroster; refused, it offers the PRO version.
 */
public class LicenseCheck {

	private static final String LOG_TAG = "LicenseCheck";

	// The store's public key of this app is not part of this code.
	private static final String BASE64_PUBLIC_KEY = "";

	private final Main main;

	public LicenseCheck(Main main) {
		this.main = main;
	}

	public void checklicense() {
		log("checking license..");
		Main.licenseprogressdialog = ProgressDialog.show(main, "License Check", "checking license..", true);
		// A checker left over from an earlier call is destroyed before the new one replaces it in
		// the shared field.
		if (Main.mChecker != null) {
			Main.mChecker.onDestroy();
		}
		Main.mChecker = new LicenseChecker(main, new StrictPolicy(), BASE64_PUBLIC_KEY);
		Main.mChecker.checkAccess(new LicenseCallback());
	}

	private void done() {
		// The field is null when no check has shown a dialog yet, and isShowing keeps an already
		// closed dialog from being dismissed again.
		if (Main.licenseprogressdialog != null && Main.licenseprogressdialog.isShowing()) {
			Main.licenseprogressdialog.dismiss();
		}
	}

	private class LicenseCallback implements LicenseCheckerCallback {

		public void allow(int reason) {
			log("allow: " + reason);
			done();
			Editor sp_editor = Main.savedData.edit();
			sp_editor.putLong("LastSuccessfulLicCheck", new Date().getTime());
			sp_editor.putBoolean("LastLicCheckOK", true).commit();
			Main.updateroster(main);
		}

		public void dontAllow(int reason) {
			log("dontAllow: " + reason);
			done();
			Main.savedData.edit().putBoolean("LastLicCheckOK", false).commit();
			Dialogs.GetPROdialog(main);
		}

		public void applicationError(int errorCode) {
			log("applicationError: " + errorCode);
			done();
			Dialogs.OkDialog(main, "License Check", "The license check failed (application error " + errorCode + ").");
		}
	}

	static void log(String text) {
		Log.d(LOG_TAG, text);
	}
}

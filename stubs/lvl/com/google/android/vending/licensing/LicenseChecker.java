/*
 * Stand-in for the Google Play licensing client (LVL), which no package registry serves.
 * It is not part of the app and holds no licence logic: there is no store here to ask, so every
 * check is refused (dontAllow with Policy.NOT_LICENSED), answered on the main thread as the app's
 * callback expects. Only the members the app calls are here.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean bDestroyed = false;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!bDestroyed) {
					callback.dontAllow(Policy.NOT_LICENSED);
				}
			}
		});
	}

	public synchronized void onDestroy() {
		bDestroyed = true;
	}
}

/*
 * Stand-in for the Google Play licensing client (LVL): the callback the app implements.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	public void allow(int reason);

	public void dontAllow(int reason);

	public void applicationError(int errorCode);
}

/*
 * Stand-in for the AdMob ad service's AdManager, which can't be had here. The ad service is not
 * rebuilt: this plain stand-in only takes the one call the app makes, so the app's code runs.
 */
package com.admob.android.ads;

public class AdManager {

	/** The devices named here would be served test ads; this stand-in serves no ads. */
	public static void setTestDevices(String[] devices) {
	}
}

package com.dorvetia.main;

import android.app.Activity;

import unnamed.Logger;

/** The install-referrer setting keys and the screen tracker that DorvetiaApp.getTracker() returns. */
public class EventTracker {
	public static final String FIRST_LAUNCH = "FIRST_LAUNCH";
	public static final String REFERRER = "INSTALL_REFERRER";
	public static final String ACCOUNT = "ACCOUNT";

	public void trackScreen(Activity activity, String screenName) {
		Logger.debug("Screen: %s (%s)", screenName, activity.getClass().getSimpleName());
	}
}

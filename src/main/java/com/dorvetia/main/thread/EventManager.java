package com.dorvetia.main.thread;

import com.dorvetia.main.DorvetiaApp;

import org.json.JSONObject;

/** Runs the app action of an event broadcast: LINK hands its "link" to the app's link handling. */
public class EventManager {
	public static final String LINK = "LINK";
	private static final EventManager instance = new EventManager();

	public static EventManager getInstance() {
		return instance;
	}

	public void handleEvent(String type, JSONObject data) {
		if (LINK.equals(type)) {
			DorvetiaApp.sendEvent(data.optString("link"));
		}
	}
}

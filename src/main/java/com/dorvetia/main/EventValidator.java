package com.dorvetia.main;

import com.dorvetia.main.thread.EventManager;

/** Tells whether an event broadcast's type is one that EventManager handles. */
public class EventValidator {
	public static boolean isValid(String type) {
		return EventManager.LINK.equals(type);
	}
}

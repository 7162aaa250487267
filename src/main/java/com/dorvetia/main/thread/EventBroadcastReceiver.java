/*
 * Forwards broadcast events: it reads the EVENT_TYPE and EVENT_DATA strings from the intent's
 * extras, checks the type with EventValidator, parses the data as a JSON object and hands both to
 * the EventManager singleton.
 */
package com.dorvetia.main.thread;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorvetia.main.EventValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if(bundle==null) return;

        String eventType = null;
        String eventData = null;

        if(bundle.containsKey("EVENT_TYPE")) {
            eventType = bundle.getString("EVENT_TYPE");
        }

        if(bundle.containsKey("EVENT_DATA")) {
            eventData = bundle.getString("EVENT_DATA");
        }

        // Missing data drops the event; a missing type reaches the validator as null.
        if (!EventValidator.isValid(eventType) || eventData == null) return;

        try {
            JSONObject data = new JSONObject(eventData);
            EventManager.getInstance().handleEvent(eventType, data);
        } catch (JSONException e) {
            return;
        }

    }
}

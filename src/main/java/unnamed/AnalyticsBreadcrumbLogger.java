/*
 * Turns analytics events into breadcrumbs. Once a sink is registered, each event is serialized to
 * JSON with its name and parameters and passed on with a $A$: prefix; events that arrive before
 * registration are dropped.
 */
package unnamed;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsBreadcrumbLogger implements AnalyticsEventListener, BreadcrumbProvider {
    private BreadcrumbSink breadcrumbSink;

    private static String buildEventJson(String eventName, Bundle eventData) throws JSONException {
        JSONObject data = new JSONObject();
        JSONObject eventJson = new JSONObject();

        // Each bundle entry is copied into the parameters object, so an event named open with id 5
        // holds name open and parameters {"id":5}.
        for (String key : eventData.keySet()) {
            Object value = eventData.get(key);
            data.put(key, value);
        }

        eventJson.put("name", eventName);
        eventJson.put("parameters", data);
        return eventJson.toString();
    }

    @Override
    public void setBreadcrumbSink(BreadcrumbSink breadcrumbSink) {
        this.breadcrumbSink = breadcrumbSink;
        CrashLog.getLogger().debug("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override
    public void onEvent(String eventName, Bundle eventData) {
        if (this.breadcrumbSink != null) {
            try {
                final String eventJson = buildEventJson(eventName, eventData);
                this.breadcrumbSink.leaveBreadcrumb("$A$:" + eventJson);
            } catch (JSONException e) {
                CrashLog.getLogger().warn("Unable to serialize Firebase Analytics event to breadcrumb.");
            }
        }
    }
}

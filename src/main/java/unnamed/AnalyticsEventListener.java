/*
 * Callback receiving each analytics event's name and its parameter bundle.
 */
package unnamed;

import android.os.Bundle;

public interface AnalyticsEventListener {
    void onEvent(String eventName, Bundle eventData);
}

/*
 * Forwards an event whose name is in the subscription's eventNames to its listener as message 2,
 * with the name mapped by EventNameMapper under "events"; all other events are dropped.
 */
package unnamed;

import android.os.Bundle;

final class EventLogListener implements MeasurementEvents.Listener {
  private final EventSubscription subscription;

  public EventLogListener(EventSubscription subscription) {
    this.subscription = subscription;
  }

  @Override
  public final void onEvent(String origin, String name, Bundle params, long timestamp) {
    if (subscription.eventNames.contains(name)) {
      Bundle data = new Bundle();
      data.putString("events", EventNameMapper.toExternalName(name));
      EventSubscription.getListener(subscription).onMessage(2, data);
    }
  }
}

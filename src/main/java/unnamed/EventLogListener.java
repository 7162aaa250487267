package unnamed;

import android.os.Bundle;

final class EventLogListener implements MeasurementEvents.Listener {
  private final EventSubscription analytics;

  public EventLogListener(EventSubscription analytics) {
    this.analytics = analytics;
  }

  @Override
  public final void onEvent(String origin, String name, Bundle params, long timestamp) {
    if (analytics.eventNames.contains(name)) {
      Bundle data = new Bundle();
      data.putString("events", EventNameMapper.toExternalName(name));
      EventSubscription.getListener(analytics).onMessage(2, data);
    }
  }
}

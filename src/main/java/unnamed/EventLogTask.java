/*
 * Queued logging task for an AdSession; when executed, it sends the stored origin, name, params
 * and two flags to the session's AdService through logEvent.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

final class EventLogTask extends AdSession.AdExposureTask {
  private final Long timestamp;
  private final String origin;
  private final String name;
  private final Bundle params;
  private final boolean authenticated;
  private final boolean internal;
  private final AdSession adSession;

  EventLogTask(AdSession session, Long timestamp, String origin, String name, Bundle params, boolean authenticated, boolean internal) {
    // The qualified super call binds this task to session as its enclosing AdSession instance,
    // which an inner-class superclass requires.
    session.super();
    this.timestamp = timestamp;
    this.origin = origin;
    this.name = name;
    this.params = params;
    this.authenticated = authenticated;
    this.internal = internal;
    this.adSession = session;
  }

  @Override
  final void execute() throws RemoteException {
    // A null timestamp falls back to defaultTimestamp, which this class does not declare.
    long time = this.timestamp == null ? defaultTimestamp : this.timestamp;
    ((AdService) Preconditions.l(AdSession.getService(this.adSession))).logEvent(this.origin, this.name, this.params, this.authenticated, this.internal, time);
  }
}

/*
 * Ends exposure for one ad unit by fetching the session's service and passing it the stored ad
 * unit id along with the inherited exposureId.
 */
package unnamed;

import android.os.RemoteException;

final class AdUnitExposureTask extends AdSession.AdExposureTask {
    private final String adUnitId;
    private final AdSession adSession;
    AdUnitExposureTask(AdSession session, String adUnitId) {
        session.super();
        this.adUnitId = adUnitId;
        this.adSession = session;
    }

    @Override
    final void endExposure() throws RemoteException {
        ((AdService) Preconditions.checkNotNull(AdSession.getService(this.adSession))).endAdUnitExposure(this.adUnitId, this.exposureId);
    }
}

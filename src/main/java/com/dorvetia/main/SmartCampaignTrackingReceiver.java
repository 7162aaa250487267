/*
 * Stores an install referrer delivered by broadcast: when the intent's "referrer" extra is
 * non-empty, it marks first launch, saves the referrer and the account derived from it as
 * preferences, and sets that account on the app.
 */
package com.dorvetia.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.Logger;

public class SmartCampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("onReceive SmartCampaignTrackingReceiver");
        // Exceptions thrown by any step are caught and ignored, so writes made before the failure
        // stay in place.
        try {
            String referrerString = null;
            if(intent.getExtras() != null)
                referrerString = intent.getExtras().getString("referrer");

            if(referrerString!=null && !referrerString.isEmpty()) {
                DorvetiaApp.putBooleanPreference(EventTracker.FIRST_LAUNCH, true);

                DorvetiaApp.putPreference(EventTracker.REFERRER, referrerString);

                String account = DorvetiaApp.getAccountFromReferrer(referrerString);

                DorvetiaApp.putPreference(EventTracker.ACCOUNT, account);

                DorvetiaApp.setAccount(account);
            }
        } catch (Exception e) {
        }
    }
}

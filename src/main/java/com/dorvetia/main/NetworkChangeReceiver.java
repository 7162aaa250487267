/*
 * Restores the main web view when a connectivity broadcast arrives and the device is back online.
 * It acts only while MainActivity shows its no-internet state and MainFragment.webView exists. The
 * view then goes back off a blank page, reloads the current URL, or loads the base URL.
 * reloadCurrentPage runs the same recovery without the online check and treats a blank page like
 * an empty URL.
 */
package com.dorvetia.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import unnamed.StringUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public boolean networkConnected = true;

    public void handleConnectivityChange() {
        DorvetiaApp.isOnline();
        if (!DorvetiaApp.isOnline()) {
            return;
        }
        DorvetiaApp.refreshNetworkState();

        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity) || !((MainActivity) activity).isNoInternetShown()) {
            return;
        }

        if (MainFragment.webView == null) {
            return;
        }

        // Leave the blank page by going back in history
        if (MainFragment.webView.canGoBack() && MainFragment.webView.getCurrentUrl().equals(AppLinks.blankUrl())) {
            MainFragment.webView.goBack();
            return;
        }

        String url = MainFragment.getCurrentUrl();
        MainFragment.showProgressBar();
        // An empty current URL falls back to the base URL, loaded with the second argument set to
        // true.
        if (!StringUtils.isNotEmpty(url)) {
            MainFragment.loadUrl(AppLinks.getBaseUrl(), true);
            return;
        }

        MainFragment.loadUrl(url, false);
    }

    public void updateConnectionState() {
        networkConnected = DorvetiaApp.isOnline();
    }

    public void reloadCurrentPage() {
        DorvetiaApp.refreshNetworkState();

        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity) || !((MainActivity) activity).isNoInternetShown() || MainFragment.webView == null) {
            return;
        }

        String url = MainFragment.getCurrentUrl();
        if (StringUtils.isNotEmpty(url) && !url.equals(AppLinks.blankUrl())) {
            MainFragment.loadUrl(url, false);
            return;
        }

        MainFragment.loadUrl(AppLinks.getBaseUrl(), true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcast actions are ignored.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }

        handleConnectivityChange();
    }
}

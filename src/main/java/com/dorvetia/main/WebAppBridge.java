/*
 * Exposes native app features to JavaScript running in a WebView, with each @JavascriptInterface
 * method callable from page script on a thread other than the UI thread. Most methods look up the
 * current activity and do nothing unless it is a MainActivity; view changes are then posted
 * through runOnUiThread, often to a private static helper near the end of the class. Results reach
 * the page either as plain return values or through evaluateJs, which turns a callback name or
 * script template into a script for MainFragment.runScript. A static dialogShowing flag is shared
 * by showDialog and showRateUsDialog_v2, so a second dialog request is refused while one is up,
 * and the dismiss listeners or a failed build clear it again.
 */
package com.dorvetia.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.text.Html;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.SneakyThrows;
import unnamed.InAppUpdateManager;
import unnamed.Logger;
import unnamed.PushNotifier;
import unnamed.ResponseParser;
import unnamed.DorvetiaApi;
import unnamed.StringUtils;

/**
 * Public methods here are reached from page script rather than from Java code, so unused warnings
 * are suppressed for the whole class.
 */
@SuppressWarnings("unused")
public class WebAppBridge {
    /**
     * Shared by every bridge instance because it is static. It is set before a dialog is built and
     * reset by onDismissDialog, onRateUsDismissed, or the catch blocks when building fails. While
     * it is true, showDialog returns at once and showRateUsDialog_v2 returns false.
     */
    private static boolean dialogShowing = false;
    /**
     * Used for toasts, clipboard access, string resources and as the dialog builder's context.
     */
    private final Context context;

    public WebAppBridge(Context context) {
        this.context = context;
    }

    /**
     * Forwards an action name to the app's event sender; linkHandler is its only caller.
     */
    private static void trackEvent(String action) {
        DorvetiaApp.sendEvent(action);
    }

    @JavascriptInterface
    public void clearWebViewHistory() {
        // The browser is a static field on MainFragment, so it may be null when no fragment has
        // set it.
        WebView webView = MainFragment.webView;
        if (webView == null) {
            Logger.d("History can't be cleared as the browser is null");
            return;
        }
        // WebView methods must run on the view's UI thread, and bridge calls arrive on another
        // thread, so clearing is queued with post instead of being called directly.
        webView.post(webView::clearHistory);
    }

    @JavascriptInterface
    public void closeLeftDrawer() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        // An instanceof test on null is false, so this guard also covers the case where no
        // activity is current; the call then does nothing.
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        mainActivity.runOnUiThread(mainActivity::collapseDrawer);
    }

    @JavascriptInterface
    public void copyToClipboard(String text, String toastText) {
        // The copy always happens; a confirmation toast follows only for a non-null, non-empty
        // toastText, parsed as HTML so the page can style it.
        ClipboardHelper.copyToClipboard(context, text);
        if (toastText != null && !toastText.isEmpty()) {
            Toast.makeText(context, Html.fromHtml(toastText), Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void disableNotifications() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        // Called on the bridge thread without runOnUiThread; the confirmation toast is shown after
        // it returns, without reading any result.
        mainActivity.disableNotifications();
        showToast(context.getString(R.string.notification_disabled));
    }

    @JavascriptInterface
    public void enableNotifications() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        // The toast text is fixed and follows the call unconditionally.
        mainActivity.enableNotificationsIfAllowed();
        showToast(context.getString(R.string.notification_enabled));
    }

    @JavascriptInterface
    public String getAppVersion() {
        return DorvetiaApp.getVersionName();
    }

    @JavascriptInterface
    public boolean getBoolSetting(String name, boolean defaultValue) {
        return DorvetiaApp.getBoolean(name, defaultValue);
    }

    @JavascriptInterface
    public String getInstallId() {
        return ResponseParser.getInstallId();
    }

    /**
     * Answers referrer lookups for the page by key. Keys "ii", "cnt" and "em" always give an empty
     * string, "ac" gives the text "[]", "location" gives a small JSON object, and any other key
     * falls through to getReferrerExtra. The outer catch turns every failure into "", including a
     * null key, since switching on a null String throws NullPointerException.
     */
    @JavascriptInterface
    public String getInstallReferrerValue(String key) {
        try {
            switch (key) {
                case "app_version":
                    return DorvetiaApp.getVersionName();

                case "ii":
                case "cnt":
                case "em":
                    return "";

                case "device_id":
                    return DorvetiaApp.getAndroidDeviceId();

                case "install_id":
                    return ResponseParser.getInstallId();

                case "install_time":
                    // The install time is returned as its decimal string form.
                    return String.valueOf(DorvetiaApp.getInstallTime());

                case "ac":
                    return new JSONArray().toString();

                case "location":
                    Location location = DorvetiaApp.getLastLocation(false);
                    // No last known location yields "" rather than a JSON object, so the page must
                    // handle both shapes.
                    if (location == null) return "";
                    try {
                        // With latitude 12.5 and longitude -3.25 the result is
                        // {"latitude":12.5,"longitude":-3.25}.
                        return new JSONObject()
                                .put("latitude", location.getLatitude())
                                .put("longitude", location.getLongitude())
                                .toString();
                    } catch (Exception e) {
                        return "";
                    }

                default:
                    return DorvetiaApp.getReferrerExtra(key);
            }
        } catch (Exception ignore) {
            return "";
        }
    }

    @JavascriptInterface
    public int getIntSetting(String name, int defaultValue) {
        return DorvetiaApp.getInt(name, defaultValue);
    }

    @JavascriptInterface
    public long getLongSetting(String name, long defaultValue) {
        return DorvetiaApp.getLong(name, defaultValue);
    }

    /**
     * Returns immediately; the token arrives later on the page through callbackVar. For
     * callbackVar "onToken" and token "abc", the script run is
     * try{window.onToken('abc')}catch(e){console.error(e)}. On failure the same callback receives
     * null.
     */
    @JavascriptInterface
    public void getNotificationToken(String callbackVar) {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> callJsWithString(callbackVar, token))
                .addOnFailureListener(e -> callJsWithNull(callbackVar, e));
    }

    @JavascriptInterface
    public String getSetting(String key) {
        return DorvetiaApp.getSetting(key);
    }

    @JavascriptInterface
    public void hideNativeHeader() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        // Header changes touch views, so they are posted to the UI thread of the activity found at
        // call time.
        mainActivity.runOnUiThread(mainActivity::hideHeader);
    }

    @JavascriptInterface
    public void hideNotificationDot() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        mainActivity.runOnUiThread(mainActivity::clearBadge);
    }

    @JavascriptInterface
    public void hideProgressDialog() {
        DorvetiaApp.hideProgress();
    }

    @JavascriptInterface
    public void hideProgressLine() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        // The progress bar is reached through a static MainFragment method, but it still needs an
        // active MainActivity to post onto its UI thread.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).runOnUiThread(MainFragment::hideProgressBar);
        }
    }

    @JavascriptInterface
    public boolean isFirstTime() {
        return DorvetiaApp.isFirstLaunch();
    }

    @JavascriptInterface
    public boolean isLeftDrawerOpen() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        // Drawer and header queries answer false when no MainActivity is current.
        if (!(activity instanceof MainActivity)) return false;
        return ((MainActivity) activity).isDrawerOpen();
    }

    @JavascriptInterface
    public boolean isNativeHeaderHidden() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return false;
        return ((MainActivity) activity).isHeaderHidden();
    }

    @JavascriptInterface
    public boolean isNotificationEnabled() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        // Unlike the drawer and header queries, this answers true when no MainActivity is current.
        if (!(activity instanceof MainActivity)) return true;
        return ((MainActivity) activity).areNotificationsEnabled();
    }

    @JavascriptInterface
    public void linkHandler(String action) {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        // The event is sent from the UI thread and only while a MainActivity is current.
        mainActivity.runOnUiThread(() -> trackEvent(action));
    }

    @JavascriptInterface
    public void log(String message) {
        DorvetiaApp.logMessage(message);
    }

    @JavascriptInterface
    public void openAppsLink(
            String url,
            String defaultTitle,
            String platforms,
            String variant,
            boolean shouldTrack
    ) {
        // There is no MainActivity guard here; the cast happens later inside
        // openAppsLinkInActivity, whose own try block logs a failed cast instead of letting it
        // escape.
        DorvetiaApp.getCurrentActivity().runOnUiThread(() -> openAppsLinkInActivity(url, defaultTitle, platforms, variant, shouldTrack));
    }

    @JavascriptInterface
    public String openBrowser(String url, String[] params, boolean forceInternal) {
        // Exceptions are logged and a null result is mapped to "", so the page always gets a
        // string back.
        String result;
        try {
            result = DorvetiaApp.openBrowser(url, params, forceInternal);
        } catch (Exception e) {
            Logger.e(e);
            return "";
        }
        if (result == null) return "";
        return result;
    }

    @JavascriptInterface
    public void openImageShareDialog(String content, String imageUrl, String imageDesc, String url) {
        // Arguments are forwarded as content, imageUrl, url, imageDesc, so the last two swap
        // places relative to this method's parameter order.
        DorvetiaApp.openImageShareDialog(content, imageUrl, url, imageDesc);
    }

    @JavascriptInterface
    public void openLeftDrawer() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        mainActivity.runOnUiThread(mainActivity::openUserPage);
    }

    /**
     * SneakyThrows lets this method throw a checked Throwable without declaring it. Both checks
     * run on the bridge thread before anything is posted, so a wrong activity or an empty or null
     * list fails the call itself. Only the empty-list case is also logged.
     */
    @SneakyThrows
    @JavascriptInterface
    public void openMediaViewer(String[] imgUrls, final int currentIndex, String baseUrl, final boolean zoomIn) {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) throw new Throwable("Not on main activity");
        final MainActivity mainActivity = (MainActivity) activity;
        if (imgUrls == null || imgUrls.length == 0) {
            final Throwable err = new Throwable("Empty or null images list received while opening Media Viewer");
            Logger.e(err);
            throw err;
        }
        // currentIndex is passed through as given; it is not checked against the list length here.
        mainActivity.runOnUiThread(() -> openMediaViewerInActivity(zoomIn, mainActivity, imgUrls, currentIndex, baseUrl));
    }

    @JavascriptInterface
    public void openShareDialog(String text, String title, String url) {
        DorvetiaApp.openShareDialog(text, title, url);
    }

    @JavascriptInterface
    public void openShareDialogSpecific(String text, String title, String url, String pkgName) {
        DorvetiaApp.openShareDialogSpecific(text, title, url, pkgName);
    }

    @JavascriptInterface
    public void playYoutubeVideo(String videoUrl, String beginFrom) throws Throwable {
        // Delegates to IntentHandlerActivity and declares Throwable, so any failure there is
        // passed on to the caller.
        IntentHandlerActivity.playYoutubeVideo(videoUrl, beginFrom);
    }

    @JavascriptInterface
    public String readFromClipboard() {
        try {
            // Any read failure comes back to the page as "".
            return ClipboardHelper.getClipboardText(context);
        } catch (Exception ex) {
            return "";
        }
    }

    @JavascriptInterface
    public boolean requestNotificationPermission() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        // Answers true when no MainActivity is current, matching isNotificationEnabled.
        if (!(activity instanceof MainActivity)) return true;
        return ((MainActivity) activity).requestNotificationPermission();
    }

    @JavascriptInterface
    public void setBoolSetting(String name, boolean value) {
        DorvetiaApp.setBoolean(name, value);
    }

    @JavascriptInterface
    public void setDrawerDisabled(boolean disabled) {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        // The disabled flag is captured by the lambda and applied on the UI thread through
        // applyDrawerDisabled.
        mainActivity.runOnUiThread(() -> applyDrawerDisabled(mainActivity, disabled));
    }

    @JavascriptInterface
    public void setDrawerLocked(boolean isLocked) {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        mainActivity.runOnUiThread(() -> applyDrawerLocked(mainActivity, isLocked));
    }

    @JavascriptInterface
    public void setIntSetting(String name, int value) {
        DorvetiaApp.setInt(name, value);
    }

    @JavascriptInterface
    public void setLongSetting(String name, long value) {
        DorvetiaApp.setLong(name, value);
    }

    @JavascriptInterface
    public void setSearchBarBg(String color) {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        mainActivity.runOnUiThread(() -> applySearchBarBg(mainActivity, color));
    }

    @JavascriptInterface
    public void setSetting(String key, String value) {
        DorvetiaApp.setSetting(key, value);
    }

    @JavascriptInterface
    public void setShareDisabled() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        // The static share flag changes on the calling thread, and hideShareMenu is called
        // directly rather than posted.
        MainFragment.shareEnabled = false;
        mainActivity.hideShareMenu();
    }

    @JavascriptInterface
    public void setShareEnabled(String url, String title, String text) {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        // The flag is set on the calling thread before the menu update is posted, so readers of
        // shareEnabled see the change before the UI does.
        MainFragment.shareEnabled = true;
        mainActivity.runOnUiThread(() -> applyShareEnabled(mainActivity, url, title));
    }

    @JavascriptInterface
    public void setStatusBarBg(String color) {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        mainActivity.runOnUiThread(() -> applyStatusBarBg(mainActivity, color));
    }

    @JavascriptInterface
    public void setToolbarBg(String color) {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        mainActivity.runOnUiThread(() -> applyToolbarBg(mainActivity, color));
    }

    /**
     * Applies a whole set of UI parameters in one call and reports whether they were applied. It
     * returns false when no MainActivity is current, or when hash is non-empty and equals the
     * stored "ui_version" setting. For example, with "a1" stored, hash "a1" returns false and
     * changes nothing, while hash "b2" posts the update and returns true. This method reads
     * "ui_version" but does not write it.
     */
    @JavascriptInterface
    public boolean setUiParamsV2(String hash, boolean showHeader, boolean showDrawer,
                                 String statusBarColor, String headerColor,
                                 String searchBarColor) {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return false;
        MainActivity mainActivity = ((MainActivity) activity);

        try {
            if (hash != null && !hash.isEmpty() && hash.equals(DorvetiaApp.getSetting("ui_version"))) {
                return false;
            }
            // The parameters are applied on the UI thread; true is returned even when the catch
            // below has logged an exception.
            mainActivity.runOnUiThread(() -> applyUiParams(mainActivity, showHeader, showDrawer,
                    statusBarColor, headerColor, searchBarColor));
        } catch (Exception ex) {
            Logger.e(ex);
        }

        return true;
    }

    @JavascriptInterface
    public void setUserIconBadge(String content) {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        // applyUserIconBadge keeps at most the first three characters of content.
        mainActivity.runOnUiThread(() -> applyUserIconBadge(mainActivity, content));
    }

    @JavascriptInterface
    public void setUserIconVisibility(boolean visibility) {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        // Menu visibility is changed on the calling thread without runOnUiThread.
        if (visibility) {
            mainActivity.showUserMenu();
        } else {
            mainActivity.hideUserMenu();
        }
    }

    /**
     * Builds a dialog from a JSON string. Missing keys read as "" through optString, so a title,
     * content or button is added only when its text is non-empty. The flag is set before parsing,
     * and malformed JSON throws into the catch block, which clears the flag and logs the error.
     * The builder is prepared on the bridge thread and only show is posted to the UI thread.
     */
    @JavascriptInterface
    public void showDialog(String dialogOptions) {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);

        // A request made while another dialog is up is dropped, not queued.
        if (dialogShowing) return;
        dialogShowing = true;
        try {
            JSONObject options             = new JSONObject(dialogOptions);
            String     title               = options.optString("title");
            String     content             = options.optString("content");
            String     positiveText        = options.optString("positive_text");
            String     negativeText        = options.optString("negative_text");
            String     neutralText         = options.optString("neutral_text");
            String     positiveCallbackUrl = options.optString("positive_link");
            String     negativeCallbackUrl = options.optString("negative_link");
            String     neutralCallbackUrl  = options.optString("neutral_link");
            String     dismissCallbackUrl  = options.optString("dismiss_link");
            String     jsCallback          = options.optString("callback_fn");

            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(context);
            if (!title.isEmpty()) dialogBuilder.title(title);
            // Content is parsed as HTML, so markup in the JSON is rendered rather than shown
            // literally.
            if (!content.isEmpty()) dialogBuilder.content(Html.fromHtml(content));
            if (!positiveText.isEmpty()) dialogBuilder.positiveText(positiveText);
            if (!negativeText.isEmpty()) dialogBuilder.negativeText(negativeText);
            if (!neutralText.isEmpty()) dialogBuilder.neutralText(neutralText);

            // Each button handler fires its event and the JS callback only when its own link is
            // non-empty. For example, with positive_link "" and callback_fn "cb", pressing
            // positive does nothing at all.
            dialogBuilder.onPositive((dialog, which) -> onPositiveAction(positiveCallbackUrl, jsCallback, dialog, which));
            dialogBuilder.onNegative((dialog, which) -> onNegativeAction(negativeCallbackUrl, jsCallback, dialog, which));
            dialogBuilder.onNeutral((dialog, which) -> onNeutralAction(neutralCallbackUrl, jsCallback, dialog, which));
            // Only the dismiss listener clears dialogShowing; the button handlers leave it alone.
            dialogBuilder.dismissListener(d -> onDismissDialog(dismissCallbackUrl, d));
            mainActivity.runOnUiThread(dialogBuilder::show);
        } catch (Exception e) {
            dialogShowing = false;
            Logger.e(e);
        }
    }

    @JavascriptInterface
    public void showNativeHeader() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        mainActivity.runOnUiThread(mainActivity::restoreHeader);
    }

    @JavascriptInterface
    public void showNotification(String params) {
        try {
            // The raw params string is handed to PushNotifier, and any exception is logged instead
            // of reaching the page.
            PushNotifier.show(params);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @JavascriptInterface
    public void showNotificationDot(String color) {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        // The dot color string is passed unchanged to showBadgeDot on the UI thread.
        mainActivity.runOnUiThread(() -> applyNotificationDot(mainActivity, color));
    }

    @JavascriptInterface
    public void showProgressDialog(String title, String content) {
        DorvetiaApp.showProgress(title, content);
    }

    @JavascriptInterface
    public void showProgressLine() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).runOnUiThread(MainFragment::showProgressBar);
        }
    }

    /**
     * Shows rate us dialog
     *
     * @param title           Title of the dialog
     * @param content         Dialog content in HTML format
     * @param btnPositive     Text for positive button
     * @param btnNegative     Text for negative button
     * @param btnNeutral      Text for neutral button
     * @param positiveLink    Action to be taken when user clicks positive button
     * @param negativeLink    Action to be taken when user clicks negative button
     * @param timeBetweenAlts time between two alerts in seconds
     * @param installedBefore time (elapsed) since after app installed in seconds
     * @param callbackFn      JavaScript callback notified of the chosen action
     * @return true if successfully showed dialog, otherwise false
     */
    @JavascriptInterface
    public boolean showRateUsDialog_v2(
            String title,
            String content,
            String btnPositive,
            String btnNegative,
            String btnNeutral,
            String positiveLink,
            String negativeLink,
            int timeBetweenAlts,
            int installedBefore,
            String callbackFn
    ) {
        // Once the user has chosen positive, the dialog is never offered again; a stored negative
        // or neutral answer does not block it.
        if (DorvetiaApp.getSetting("rate_us_dialog").equals("positive")) {
            return false;
        }

        // Times are compared in whole seconds.
        final long nowTime = System.currentTimeMillis() / 1000;
        // Throttle: with the last show at 1000, now at 1500 and timeBetweenAlts at 3600, the gap
        // 500 is below 3600, so the call returns false. If the dialog was never shown, the stored
        // default 0 makes the gap equal to nowTime, so this check passes.
        if (nowTime - DorvetiaApp.getLong("rate_us_time", 0) < timeBetweenAlts) {
            return false;
        }

        // Requires the install to be at least installedBefore old, measured as nowTime minus
        // getInstallTime.
        if (nowTime - DorvetiaApp.getInstallTime() < installedBefore) {
            return false;
        }

        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return false;
        MainActivity mainActivity = ((MainActivity) activity);

        // The busy check comes after the timing checks, so a refusal here does not touch
        // rate_us_time.
        if (dialogShowing) return false;
        dialogShowing = true;
        try {
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(context);

            dialogBuilder.title(title);
            dialogBuilder.content(Html.fromHtml(content));
            dialogBuilder.positiveText(btnPositive);
            if (!StringUtils.isEmpty(btnNegative)) {
                dialogBuilder.negativeText(btnNegative);
            }
            if (!StringUtils.isEmpty(btnNeutral)) {
                dialogBuilder.neutralText(btnNeutral);
            }

            // The throttle clock is stamped before show is posted, so the waiting period starts
            // when this call succeeds, not when the dialog appears.
            DorvetiaApp.setLong("rate_us_time", nowTime);
            dialogBuilder.onPositive((dialog, which) -> onRateUsPositive(positiveLink, callbackFn, dialog, which));
            dialogBuilder.onNegative((dialog, which) -> onRateUsNegative(negativeLink, callbackFn, dialog, which));
            // The neutral button has no link, so it only records the choice and notifies the JS
            // callback.
            dialogBuilder.onNeutral((dialog, which) -> onRateUsNeutral(callbackFn, dialog, which));
            // Dismissal only clears the busy flag; it records no answer.
            dialogBuilder.dismissListener(d -> onRateUsDismissed(d));
            mainActivity.runOnUiThread(dialogBuilder::show);
        } catch (Exception e) {
            dialogShowing = false;
            Logger.e(e);
            return false;
        }

        return true;
    }

    @JavascriptInterface
    public void showSnackbar(String message, String theme) {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);

        // Java matches switch labels by value, not position, so "white" is still reached even
        // though it comes after default. Any other unknown theme, such as "purple", falls to the
        // blue color.
        switch (theme) {
            case "red":
                mainActivity.showSnackbar(message, R.color.snackbar_error_text_color);
                break;

            case "yellow":
                mainActivity.showSnackbar(message, R.color.snackbar_warning_text_color);
                break;

            case "green":
                mainActivity.showSnackbar(message, R.color.snackbar_success_text_color);
                break;

            case "blue":
            default:
                mainActivity.showSnackbar(message, R.color.snackbar_blue_text_color);
                break;

            case "white":
                mainActivity.showSnackbar(message, R.color.white);
        }
    }

    @JavascriptInterface
    public void showToast(String message) {
        // The message is parsed as HTML; disableNotifications and enableNotifications reuse this
        // method for their confirmations.
        Toast.makeText(context, Html.fromHtml(message), Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void showToastLong(String message) {
        Toast.makeText(context, Html.fromHtml(message), Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void signInWithFacebook() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        // Sign-in goes through the activity's sign-in client, and nothing is returned to the page
        // here.
        mainActivity.getSignInClient().loginWithFacebook();
    }

    @JavascriptInterface
    public void signInWithGooglePlus() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        mainActivity.getSignInClient().loginWithGoogle();
    }

    @JavascriptInterface
    public void signOut() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        mainActivity.getSignInClient().signOut();
    }

    @JavascriptInterface
    public void toggleLeftDrawer() {
        Activity activity = DorvetiaApp.getCurrentActivity();
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = ((MainActivity) activity);
        // The open check and the action both run inside the posted helper, so they see the same
        // drawer state on the UI thread.
        mainActivity.runOnUiThread(() -> toggleDrawerInActivity(mainActivity));
    }

    @JavascriptInterface
    public void updateLatestApp(boolean silent, boolean silentUpdate) {
        // Both flags are passed unchanged to the update manager singleton.
        InAppUpdateManager.INSTANCE.update(silent, silentUpdate);
    }

    @JavascriptInterface
    public void updateLeftSidebar() {
        // Starts a fetch of the sidebar config; this method itself returns nothing to the page.
        DorvetiaApi.INSTANCE.fetchLeftSidebarConfig();
    }

    /**
     * The exception is not used; the callback receives the JavaScript literal null.
     */
    private static void callJsWithNull(String callbackVar, Exception e) {
        evaluateJs(callbackVar, "null");
    }

    private static void callJsWithString(String callbackVar, String param) {
        // Wraps the value in single quotes so it reaches the script as a string literal; for
        // example, abc becomes 'abc'.
        evaluateJs(callbackVar, "'" + param + "'");
    }

    /**
     * Builds and runs a callback script, and does nothing for a null or empty callbackVar. Either
     * form is wrapped in try/catch, so a failing callback only logs to the console. For example,
     * the template "app.cb({args}, 1)" with arg {action: 'positive'} becomes try{app.cb({action:
     * 'positive'}, 1)}catch(e){console.error(e)}.
     */
    private static void evaluateJs(String callbackVar, String arg) {
        if (callbackVar != null && !callbackVar.isEmpty()) {
            // A callback containing "{args}" is a script template; otherwise it names a window function
            String script = callbackVar.contains("{args}")
                            ? "try{" + callbackVar.replace("{args}", arg) + "}catch(e){console.error(e)}"
                            : "try{window." + callbackVar + "(" + arg + ")}catch(e){console.error(e)}";
            // Execution is left to MainFragment.runScript.
            MainFragment.runScript(script);
        }
    }

    private static void onDismissDialog(String dismissCallbackAction, DialogInterface d) {
        // The flag is cleared first, so later dialogs are allowed even if sending the event fails.
        dialogShowing = false;
        if (!dismissCallbackAction.isEmpty()) DorvetiaApp.sendEvent(dismissCallbackAction);
    }

    private static void onNeutralAction(
            String neutralAction,
            String jsCallback,
            MaterialDialog dialog,
            DialogAction which
    ) {
        // The which check ensures the handler acts only for its own button, and an empty link
        // skips both the event and the JS callback.
        if (!which.equals(DialogAction.NEUTRAL) || neutralAction.isEmpty()) return;
        DorvetiaApp.sendEvent(neutralAction);
        evaluateJs(jsCallback, "{action: 'neutral'}");
    }

    private static void onNegativeAction(
            String negativeAction,
            String jsCallback,
            MaterialDialog dialog,
            DialogAction which
    ) {
        // Same rule as the neutral handler: no negative link means no event and no callback.
        if (!which.equals(DialogAction.NEGATIVE) || negativeAction.isEmpty()) return;
        DorvetiaApp.sendEvent(negativeAction);
        evaluateJs(jsCallback, "{action: 'negative'}");
    }

    private static void onPositiveAction(
            String positiveAction,
            String jsCallback,
            MaterialDialog dialog,
            DialogAction which
    ) {
        // Same rule for the positive button; the callback receives {action: 'positive'}.
        if (!which.equals(DialogAction.POSITIVE) || positiveAction.isEmpty()) return;
        DorvetiaApp.sendEvent(positiveAction);
        evaluateJs(jsCallback, "{action: 'positive'}");
    }

    private static void onRateUsNeutral(String jsCallback, MaterialDialog dialog, DialogAction which) {
        // The neutral answer is stored but fires no event, since the rate-us dialog has no neutral
        // link.
        if (!which.equals(DialogAction.NEUTRAL)) return;
        DorvetiaApp.setSetting("rate_us_dialog", "neutral");
        evaluateJs(jsCallback, "{action: 'neutral'}");
    }

    private static void onRateUsNegative(
            String negativeAction,
            String jsCallback,
            MaterialDialog dialog,
            DialogAction which
    ) {
        // The negative answer is always stored; the event and the JS callback follow only when
        // negativeAction is non-empty.
        if (!which.equals(DialogAction.NEGATIVE)) return;
        DorvetiaApp.setSetting("rate_us_dialog", "negative");
        if (!StringUtils.isEmpty(negativeAction)) {
            DorvetiaApp.sendEvent(negativeAction);
            evaluateJs(jsCallback, "{action: 'negative'}");
        }
    }

    private static void onRateUsPositive(
            String positiveAction,
            String jsCallback,
            MaterialDialog dialog,
            DialogAction which
    ) {
        // The positive event is sent without checking for an empty link. Storing "positive" makes
        // every later showRateUsDialog_v2 call return false at its first check.
        if (!which.equals(DialogAction.POSITIVE)) return;
        DorvetiaApp.sendEvent(positiveAction);
        DorvetiaApp.setSetting("rate_us_dialog", "positive");
        evaluateJs(jsCallback, "{action: 'positive'}");
    }

    private static void onRateUsDismissed(DialogInterface d) {
        // Only the busy flag is reset; the stored answer and rate_us_time are left unchanged.
        dialogShowing = false;
    }

    private static void applyNotificationDot(MainActivity mainActivity, String color) {
        mainActivity.showBadgeDot(color);
    }

    private static void openMediaViewerInActivity(final boolean zoomIn, MainActivity mainActivity, String[] imgUrls, int currentIndex, String baseUrl) {
        mainActivity.openMediaViewer(imgUrls, currentIndex, baseUrl, zoomIn);
    }

    private static void openAppsLinkInActivity(String url, String defaultTitle, String platforms, String variant, boolean shouldTrack) {
        // The current activity is looked up again when the posted task runs, not captured at call
        // time; a failed cast or open is logged.
        try {
            ((MainActivity) DorvetiaApp.getCurrentActivity()).openAppsFragment(defaultTitle, url, platforms, variant, shouldTrack);
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    private static void toggleDrawerInActivity(MainActivity mainActivity) {
        // Open drawer collapses; otherwise openUserPage runs, the same call openLeftDrawer makes.
        if (mainActivity.isDrawerOpen()) {
            mainActivity.collapseDrawer();
        } else {
            mainActivity.openUserPage();
        }
    }

    private static void applyDrawerDisabled(MainActivity mainActivity, boolean disabled) {
        // Runs on the UI thread, posted by setDrawerDisabled.
        mainActivity.setDrawerDisabled(disabled);
    }

    private static void applyDrawerLocked(MainActivity mainActivity, boolean isLocked) {
        // Runs on the UI thread, posted by setDrawerLocked.
        mainActivity.setDrawerLocked(isLocked);
    }

    private static void applySearchBarBg(MainActivity mainActivity, String color) {
        // The color string is passed through unchanged; any parsing is left to the activity.
        mainActivity.setSearchBarColor(color);
    }

    private static void applyShareEnabled(MainActivity mainActivity, String url, String title) {
        // Runs on the UI thread after setShareEnabled has already set the static share flag.
        mainActivity.setAppShareData(url, title);
    }

    private static void applyStatusBarBg(MainActivity mainActivity, String color) {
        // Runs on the UI thread, posted by setStatusBarBg, with the color string unchanged.
        mainActivity.setStatusBarColor(color);
    }

    private static void applyToolbarBg(MainActivity mainActivity, String color) {
        // The toolbar color is applied as the header color.
        mainActivity.setHeaderColor(color);
    }

    private static void applyUiParams(
            MainActivity mainActivity,
            boolean showHeader,
            boolean showDrawer,
            String statusBarColor,
            String headerColor,
            String searchBarColor
    ) {

        // Passes every parameter through unchanged in one call; the hash check has already
        // happened in setUiParamsV2.
        mainActivity.applyUiConfig(
                showHeader,
                showDrawer,
                statusBarColor,
                headerColor,
                searchBarColor
        );
    }

    private static void applyUserIconBadge(MainActivity mainActivity, String content) {
        // Truncates to at most three characters: "1234" becomes "123", while "7" stays "7" because
        // the end index is capped at the length.
        mainActivity.setBadgeText(content.substring(0, Math.min(3, content.length())));
    }

}

/*
 * Web view for the main site. It keeps the last real page URL, sends every load through the app's
 * headers and intent filter, and builds query strings from the site's cookies. loadUrl goes to
 * loadUrlInternal, which runs hideUntilLoaded and records the URL in MainFragment. It then runs a
 * javascript: URL directly, lets SmartWebViewClient claim the URL, or loads it with extra headers.
 * The navigation callback and the go-to-home counter are static, so all instances share them, and
 * each three-argument construction replaces the callback.
 */
package com.dorvetia.main;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.Logger;
import unnamed.NavigationCallback;
import unnamed.StringUtils;

public class SmartWebView extends BaseWebView {
    private static int goToHomeCount;
    private static NavigationCallback navigationCallback;
    private String currentUrl = AppLinks.getBaseUrl();
    private boolean notConnected = false;
    public boolean userInitiated = false;


    public SmartWebView(Context context, NavigationCallback navCallback, SwipeRefreshToggle swipeRefreshState) {
        super(context, swipeRefreshState);
        navigationCallback = navCallback;
    }

    public SmartWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static String getUserLoginParam(final String url) {
        HashMap cookies = getCookies(url);
        // Yields "&user_login=true" when a utok cookie exists for the URL, and "&user_login=false"
        // otherwise.
        return "&user_login=" + cookies.containsKey("utok");
    }

    public static HashMap getCookies(String url) {
        final CookieManager cookieManager = CookieManager.getInstance();

        final HashMap result = new HashMap();

        final String cookies = cookieManager.getCookie(url);

        // No cookies for the URL gives an empty map.
        if (!StringUtils.isNotEmpty(cookies)) return result;

        for (String cookie : cookies.split(";")) {
            // Both sides of a "name=value" pair are trimmed, and pieces without "=" are skipped,
            // so "a=1; b=2; c" gives {a=1, b=2}.
            String[] nameAndValue = cookie.split("=");
            if (nameAndValue.length < 2) continue;
            result.put(nameAndValue[0].trim(), nameAndValue[1].trim());
        }
        return result;
    }

    public static String buildPlatformQuery(String url) {
        StringBuilder query = new StringBuilder();
        query.append("&platform=");
        query.append(AppLinks.getPlatformName());
        HashMap cookies = getCookies(url);
        if (cookies.isEmpty()) return query.toString();

        // find() matches these names anywhere in the key, so "session_id" matches through "id",
        // not just exact names.
        Pattern pattern = Pattern.compile("(?:id|sid|ref|affid|subaffid|sm_utm|utok|country|cid|city)", Pattern.CASE_INSENSITIVE);
        for (Object cookieEntry : cookies.entrySet()) {
            Map.Entry entry = (Map.Entry) cookieEntry;
            Matcher matcher = pattern.matcher(((String) entry.getKey()).trim());
            if (matcher.find()) {
                // A utok cookie is sent twice, so utok=abc adds "&_ck_uid=abc&_ck_utok=abc".
                if (((String) entry.getKey()).trim().equals("utok")) {
                    query.append("&_ck_");
                    query.append("uid");
                    query.append("=");
                    query.append((String) entry.getValue());
                }
                query.append("&_ck_");
                query.append(((String) entry.getKey()).trim());
                query.append("=");
                query.append((String) entry.getValue());
            }
        }
        return query.toString();
    }

    public static int getConsecutiveGoToHomes() {
        return goToHomeCount;
    }

    private static void ignoreResult(final String result) {}

    private void executeJs(final String js) {
        loadUrl("javascript:" + js);
    }

    public static void setConsecutiveGoToHomes(int count) {
        goToHomeCount = count;
    }

    public void hideUntilLoaded() {
        if (!DorvetiaApp.isOnline()) {
            // While offline, the page is hidden unless its title contains "smart" in any letter
            // case or window.$smNavigate is set.
            evaluateScript("/smart/i.test(document.title)||window.$smNavigate||(document.documentElement.style.display='none');");
        }
        navigationCallback.onNavigate();
    }

    public void evaluateScript(final String script) {
        evaluateJavascript(script, (value) -> SmartWebView.ignoreResult(value));
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    @Override
    public String getUrl() {
        String url = super.getUrl();
        // Never returns null; a missing URL becomes an empty string, which
        // AppLinks.getCurrentPageUrl treats as no page.
        return StringUtils.isEmpty(url) ? "" : url;
    }

    @Override
    public void goBack() {
        // The callback runs before the history step, and only when online.
        if (DorvetiaApp.isOnline()) navigationCallback.onNavigate();
        super.goBack();
    }

    public int incrementGoToHomes() {
        return ++goToHomeCount;
    }

    public boolean isNotConnected() {
        return notConnected;
    }

    public void loadUrlInternal(String url, boolean isUserInitiated) {
        hideUntilLoaded();

        // An empty URL is recorded as is and only afterwards replaced by the base URL for loading.
        setCurrentUrl(url);

        if (!StringUtils.isNotEmpty(url)) url = AppLinks.getBaseUrl();

        if (url.startsWith("javascript:")) {
            // Script URLs skip the intent filter and headers and leave userInitiated unchanged.
            super.loadUrl(url);
            MainFragment.hideProgressBar();
            return;
        }

        MainFragment.showProgressBar();

        // When the client claims the URL, the view keeps its previous page and flags.
        if (SmartWebViewClient.tryHandleIntent(url)) return;

        setNotConnected(false);
        this.userInitiated = isUserInitiated;

        MainFragment.showProgressBar();
        // The header-map overload of loadUrl is not overridden here, so this call does not
        // re-enter loadUrlInternal.
        super.loadUrl(url, AppLinks.getAppHeaders());
    }

    @Override
    public void loadUrl(final String url) {
        try {
            // Every plain loadUrl, including those from executeJs, counts as user initiated;
            // exceptions are logged, not thrown.
            loadUrlInternal(url, true);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    public void postJs(final String js) {
        // Posting to the view's queue runs the script on the UI thread after pending work.
        post(() -> executeJs(js));
    }

    public void setCurrentUrl(String url) {
        // Scripts, data URLs and /l.php redirects are not recorded, so currentUrl stays on the
        // last real page.
        if (url == null || url.startsWith("javascript:") || url.startsWith("data:") || url.contains("/l.php")) return;

        currentUrl = url;
        MainFragment.updateCurrentUrl(url);
    }

    public void setNotConnected(boolean status) {
        notConnected = status;
    }
}

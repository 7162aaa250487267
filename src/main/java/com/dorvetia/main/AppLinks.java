/*
 * Static helpers for the app's site addresses: base, search, shortcut and store URLs, request
 * headers and user-agent tags, plus host checks that classify a host as the www site, the bare
 * site, the link host or a trusted domain. IntentHandlerActivity uses the host checks to decide
 * whether a link stays in the web view. createShortcuts feeds buildShortcutIntents, which turns
 * each shortcut into an Intent aimed at IntentHandlerActivity. getCurrentPageUrl reads the shared
 * MainFragment.webView and may clear its history.
 */
package com.dorvetia.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.webkit.WebBackForwardList;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.AppShortcut;
import unnamed.ClientInfo;
import unnamed.StringUtils;

public abstract class AppLinks {
    static String pendingTitle = "";
    static String pendingUrl = "";
    static boolean initialized = false;

    /**
     * Shortcut links get a fixed utm_source, so "/deals" becomes the base URL plus
     * "/deals?utm_source=app_shortcuts"; the path must carry no query of its own, or a second "?"
     * would be added.
     */
    private static String buildShortcutUrl(String path) {
        return AppLinks.getBaseUrl() + path +  "?utm_source=app_shortcuts";
    }

    static String blankUrl() {
        return "about:blank";
    }

    public static Collection getLoginPermissions() {
        return Arrays.asList("public_profile", "email");
    }

    /**
     * Header map sent with each web view load; the sm-app value has the form
     * "android#<version>#<client id>".
     */
    public static Map getAppHeaders() {
        Map headers = new HashMap();
        headers.put("sm-app", getUserAgentTag());
        return headers;
    }

    public static String getBaseUrl() {
        return "https://www.shopsite.example";
    }

    public static String getMarketUrl() {
        return "market://details?id=" + DorvetiaApp.getInstance().getPackageName();
    }

    static String[] getBrowserPackages() {
        return new String[] {
            "com.android.chrome",
            "com.android.browser",
            "com.google.android.browser",
            "org.mozilla.firefox",
            "com.UCMobile.intl",
            "com.opera.browser",
            "com.sec.android.app.sbrowser",
            "com.chrome.beta",
            "com.chrome.canary"
        };
    }

    /**
     * Falls back to the base URL when there is no web view or no URL, and clears history then so
     * back navigation cannot return to the empty state; for about:blank it looks one entry back
     * instead.
     */
    static String getCurrentPageUrl() {
        if (MainFragment.webView == null) return AppLinks.getBaseUrl();

        String url = MainFragment.webView.getUrl();
        if (StringUtils.isEmpty(url)) {
            String baseUrl = AppLinks.getBaseUrl();
            MainFragment.webView.clearHistory();
            return baseUrl;
        } else if (url.equals(AppLinks.blankUrl())) {
            // A blank page with nothing behind it is handled like an empty URL.
            if (!MainFragment.webView.canGoBack()) {
                String baseUrl = AppLinks.getBaseUrl();
                MainFragment.webView.clearHistory();
                return baseUrl;
            }

            WebBackForwardList history = MainFragment.webView.copyBackForwardList();
            // Takes the entry before the last one in the list; with a history of three pages that
            // is index 1.
            url = history.getItemAtIndex(history.getSize() - 2).getUrl();
        }
        return url;
    }

    private static String getUserAgentTag() {
        return "android#" + DorvetiaApp.getVersionName() + "#" + ClientInfo.Companion.getClientId();
    }

    public static String buildSearchUrl(String query) {
        try {
            // The query is encoded as UTF-8 form data, so "red shoes" becomes "red+shoes"; if
            // encoding fails the bare site URL is returned instead of throwing.
            return "https://www.shopsite.example/products/?q=" + URLEncoder.encode(query, "utf-8");
        } catch (Exception e) {
            return "https://www.shopsite.example";
        }
    }

    /**
     * Each of the four shortcuts uses the same string for both labels, and the final argument runs
     * from 4 for profile down to 1 for bytes.
     */
    static ArrayList createShortcuts() {
        ArrayList shortcuts = new ArrayList<AppShortcut>();

        shortcuts.add(new AppShortcut("profile_shortcut", DorvetiaApp.getAppContext().getString(R.string.profile_shortcut_label), DorvetiaApp.getAppContext().getString(R.string.profile_shortcut_label), Uri.parse(buildShortcutUrl("/u/me")), Icon.createWithResource(DorvetiaApp.getAppContext(), R.mipmap.profile), 4));
        shortcuts.add(new AppShortcut("favorites_shortcut", DorvetiaApp.getAppContext().getString(R.string.favorites_shortcut_label), DorvetiaApp.getAppContext().getString(R.string.favorites_shortcut_label), Uri.parse(buildShortcutUrl("/u/me/lists/favorites")), Icon.createWithResource(DorvetiaApp.getAppContext(), R.mipmap.favorites), 3));
        shortcuts.add(new AppShortcut("deals_shortcut", DorvetiaApp.getAppContext().getString(R.string.deals_shortcut_label), DorvetiaApp.getAppContext().getString(R.string.deals_shortcut_label), Uri.parse(buildShortcutUrl("/deals")), Icon.createWithResource(DorvetiaApp.getAppContext(), R.mipmap.deals), 2));
        shortcuts.add(new AppShortcut("bytes_shortcut", DorvetiaApp.getAppContext().getString(R.string.bytes_shortcut_label), DorvetiaApp.getAppContext().getString(R.string.bytes_shortcut_label), Uri.parse(buildShortcutUrl("/bytes")), Icon.createWithResource(DorvetiaApp.getAppContext(), R.mipmap.bytes), 1));

        return shortcuts;
    }

    /**
     * Each intent carries the shortcuts action and the shortcut's URI as data, which
     * IntentHandlerActivity.onCreate reads back as the page to open; every element is cast to
     * AppShortcut, so any other type throws ClassCastException.
     */
    static List buildShortcutIntents(Context context, ArrayList shortcuts) {
        List shortcutIntents = new ArrayList();

        for (Object shortcut : shortcuts) {
            Intent intent = new Intent(context, IntentHandlerActivity.class);
            intent.setAction(context.getString(R.string.INTENT_SHORTCUTS_ACTION));
            intent.setData(((AppShortcut) shortcut).getUri());

            shortcutIntents.add(((AppShortcut) shortcut).build(intent));
        }

        return shortcutIntents;
    }

    private static List getTrustedDomains() {
        List trustedDomains = new ArrayList();

        trustedDomains.add("shopsite.example");
        trustedDomains.add("shopsite.example");

        return trustedDomains;
    }

    static String getPlatformName() {
        return "android_app";
    }

    static Pattern getUrlPattern() {
        // Matches http, https, ftp and file links inside text; the last character class leaves out
        // '.', ',', ';', '?', '!' and ':', so a sentence ending in a link does not absorb its
        // final punctuation.
        return Pattern.compile("\\b((https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])", Pattern.MULTILINE);
    }

    static String appendUserAgent(String userAgentString) {
        // Appended to the web view's existing user agent as " SmApp/android/<version>/<client
        // id>".
        return userAgentString + " SmApp/android/" + DorvetiaApp.getVersionName() + "/" + ClientInfo.Companion.getClientId();
    }

    static boolean isBareSiteHost(String host) {
        if (host == null) return false;
        return host.equals("shopsite.example");
    }

    public static boolean isWwwSiteHost(String host) {
        if (host == null) return false;
        return host.equals("www.shopsite.example");
    }

    /**
     * Accepts a host equal to a listed domain or ending in "." plus that domain, so
     * "m.shopsite.example" passes, while "badshopsite.example" fails because of the leading dot.
     */
    static boolean isTrustedHost(String host) {
        if (host == null) return false;

        for (Object domain : getTrustedDomains()) {
            String trustedDomain = (String) domain;
            if (host.equals(trustedDomain) || host.endsWith("." + trustedDomain)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isLinkHost(String host) {
        if (host == null) return false;
        return host.equals("l.shopsite.example");
    }
}

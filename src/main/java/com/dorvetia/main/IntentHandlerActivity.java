/*
 * Screens incoming shortcut and view intents before the main screen opens. handleUrl sorts a URL
 * by scheme, then host, then path, and sends phone, mail, store, messaging, off-site, redirect and
 * admin links to other apps or browsers. It returns true when nothing more is needed, and onCreate
 * then finishes; otherwise onCreate forwards the URL to MainActivity. Script schemes arriving from
 * outside are swapped for the base URL. The activity finishes itself whenever it stops.
 */
package com.dorvetia.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import unnamed.Logger;
import unnamed.StringUtils;

/**
 * Filters Intents before the app opens
 */
public class IntentHandlerActivity extends AppCompatActivity {

    private static String appendPlatformParams(String url) {
        String params = SmartWebView.buildPlatformQuery(url);
        return (url.contains("?") ? url + params : url + "?" + params);
    }

    /*
     * filters the link locally
     * returns true if the link was handled here
     */
    public static boolean handleUrl(String url) {
        // False leaves the URL for the web view to load; true means it was sent elsewhere or run
        // here.
        if (url == null) return false;

        try {
            if (url.startsWith("tel:")) {
                DorvetiaApp.openDialer(url);
                return true;
            }
            if (url.startsWith("mailto:")) {
                DorvetiaApp.openEmail(url);
                return true;
            }
            if (url.startsWith("market:")) {
                DorvetiaApp.openMarket(url);
                return true;
            }
            if (url.startsWith("whatsapp:")) {
                // A failure to open the messaging link is logged but still counts as handled.
                try {
                    DorvetiaApp.openExternally(url);
                } catch (Exception e) {
                    Logger.e(e);
                }
                return true;
            }

            // Run js directly
            if (url.startsWith("js:")) {
                // Everything after the "js:" prefix is run as script, so "js:foo()" runs "foo()".
                MainFragment.runScript(url.substring(3));
                return true;
            }
            // webview can handle the url
            if (url.startsWith("data:") || url.startsWith("javascript:") || url.startsWith("file:")) {
                return false;
            }

            final Uri uri = Uri.parse(url);
            final String host = uri.getHost();
            final String path = uri.getPath();
            String query = uri.getQuery();
            query = query == null ? "" : query;
            if (StringUtils.isEmpty(path) || StringUtils.isEmpty(host)) {
                return false;
            }

            boolean isWwwSite = AppLinks.isWwwSiteHost(host);
            boolean isLink = AppLinks.isLinkHost(host);
            // A host that passes none of the site checks never reaches the path rules below.
            if (!isWwwSite && !isLink && !AppLinks.isBareSiteHost(host) && !AppLinks.isTrustedHost(host)) {

                // short link domain
                if (host.equals("shortlink.example")) {
                    DorvetiaApp.openRedirectLink(url);
                    return true;
                }

                // any other host opens outside the app
                DorvetiaApp.openExternally(url);
                return true;
            }

            // link redirect paths
            if (path.startsWith("/l/") || path.startsWith("/l-out.php") || path.startsWith("/l2.php") || path.startsWith("/l.php") || path.startsWith("/l?") || path.equals("/l")) {
                // On the www host the redirect opens in one of the listed browsers; on other site
                // hosts it goes through the app's redirect handler. Both get the platform
                // parameters.
                if (isWwwSite) {
                    DorvetiaApp.openInBrowser(appendPlatformParams(url), AppLinks.getBrowserPackages(), false);
                } else {
                    DorvetiaApp.openRedirectLink(appendPlatformParams(url));
                }
                return true;
            }

            // admin pages and app_out links open outside the app
            if (path.startsWith("/admin") || query.contains("app_out=")) {
                if (isWwwSite) {
                    DorvetiaApp.openInBrowser(url, AppLinks.getBrowserPackages(), false);
                } else {
                    DorvetiaApp.openExternally(url);
                }
                return true;
            }

            // short link path
            if (path.startsWith("/smpx_to")) {
                if (isWwwSite) {
                    DorvetiaApp.openInBrowser(url, AppLinks.getBrowserPackages(), false);
                } else {
                    DorvetiaApp.openRedirectLink(url);
                }
                return true;
            }

            // A link-host URL that matched no path rule above still leaves the app.
            if (isLink) {
                DorvetiaApp.openExternally(url);
                return true;
            }
            return false;
        } catch (Exception e) {
            // Any exception, for example from parsing, is logged and the URL is left to the web
            // view.
            Logger.e(e);
        }
        return false;
    }

    public static void playYoutubeVideo(final String url, final String target) throws Throwable {
        // Each failure is logged by buildError and thrown as a plain Throwable, so callers must
        // catch Throwable.
        if (!(DorvetiaApp.getCurrentActivity() instanceof MainActivity)) {
            throw buildError("Can't play video, not on main activity");
        }
        Uri youtubeUri = Uri.parse(url);
        String videoId = "";

        if (youtubeUri == null) {
            throw buildError(String.format("Failed to parse URL to uri: %s, uri null", url));
        }
        if (isNotYoutubeUri(youtubeUri)){
            throw buildError(String.format("URL host is not youtube for URI: %s", youtubeUri));
        }
        if ("www.youtube.com".equals(youtubeUri.getHost())) {
            if (youtubeUri.getPath() == null || !youtubeUri.getPath().equals("/watch")) {
                throw buildError(String.format("URL link path is invalid for URI: %s", youtubeUri));
            }
            if (StringUtils.isEmpty(youtubeUri.getQueryParameter("v"))) {
                throw buildError(String.format("URL does not have a videoId for URI: %s", youtubeUri));
            } else {
                videoId = youtubeUri.getQueryParameter("v");
            }
        } else if ("youtu.be".equals(youtubeUri.getHost())) {
            if (youtubeUri.getPath() != null) {
                // The first path segment is the id: "/abc123/extra" becomes "abc123/extra", then
                // "abc123".
                String[] pathSplit = youtubeUri.getPath().replaceFirst("/", "").split("/");
                videoId = pathSplit[0];
            } else {
                throw buildError(String.format("URL link path is invalid for URI: %s", youtubeUri));
            }
        }
        ((MainActivity) DorvetiaApp.getCurrentActivity()).playYoutubeVideo(videoId, target);
    }

    private static boolean isNotYoutubeUri(Uri uri) {
        return uri.getHost() == null || (!uri.getHost().equals("www.youtube.com") && !uri.getHost().equals("youtu.be"));
    }

    private static Throwable buildError(String message) {
        Logger.d(message);
        return new Throwable(message);
    }

    private static boolean isScriptUrl(String url) {
        // The scheme is trimmed and lower-cased, so "JavaScript:alert(1)" and "JS:x" both count as
        // script URLs; a URL without a scheme does not.
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) return false;
        scheme = scheme.trim().toLowerCase(Locale.ROOT);
        return scheme.equals("js") || scheme.equals("javascript");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intent_handler);
        final Intent intent = getIntent();
        final Intent mainIntent = new Intent(this, MainActivity.class);
        final String action = intent.getAction();
        // An intent without an action opens the main screen at once and skips the transition
        // override below.
        if (action == null) {
            startActivity(mainIntent);
            return;
        }

        if (action.equals(getString(R.string.INTENT_SHORTCUTS_ACTION))) {
            String shortcutUrl = AppLinks.getBaseUrl();
            // Shortcut data replaces the base URL only when it is present and is not a script URL.
            if (intent.getData() != null && !isScriptUrl(intent.getData().toString())) shortcutUrl = intent.getData().toString();
            mainIntent.putExtra(getString(R.string.SHORTCUT_URL_LABEL), shortcutUrl);
            mainIntent.setAction(getString(R.string.INTENT_SHORTCUTS_ACTION));
        } else if (Intent.ACTION_VIEW.equals(action)) {
            String url;
            if (intent.getData() == null) {
                url = AppLinks.getBaseUrl();
            } else {
                url = intent.getData().toString();
                // A script URL from outside is replaced by the base URL and still opens the main
                // screen.
                if (isScriptUrl(url)) {
                    url = AppLinks.getBaseUrl();
                } else if(handleUrl(url)) {
                    finish(); //link was already handled
                    return;
                }
            }

            // link belongs to site and can't be filtered further relaunch main screen for it
            mainIntent.setAction(Intent.ACTION_VIEW);
            mainIntent.setData(Uri.parse(url));
        }

        startActivity(mainIntent);
        // Zero for both animations hides the hand-off to MainActivity.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop keeps this routing activity out of the back stack once the next screen
        // covers it.
        finish();
    }
}

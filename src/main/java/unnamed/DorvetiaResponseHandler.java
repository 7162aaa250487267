/*
 * Singleton that turns server JSON responses into app actions. Each handler first checks the
 * status with ResponseParser.isSuccess. It then parses the payload and does one of three things:
 * drives the current MainActivity and MainFragment, writes DorvetiaApp preferences and login
 * state, or logs and reports failures. The suggestion and trending handlers return a boolean so
 * the caller decides whether to use the data, while the compare and login handlers act on the UI
 * directly.
 */
package unnamed;

import android.app.Activity;

import com.dorvetia.main.MainActivity;
import com.dorvetia.main.MainFragment;
import com.dorvetia.main.DorvetiaApp;

import com.android.volley.VolleyError;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class DorvetiaResponseHandler {
    public static final DorvetiaResponseHandler INSTANCE = new DorvetiaResponseHandler();

    private DorvetiaResponseHandler() {
    }

    public final void handleCompareResponse(JSONObject response) {
        try {
            Logger.INSTANCE.debug("Handle compare with Dorvetia called");
            if (ResponseParser.INSTANCE.isSuccess(response)) {
                Activity activity = DorvetiaApp.getCurrentActivity();
                // Only MainActivity can show the dialog, switch tabs or open the apps fragment, so
                // any other current activity ends handling with a warning before the payload is
                // parsed.
                if (!(activity instanceof MainActivity)) {
                    Logger.INSTANCE.warn("Activity set in Dorvetia App is not MainActivity");
                    return;
                }
                JSONObject data;
                try {
                    data = ResponseParser.INSTANCE.parse(response);
                } catch (Exception e) {
                    Logger.error(e);
                    return;
                }

                // getString throws JSONException when "type" is absent; that escapes to the outer
                // catch and is rethrown unchanged.
                String type = data.getString("type");
                if (type != null) {
                    // Each case re-checks the string with equals, so a type whose hash matches a
                    // case but whose text differs breaks out to the warning below.
                    switch (type.hashCode()) {
                        case -1533641498:
                            if (type.equals("NO_STORE_FOUND")) {
                                String message = data.getString("message");
                                ((MainActivity) activity).showErrorDialog(message);
                                return;
                            }
                            break;
                        case -1844722198:
                            if (type.equals("SM_URL")) {
                                MainActivity mainActivity = (MainActivity) activity;
                                // Returns to the home tab only when an apps fragment exists, then
                                // loads the product link in the main fragment either way.
                                if (mainActivity.hasAppsFragment()) {
                                    mainActivity.showTab(MainActivity.Tab.HOME);
                                }

                                MainFragment.loadUrl(data.getString("productLink"), true);
                                return;
                            }
                            break;
                        case 1969271298:
                            if (type.equals("APPS_URL")) {
                                String productLink = data.getString("productLink");
                                String domain = data.getString("domain");
                                String icon = data.getString("icon");
                                // getBoolean needs "reload" to be present, and each getString
                                // above needs its key; any missing key throws out of the method
                                // before the fragment opens.
                                boolean reload = data.getBoolean("reload");
                                String product = "";
                                ((MainActivity) activity).openAppsFragment(product, productLink, domain, icon, reload);
                                return;
                            }
                            break;
                    }
                }

                Logger.INSTANCE.warn("Invalid Response: " + data.getString("type"));
            } else {
                Logger.INSTANCE.warn("Compare with dorvetia response has a failure status");
            }
        } catch (Throwable t) {
            // Any failure, checked or not, reaches the caller as the original throwable without
            // wrapping.
            throw sneakyThrow(t);
        }
    }

    public final void handleSidebarResponse(JSONObject sidebarJSON) throws JSONException {
        SidebarFragment.Companion.loadSidebarConfig(sidebarJSON);
    }

    public final void reportError(Throwable error) {
        ErrorReporting.report(error);
    }

    public final void handleLoginResponse(JSONObject response, DorvetiaApp.LoginApp currentLoginApp) {
        if (ResponseParser.INSTANCE.isSuccess(response)) {
            Logger.INSTANCE.info("Logged In Successfully");

            String token;
            String tokenType;
            String redirectUriString;
            try {
                JSONObject data = ResponseParser.INSTANCE.parse(response);
                // A missing token or token_type becomes an empty string. A missing redirect_uri
                // throws instead, is reported, and returns before any login state changes.
                token = data.optString("token", "");
                tokenType = data.optString("token_type", "");
                redirectUriString = data.getString("redirect_uri");
                Logger.INSTANCE.debug("Redirect URI " + redirectUriString);
            } catch (Exception e) {
                ErrorReporting.report(e);
                return;
            }

            MainFragment.loadHtml(AppConfig.loginScript(token, tokenType, redirectUriString));
            // Login state is set only after the script is loaded. The app is then stored by its
            // enum name, and onLoggedIn runs last, once the flag, app and preference are all in
            // place.
            DorvetiaApp.isLoggedIn = true;
            DorvetiaApp.loggedInApp = currentLoginApp;
            Logger.INSTANCE.debug("Current login app: %s", new Object[]{currentLoginApp});
            DorvetiaApp.putStringPref("current_logged_in_app", DorvetiaApp.loggedInApp.name());
            DorvetiaApp.onLoggedIn();
        } else {
            ErrorReporting.report(new Throwable("Response is either null or is\n returned with a non success status"));
        }
    }

    public final boolean isValidSuggestionsResponse(JSONObject response, VolleyError error) {
        // A network error takes priority, so the response is ignored even when it is non-null.
        if (error != null) {
            Logger.INSTANCE.warn("Error while fetching Search Results from Server: %s", error.toString());
            return false;
        } else if (!ResponseParser.INSTANCE.isSuccess(response)) {
            Logger.INSTANCE.warn("isValidSuggestionsResponse response is null or has a failure status");
            return false;
        } else {
            return true;
        }
    }

    public final boolean handleTrendingResponse(JSONObject response, VolleyError error) {
        Logger.INSTANCE.debug("Handle Trending Search Results Response called");
        if (error != null) {
            Logger.INSTANCE.warn("Error while fetching Trending Searches from Server: %s", error.toString());
            return false;
        } else if (ResponseParser.INSTANCE.isSuccess(response)) {
            try {
                // Stores the parsed data as a string plus the fetch time in milliseconds; a
                // JSONException here is only logged and the method still returns true.
                DorvetiaApp.putStringPref("TRENDING SEARCHES", ResponseParser.INSTANCE.parseData(response).toString());
                DorvetiaApp.putLongPref("TRENDING_SEARCHES_TIME", System.currentTimeMillis());
            } catch (Exception e) {
                // parseData can throw JSONException without declaring it; anything else propagates
                if (!(e instanceof JSONException)) {
                    throw e;
                }
                Logger.error(e);
            }

            return true;
        } else {
            Logger.INSTANCE.warn("Fetch trending search results response is \nnull or has a failure status");
            return false;
        }
    }

    public final void updateSidebarHash(String hash) {
        // Does nothing unless both the new hash and the stored one are non-empty. For example,
        // with "ab" stored, "xab" contains it so nothing changes, while "cd" replaces it and
        // refetches the left sidebar config.
        if (!StringUtils.isEmpty(hash) && !StringUtils.isEmpty(DorvetiaApp.getStringPref("sidebar_hash"))) {
            if (!StringsKt.contains(hash, DorvetiaApp.getStringPref("sidebar_hash"), false)) {
                DorvetiaApp.putStringPref("sidebar_hash", hash);
                DorvetiaApi.INSTANCE.fetchLeftSidebarConfig();
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}

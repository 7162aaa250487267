/*
 * Builds backend URLs and unpacks the backend's JSON answers. url joins the configured or default
 * base, the /api/app/ prefix and a path, then appends encoded name/value pairs; each public getter
 * names one endpoint and its parameters. getInstallId creates a random id once and stores it in
 * the settings so later URLs reuse it. isSuccess checks the status field, while the data readers
 * expect a "data" member and throw when it is missing or of the wrong type.
 */
package unnamed;

import android.net.Uri;

import com.dorvetia.main.AppLinks;
import com.dorvetia.main.DorvetiaApp;

import java.util.UUID;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend API's URLs and the reading of its answers ({"status": "success", "data": ...}).
 * The API base URL is the setting "api_base_url", by default the site.
 */
public final class ResponseParser {
   public static final ResponseParser INSTANCE = new ResponseParser();

   private ResponseParser() {
   }

   private static String url(String path, String... params) {
      String base = DorvetiaApp.getSetting("api_base_url");
      StringBuilder url = new StringBuilder(StringUtils.isEmpty(base) ? AppLinks.getBaseUrl() : base).append("/api/app/").append(path);
      // params are read in pairs, name then value, so callers pass an even count. For example,
      // url("search", "q", "a b") gives base + /api/app/search?q=a%20b. A null value becomes an
      // empty string, but names are appended unencoded.
      for (int i = 0; i < params.length; i += 2) {
         url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(Uri.encode(params[i + 1] == null ? "" : params[i + 1]));
      }
      return url.toString();
   }

   public static String getSearchUrl(String query) {
      return url("search", "q", query);
   }

   public static String getTrendingSearchesUrl() {
      return url("trending_searches");
   }

   public static String getSidebarConfigUrl() {
      return url("sidebar_config");
   }

   public static String getFacebookLoginUrl() {
      return url("login/facebook");
   }

   public static String getGoogleLoginUrl(String authCode) {
      return url("login/google", "auth_code", authCode);
   }

   public static String getInstallDataUrl(String referrer) {
      return url("install", "install_id", getInstallId(), "device_id", DorvetiaApp.getAndroidDeviceId(), "app_version", DorvetiaApp.getVersionName(), "referrer", referrer);
   }

   public static String getPushReportUrl() {
      return url("push_report", "install_id", getInstallId());
   }

   public static String getGcmRegisterUrl() {
      return url("gcm_register");
   }

   public static String getPreferenceUrl(String key, String value) {
      return url("preference", "install_id", getInstallId(), "key", key, "value", value);
   }

   public static String getCompareUrl() {
      return url("compare");
   }

   /**
    * Synchronized so two threads on first use cannot each create and store a different id.
    */
   public static synchronized String getInstallId() {
      String id = DorvetiaApp.getSetting("install_id");
      if (StringUtils.isEmpty(id)) {
         id = UUID.randomUUID().toString();
         DorvetiaApp.setSetting("install_id", id);
      }
      return id;
   }

   public static boolean isSuccess(JSONObject response) {
      // A null response, or any status other than "success", counts as failure.
      return response != null && "success".equals(response.optString("status"));
   }

   public static JSONObject getData(JSONObject response) throws JSONException {
      return response.getJSONObject("data");
   }

   public static JSONObject parse(JSONObject response) throws JSONException {
      return getData(response);
   }

   // Kotlin callers and the trending handler expect no checked exception here.
   @SneakyThrows
   public static JSONArray getArray(JSONObject response) {
      // A missing or non-array data member still throws JSONException, which @SneakyThrows
      // rethrows unchecked.
      return response.getJSONArray("data");
   }

   public static JSONArray parseData(JSONObject response) {
      return getArray(response);
   }
}

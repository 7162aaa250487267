/*
 * Sends app requests through one shared Volley RequestQueue, built from the application context
 * when the class initializes. Each public method asks ResponseParser for a URL, wraps it in a
 * DorvetiaRequest with an optional JSON body, and enqueues it with a pair of private static
 * callbacks that log, store settings or pass results on. The install-data and install-referrer
 * flows share the DorvetiaApp in-flight flags and the INSTALL_REFERRER_URL setting, which their
 * callbacks clear or update. Every response first passes through parseNetworkResponse, which
 * forwards the sidebar_hash header before the JSON body is parsed.
 */
package unnamed;

import com.dorvetia.main.AppLinks;
import com.dorvetia.main.DorvetiaApp;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONObject;

public final class DorvetiaApi {
   /**
    * Single shared instance; the private constructor keeps it the only one.
    */
   public static final DorvetiaApi INSTANCE = new DorvetiaApi();
   private static final RequestQueue requestQueue;

   static {
      // Created once when the class initializes, so DorvetiaApp.getAppContext() must already
      // return a context by the first access.
      requestQueue = Volley.newRequestQueue(DorvetiaApp.getAppContext());
   }

   private DorvetiaApi() {
   }

   /**
    * Success passes the JSON with a null error and the error variant does the reverse, so the
    * handler can tell the outcome by which argument is null.
    */
   private static final void notifySearchSuccess(Function2<? super JSONObject, ? super VolleyError, Unit> responseHandler, JSONObject data) {
      Intrinsics.checkNotNullParameter(responseHandler, "$responseHandler");
      responseHandler.invoke(data, null);
   }

   private static final void notifySearchError(Function2<? super JSONObject, ? super VolleyError, Unit> responseHandler, VolleyError error) {
      Intrinsics.checkNotNullParameter(responseHandler, "$responseHandler");
      responseHandler.invoke(null, error);
   }

   /**
    * Same null-argument convention as the search callbacks, used here for trending searches.
    */
   private static final void notifyTrendingSuccess(Function2<? super JSONObject, ? super VolleyError, Unit> responseHandler, JSONObject data) {
      Intrinsics.checkNotNullParameter(responseHandler, "$responseHandler");
      responseHandler.invoke(data, null);
   }

   private static final void notifyTrendingError(Function2<? super JSONObject, ? super VolleyError, Unit> responseHandler, VolleyError error) {
      Intrinsics.checkNotNullParameter(responseHandler, "$responseHandler");
      responseHandler.invoke(null, error);
   }

   /**
    * Only a response that ResponseParser accepts as successful is unpacked, and exceptions from
    * extracting or handling the data are logged rather than rethrown to the request queue.
    */
   private static final void handleSidebarConfig(JSONObject response) {
      ResponseParser parser = ResponseParser.INSTANCE;
      if (!parser.isSuccess(response)) {
         Logger.INSTANCE.error("getLeftSidebarConfig response is either null\n or returned with non success status");
      } else {
         try {
            JSONObject data = parser.getData(response);
            DorvetiaResponseHandler.INSTANCE.handleSidebarResponse(data);
         } catch (Exception e) {
            Logger.INSTANCE.exception(e);
         }

      }
   }

   private static final void logSidebarError(VolleyError error) {
      Logger.INSTANCE.exception(error);
   }

   /**
    * Logs the whole response, then passes it on as a Facebook login; any exception goes to
    * reportError instead of escaping the callback.
    */
   private static final void handleFacebookLogin(JSONObject response) {
      try {
         Logger.INSTANCE.debug("Fb login response: %s", response.toString());
         DorvetiaResponseHandler.INSTANCE.handleLoginResponse(response, DorvetiaApp.LoginApp.FACEBOOK_LOGIN);
      } catch (Exception e) {
         DorvetiaResponseHandler.INSTANCE.reportError(e);
      }

   }

   /**
    * Intrinsics.checkNotNull throws NullPointerException if a null error arrives, before anything
    * is reported.
    */
   private static final void reportLoginError(VolleyError error) {
      DorvetiaResponseHandler handler = DorvetiaResponseHandler.INSTANCE;
      Intrinsics.checkNotNull(error);
      handler.reportError(error);
   }

   /**
    * Passes the response on as a Google login without catching exceptions from the handler.
    */
   private static final void handleGoogleLogin(JSONObject response) {
      DorvetiaResponseHandler.INSTANCE.handleLoginResponse(response, DorvetiaApp.LoginApp.GOOGLE_LOGIN);
   }

   private static final void reportGoogleLoginError(VolleyError error) {
      DorvetiaResponseHandler handler = DorvetiaResponseHandler.INSTANCE;
      Intrinsics.checkNotNull(error);
      handler.reportError(error);
   }

   /**
    * Skips when a send is already in flight, or when the version is unchanged and
    * INSTALL_DATA_SENT is set. A new version builds the URL from INSTALL_REFERRER and clears
    * INSTALL_DATA_SENT. An unchanged version reuses INSTALL_REFERRER_URL, or builds a URL from an
    * empty referrer when that setting is blank. An empty URL ends the attempt as if it were sent;
    * otherwise the URL is saved and a GET is queued.
    */
   private final void sendInstallData() {
      Logger.INSTANCE.debug("Sending Install Data");
      boolean isSameVersion = DorvetiaApp.isSameAppVersion();
      // && binds tighter than ||, so an in-flight send always skips, while a finished send skips
      // only on the same version.
      if (DorvetiaApp.isSendingInstallData || isSameVersion && DorvetiaApp.getBooleanSetting("INSTALL_DATA_SENT", false)) {
         Logger.INSTANCE.debug("App is updated and install data is sent");
      } else {
         // Set before any request so that a repeated call skips; each exit path below clears it
         // again, either directly or in a callback.
         DorvetiaApp.isSendingInstallData = true;
         String url;
         if (!isSameVersion) {
            Logger.INSTANCE.info("New App Version");
            url = ResponseParser.INSTANCE.getInstallDataUrl(DorvetiaApp.getSetting("INSTALL_REFERRER"));
            // Cleared so that a failed request leaves this version marked unsent and a later call
            // tries again.
            DorvetiaApp.setBooleanSetting("INSTALL_DATA_SENT", false);
         } else {
            url = DorvetiaApp.getSetting("INSTALL_REFERRER_URL");
            if (StringUtils.isBlank(url)) {
               url = ResponseParser.INSTANCE.getInstallDataUrl("");
            }
         }

         if (url.length() == 0) {
            Logger.INSTANCE.error("Url is empty in sendInstallData");
            // No request can be made, so the attempt is recorded as done and the in-flight flag is
            // released.
            DorvetiaApp.setBooleanSetting("INSTALL_DATA_SENT", true);
            DorvetiaApp.onInstallDataSent();
            DorvetiaApp.isSendingInstallData = false;
         } else {
            // Saved before queuing, so a later sendInstallReferrer call with a null URL picks up
            // this same address.
            DorvetiaApp.setSetting("INSTALL_REFERRER_URL", url);
            Logger.INSTANCE.info("URL FOR INSTALL DATA : %s", url);
            (new DorvetiaApi.DorvetiaRequest(url, null, response -> handleInstallDataResponse((JSONObject) response), error -> logInstallDataError(error))).enqueue();
         }
      }
   }

   /**
    * The in-flight flag is released first, so either outcome allows a new attempt. On success the
    * install time is set only while it is still 0: a data time of 42 gives 42, a missing time key
    * gives 1, and a failed data extraction also gives 1.
    */
   private static final void handleInstallDataResponse(JSONObject response) {
      DorvetiaApp.isSendingInstallData = false;
      ResponseParser parser = ResponseParser.INSTANCE;
      if (!parser.isSuccess(response)) {
         Logger.INSTANCE.error("sendInstallData response is either null\n or returned with non success status");
      } else {
         Logger.INSTANCE.info("Sent Install Data");
         DorvetiaApp.setBooleanSetting("INSTALL_DATA_SENT", true);
         DorvetiaApp.onInstallDataSent();
         if (DorvetiaApp.getInstallTime() == 0) {
            try {
               DorvetiaApp.setInstallTime(parser.getData(response).optInt("time", 1));
            } catch (Exception e) {
               Logger.INSTANCE.exception(e);
               DorvetiaApp.setInstallTime(1);
            }
         }

      }
   }

   /**
    * Releases the flag without setting INSTALL_DATA_SENT, so a later sendInstallData call retries.
    */
   private static final void logInstallDataError(VolleyError error) {
      DorvetiaApp.isSendingInstallData = false;
      Logger.INSTANCE.exception(error);
   }

   /**
    * Both flags are released on any response, but INSTALL_REFERRER_PENDING is cleared only on
    * success, so a rejected response leaves the referrer pending.
    */
   private static final void handleInstallReferrerResponse(JSONObject response) {
      DorvetiaApp.isSendingInstallData = false;
      DorvetiaApp.isSendingInstallReferrer = false;
      if (!ResponseParser.INSTANCE.isSuccess(response)) {
         Logger.INSTANCE.error("sendInstallReferrer response is either null\n or returned with non success status");
      } else {
         Logger.INSTANCE.info("Sent Install Referrer");
         DorvetiaApp.setBooleanSetting("INSTALL_REFERRER_PENDING", false);
      }
   }

   /**
    * A network failure releases both flags and leaves INSTALL_REFERRER_PENDING set for a later
    * attempt.
    */
   private static final void logInstallReferrerError(VolleyError error) {
      DorvetiaApp.isSendingInstallData = false;
      DorvetiaApp.isSendingInstallReferrer = false;
      Logger.INSTANCE.exception(error);
   }

   private static final void logPushReportSent(JSONObject response) {
      Logger.INSTANCE.debug("Push Notification Report sent successfully");
   }

   private static final void logPushReportError(VolleyError error) {
      Logger.INSTANCE.exception(error);
   }

   /**
    * The token is stored in GCM_REGISTERED only after a successful response, so sendGcmToken sends
    * it again after a failure.
    */
   private static final void handleGcmTokenResponse(String token, JSONObject response) {
      Intrinsics.checkNotNullParameter(token, "$token");
      if (!ResponseParser.INSTANCE.isSuccess(response)) {
         Logger.INSTANCE.error("GCM registering API request response is either null or\n returned with non success status");
      } else {
         Logger.INSTANCE.info("GCM Token Sent Successfully");
         DorvetiaApp.setSetting("GCM_REGISTERED", token);
      }
   }

   private static final void logGcmTokenError(VolleyError error) {
      Logger.INSTANCE.exception(error);
   }

   private static final void logPushStatusSent(String value, JSONObject response) {
      Intrinsics.checkNotNullParameter(value, "$value");
      Logger.INSTANCE.debug("[API] Push notifications " + value);
   }

   private static final void logPushStatusError(VolleyError error) {
      Logger.INSTANCE.exception(error);
   }

   /**
    * Also used by DorvetiaRequest.enqueue, so every request made in this class shares this queue.
    */
   public static final RequestQueue getRequestQueue() {
      return requestQueue;
   }

   private static final void handleCompareResponse(JSONObject response) {
      DorvetiaResponseHandler.INSTANCE.handleCompareResponse(response);
   }

   private static final void logCompareError(VolleyError error) {
      Logger.INSTANCE.error("Error in compareWithDorvetia: %s", error.getMessage());
   }

   /**
    * Install data goes first because it can save INSTALL_REFERRER_URL synchronously, and the
    * following null-URL referrer call then reuses that address.
    */
   public final void sendPendingInstallData() {
      this.sendInstallData();
      this.sendInstallReferrer(null);
   }

   /**
    * Sends a GET built from the query; the handler gets (json, null) on success and (null, error)
    * on failure.
    */
   public final void searchProducts(String query, Function2<? super JSONObject, ? super VolleyError, Unit> responseHandler) {
      Intrinsics.checkNotNullParameter(query, "query");
      Intrinsics.checkNotNullParameter(responseHandler, "responseHandler");
      Logger.INSTANCE.debug("Fetching Search Results");
      String url = ResponseParser.INSTANCE.getSearchUrl(query);
      (new DorvetiaApi.DorvetiaRequest(url, null, response -> notifySearchSuccess(responseHandler, (JSONObject) response), error -> notifySearchError(responseHandler, error))).enqueue();
   }

   public final void fetchTrendingSearches(Function2<? super JSONObject, ? super VolleyError, Unit> responseHandler) {
      Intrinsics.checkNotNullParameter(responseHandler, "responseHandler");
      Logger.INSTANCE.debug("Fetching Trending Searches");
      String url = ResponseParser.getTrendingSearchesUrl();
      (new DorvetiaApi.DorvetiaRequest(url, null, response -> notifyTrendingSuccess(responseHandler, (JSONObject) response), error -> notifyTrendingError(responseHandler, error))).enqueue();
   }

   /**
    * The response is handled by handleSidebarConfig, while the sidebar hash itself arrives through
    * the response header in parseNetworkResponse.
    */
   public final void fetchLeftSidebarConfig() {
      String url = ResponseParser.INSTANCE.getSidebarConfigUrl();
      (new DorvetiaApi.DorvetiaRequest(url, null, response -> handleSidebarConfig((JSONObject) response), error -> logSidebarError(error))).enqueue();
   }

   public final void loginWithFacebook(String accessToken) {
      Intrinsics.checkNotNullParameter(accessToken, "accessToken");
      // The POST body is {"access_token": accessToken}; having a non-null body is what selects
      // POST.
      Map params = MapsKt.hashMapOf(new Pair[]{TuplesKt.to("access_token", accessToken)});
      String url = ResponseParser.INSTANCE.getFacebookLoginUrl();
      (new DorvetiaApi.DorvetiaRequest(url, new JSONObject(params), response -> handleFacebookLogin((JSONObject) response), error -> reportLoginError(error))).enqueue();
   }

   public final void loginWithGoogle(String authCode) {
      Intrinsics.checkNotNullParameter(authCode, "authCode");
      Logger.INSTANCE.debug("Login with google server called");
      String url = ResponseParser.INSTANCE.getGoogleLoginUrl(authCode);
      DorvetiaApi.DorvetiaRequest request = new DorvetiaApi.DorvetiaRequest(url, null, response -> handleGoogleLogin((JSONObject) response), error -> reportGoogleLoginError(error));
      // Uses a 10000 ms initial timeout, at most one retry and a backoff multiplier of 1.0.
      request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
      request.enqueue();
   }

   /**
    * Runs only when no referrer send is in flight and INSTALL_REFERRER_PENDING is set. A null
    * referralUrl falls back to the saved INSTALL_REFERRER_URL, then to a URL built from an empty
    * referrer. An empty URL clears both flags and the pending setting without making a request;
    * any other value is saved and requested with GET.
    */
   public final void sendInstallReferrer(String referralUrl) {
      Logger.INSTANCE.debug("Sending Install Referrer");
      if (!DorvetiaApp.isSendingInstallReferrer && DorvetiaApp.getBooleanSetting("INSTALL_REFERRER_PENDING", false)) {
         // Also sets isSendingInstallData, which makes sendInstallData skip until a referrer
         // callback clears it.
         DorvetiaApp.isSendingInstallData = true;
         DorvetiaApp.isSendingInstallReferrer = true;
         String url = referralUrl;
         if (referralUrl == null) {
            url = DorvetiaApp.getSetting("INSTALL_REFERRER_URL");
            if (StringUtils.isBlank(url)) {
               url = ResponseParser.INSTANCE.getInstallDataUrl("");
            }
         }

         if (url != null && url.length() == 0) {
            Logger.INSTANCE.error("Url is empty in sendInstallReferrer");
            DorvetiaApp.isSendingInstallData = false;
            DorvetiaApp.isSendingInstallReferrer = false;
            DorvetiaApp.setBooleanSetting("INSTALL_REFERRER_PENDING", false);
         } else {
            DorvetiaApp.setSetting("INSTALL_REFERRER_URL", url);
            Logger.INSTANCE.info("URL FOR INSTALL REFERRER : %s", url);
            (new DorvetiaApi.DorvetiaRequest(url, null, response -> handleInstallReferrerResponse((JSONObject) response), error -> logInstallReferrerError(error))).enqueue();
         }
      } else {
         Logger.Tree logger = Logger.INSTANCE;
         String message;
         // When both conditions block the send, the in-flight message is the one logged.
         if (DorvetiaApp.isSendingInstallReferrer) {
            message = "sending install referrer is true";
         } else {
            message = "Install referrer pending is false";
         }

         logger.debug(message);
      }
   }

   public final void sendPushReport() {
      String url = ResponseParser.INSTANCE.getPushReportUrl();
      (new DorvetiaApi.DorvetiaRequest(url, null, response -> logPushReportSent((JSONObject) response), error -> logPushReportError(error))).enqueue();
   }

   /**
    * Blank tokens, and tokens equal to the stored GCM_REGISTERED value, send nothing. Otherwise a
    * POST carries the old and new tokens together with the install and device ids. The stored
    * value changes only in handleGcmTokenResponse.
    */
   public final void sendGcmToken(String token) {
      Intrinsics.checkNotNullParameter(token, "token");
      if (StringUtils.isBlank(token)) {
         Logger.INSTANCE.error("FirebaseMessagingService server token empty");
      } else {
         Logger.INSTANCE.info("Refreshed token received: " + token);
         String oldToken = DorvetiaApp.getSetting("GCM_REGISTERED");
         Logger.INSTANCE.info("Old token: " + oldToken);
         if (Intrinsics.areEqual(token, oldToken)) {
            Logger.INSTANCE.debug("New token same as previous token");
         } else {
            Pair previousTokenPair = TuplesKt.to("previousToken", oldToken);
            Pair gcmTokenPair = TuplesKt.to("gcm_token", token);
            ResponseParser parser = ResponseParser.INSTANCE;
            Pair installIdPair = TuplesKt.to("install_id", parser.getInstallId());
            Pair devicePair;
            devicePair = TuplesKt.to("device_id", DorvetiaApp.getAndroidDeviceId());
            Map params = MapsKt.hashMapOf(new Pair[]{previousTokenPair, gcmTokenPair, installIdPair, devicePair});
            JSONObject jsonObject = new JSONObject(params);
            String url = parser.getGcmRegisterUrl();
            (new DorvetiaApi.DorvetiaRequest(url, jsonObject, response -> handleGcmTokenResponse(token, (JSONObject) response), error -> logGcmTokenError(error))).enqueue();
         }
      }
   }

   public final void setPushNotifications(boolean enabled) {
      // The same enabled or disabled word goes into both the preference URL and the log message.
      String url = ResponseParser.INSTANCE.getPreferenceUrl("push_status", enabled ? "enabled" : "disabled");
      String value = enabled ? "enabled" : "disabled";
      (new DorvetiaApi.DorvetiaRequest(url, null, response -> logPushStatusSent(value, (JSONObject) response), error -> logPushStatusError(error))).enqueue();
   }

   /**
    * Sends a POST with {"sharedPageData": sharedText} and the same 10000 ms, one-retry policy as
    * the Google login.
    */
   public final void compareWithDorvetia(String sharedText) {
      Intrinsics.checkNotNullParameter(sharedText, "sharedText");
      Logger.INSTANCE.debug("Compare with dorvetia called with sharedText: %s", sharedText);
      JSONObject requestBody = new JSONObject(MapsKt.mapOf(TuplesKt.to("sharedPageData", sharedText)));
      String url = ResponseParser.INSTANCE.getCompareUrl();
      DorvetiaApi.DorvetiaRequest request = new DorvetiaApi.DorvetiaRequest(url, requestBody, response -> handleCompareResponse((JSONObject) response), error -> logCompareError(error));
      request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
      request.enqueue();
   }

   /**
    * JsonObjectRequest that adds the app headers, captures the sidebar hash and offers a shortcut
    * onto the shared queue.
    */
   public static final class DorvetiaRequest extends JsonObjectRequest {
      // Requests with a body are sent as POST, the others as GET.
      public DorvetiaRequest(String url, JSONObject requestBody, Response.Listener responseListener, Response.ErrorListener errorListener) {
         super(requestBody == null ? Request.Method.GET : Request.Method.POST, url, requestBody, responseListener, errorListener);
      }

      @Override
      protected Response parseNetworkResponse(NetworkResponse response) {
         String hash = null;
         Integer statusCode;
         if (response != null) {
            statusCode = response.statusCode;
         } else {
            statusCode = null;
         }

         Logger.INSTANCE.info("Status code : %s", statusCode);
         DorvetiaResponseHandler handler = DorvetiaResponseHandler.INSTANCE;
         if (response != null) {
            Map headers = response.headers;
            if (headers != null) {
               hash = (String)headers.get("sidebar_hash");
            }
         }

         handler.updateSidebarHash(hash);
         Response parsed = super.parseNetworkResponse(response);
         Intrinsics.checkNotNullExpressionValue(parsed, "parseNetworkResponse(...)");
         return parsed;
      }

      public final void enqueue() {
         DorvetiaApi.getRequestQueue().add(this);
      }

      @Override
      public Map getHeaders() {
         Map headers = AppLinks.getAppHeaders();
         Intrinsics.checkNotNullExpressionValue(headers, "getHeaders(...)");
         return headers;
      }
   }
}

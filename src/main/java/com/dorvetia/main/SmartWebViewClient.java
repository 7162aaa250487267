/*
 * WebViewClient for SmartWebView that tracks the page being loaded, clears back history for
 * user-initiated navigations, and passes load failures to a ConnectionStateListener.
 * shouldOverrideUrlLoading leaves data: and javascript: URLs to the default handling, stops at
 * URLs the intent handler takes, and reloads the rest with the app headers while showing progress.
 * Both error callbacks end in one handler, which swaps the no-internet panel and web view and,
 * when the current page failed, blanks the view and marks it not connected. The page callbacks
 * then do nothing until a later intercepted load clears that flag.
 */
package com.dorvetia.main;

import android.graphics.Bitmap;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.StringUtils;
import unnamed.Logger;
import unnamed.ConnectionStateListener;

public abstract class SmartWebViewClient extends WebViewClient {

   /**
    * Set only in onPageStarted for shop-site pages; compared with the failing URL to decide
    * whether the current page failed.
    */
   private static String lastPageUrl = "";
   /**
    * Static but assigned in the constructor, so each new client replaces the listener used by
    * every instance.
    */
   private static ConnectionStateListener listener;

   SmartWebViewClient(ConnectionStateListener listener) {
      this.listener = listener;
   }

   /**
    * Returns true when IntentHandlerActivity takes the URL; otherwise the app's URL listener is
    * told about the load and false lets the caller go on loading it.
    */
   static boolean tryHandleIntent(String url) {
      if (IntentHandlerActivity.handleUrl(url)) {
         MainFragment.hideProgressBar();
         return true;
      }

      DorvetiaApp.getUrlListener().onUrlLoading(DorvetiaApp.getInstance(), url);
      return false;
   }

   @Override
   public void onPageFinished(WebView view, String url) {
      SmartWebView webView = (SmartWebView) view;
      if (webView.isNotConnected()) {
         return;
      }
      // The flag is consumed here, so history is cleared once per user-initiated navigation and
      // back cannot return past it.
      if (webView.userInitiated) {
         webView.userInitiated = false;
         webView.clearHistory();
      }
      super.onPageFinished(view, url);
   }

   @Override
   public void onPageStarted(WebView view, String initialUrl, Bitmap favicon) {
      SmartWebView webView = (SmartWebView) view;
      if (webView.isNotConnected()) {
         return;
      }
      if (webView.userInitiated) {
         webView.clearHistory();
      }
      // Only URLs containing "shopsite.example" update the current URL and lastPageUrl below.
      if (!initialUrl.contains("shopsite.example")) {
         return;
      }

      // Any page other than the home page resets the home navigation counter.
      String trimmedUrl = StringUtils.trimChars(initialUrl, "/");
      if (!trimmedUrl.equals(AppLinks.getBaseUrl())) {
         SmartWebView.setConsecutiveGoToHomes(0);
      }

      webView.setCurrentUrl(initialUrl);
      lastPageUrl = initialUrl;
      super.onPageStarted(webView, initialUrl, favicon);
   }

   @Override
   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      Logger.d(
         "Error occurred for failing url: %s, error code: %s, error description: %s and URL in the web view: %s",
         failingUrl, errorCode, description, view.getUrl()
      );
      // A null URL is treated as empty so the comparisons below cannot throw.
      String webViewUrl = view.getUrl();
      if (webViewUrl == null) {
         webViewUrl = "";
      }
      if (!DorvetiaApp.isConnected()) {
         listener.showNoInternet();
      } else {
         listener.showWebView();
      }
      // The view is only blanked when the failure concerns the page in view, the last shop page
      // started, or data: content in view; other failures just swap the panel and hide the
      // progress bar. The stop and blank steps are each guarded, so one throwing still lets the
      // view be marked not connected.
      if (webViewUrl.equals(failingUrl) || lastPageUrl.equals(failingUrl) || webViewUrl.contains("data:")) {
         try {
            view.stopLoading();
         } catch (Exception e) {
            Logger.d("Exception onReceivedErr: %s", e.getMessage());
         }
         try {
            view.loadUrl(AppLinks.blankUrl());
         } catch (Exception e) {
            Logger.d("Here onReceivedErr: %s", e.getMessage());
         }
         SmartWebView webView = (SmartWebView) view;
         webView.setNotConnected(true);
         listener.showNoInternet();
         DorvetiaApp.onConnectionError();
      }

      MainFragment.hideProgressBar();
   }

   @Override
   public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Subresource failures are ignored; only main-frame errors reach the handler above.
      if (!request.isForMainFrame()) {
         return;
      }
      String failingUrl = request.getUrl().toString();
      int errorCode = error.getErrorCode();
      String description = error.getDescription().toString();
      onReceivedError(view, errorCode, description, failingUrl);
   }

   @Override
   public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
      // Credentials are given only when the current page and the requesting host are both the
      // store site; any other request is neither proceeded nor cancelled.
      String url = view.getUrl();
      if (url == null) {
         return;
      }
      if (url.startsWith("https://www.store.example") && host.equals("www.store.example")) {
         handler.proceed("att", "YOUR_HTTP_AUTH_PASSWORD");
      }
   }

   @Override
   public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // The default handling returns false, so the WebView loads these URLs itself.
      if (url.startsWith("data:") || url.startsWith("javascript:")) {
         MainFragment.hideProgressBar();
         return super.shouldOverrideUrlLoading(view, url);
      }

      if (tryHandleIntent(url)) {
         MainFragment.hideProgressBar();
         return true;
      }

      MainFragment.showProgressBar();
      SmartWebView webView = (SmartWebView) view;
      // Clears the not-connected flag set by onReceivedError, so the page callbacks work again for
      // this load.
      webView.setNotConnected(false);

      webView.setCurrentUrl(url);
      // Loading here with the app headers and returning true replaces the WebView's own load, so
      // every intercepted navigation carries those headers.
      view.loadUrl(url, AppLinks.getAppHeaders());
      return true;
   }
}

/*
 * Hosts the app's web view inside a swipe-to-refresh layout, with a progress bar and a no-internet
 * panel that swap visibility with the web view. The web view, progress bar and current URL are
 * static, so other classes call loadUrl, navigateTo, runScript and the progress-bar methods
 * without a fragment reference; these skip the web-view work while it is null, before onCreateView
 * and after onDestroy. createContentView builds and configures the view, installs a
 * SmartWebViewClient for connection errors and a chrome client for progress and file picking, then
 * loads the remembered URL. File picks return through onActivityResult with request code 1 and
 * answer the stored callback once.
 */
package com.dorvetia.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import org.json.JSONObject;

import unnamed.FragmentHost;
import unnamed.StringUtils;
import unnamed.Logger;
import unnamed.ConnectionStateListener;
import unnamed.AppConfig;
import unnamed.NavigationCallback;

public class MainFragment extends Fragment implements ConnectionStateListener, NavigationCallback, BaseWebView.SwipeRefreshToggle {

   /**
    * Static so the static show and hide methods can reach it; set in createContentView and cleared
    * in onDestroy.
    */
   private static SmoothProgressBar progressBar;

   private FragmentHost listener;
   /**
    * Assigned in createContentView and nulled in onDestroy; every static entry point reads it into
    * a local before use.
    */
   public static SmartWebView webView;
   /**
    * Last http URL recorded by updateCurrentUrl; being static, it survives view recreation and is
    * what createContentView loads.
    */
   private static String currentUrl = AppLinks.getBaseUrl();
   static boolean loadedFlag = false;
   static boolean resumedFlag = true;
   static boolean shareEnabled = false;

   private View noInternetView;

   /**
    * Set by onShowFileChooser and answered, then cleared, in onActivityResult.
    */
   private ValueCallback fileCallback;
   private SwipeRefreshLayout swipeRefresh;

   /**
    * The given bundle is nested under the "bundle" key of the fragment arguments, not merged into
    * them.
    */
   public MainFragment(Bundle data) {
      Bundle args = new Bundle();
      args.putBundle("bundle", data);
      setArguments(args);
   }

   static void setFileCallback(MainFragment fragment, ValueCallback callback) {
      fragment.fileCallback = callback;
   }

   public static void runScript(String script) {
      SmartWebView smartView = webView;
      if (smartView == null) {
         return;
      }
      smartView.evaluateScript(script);
   }

   public static String getCurrentUrl() {
      return StringUtils.isNotEmpty(currentUrl) ? currentUrl : AppLinks.getBaseUrl();
   }

   private void onRetryClick(View view) {
      reloadCurrentPage();
   }

   /**
    * Only acts when the host is MainActivity with an apps fragment. Scrolling down below the top
    * hides the FAB and scrolling up shows it; for example oldsy 40 to sy 60 hides it, and 60 to 30
    * shows it again.
    */
   private void onWebViewScrolled(WebView v, int sx, int sy, int oldsx, int oldsy) {
      FragmentActivity activity = getActivity();
      if (activity instanceof MainActivity) {
         MainActivity mainActivity = (MainActivity) activity;
         if (!mainActivity.hasAppsFragment()) {
            return;
         }

         if (sy > oldsy && sy > 0) {
            mainActivity.setFabVisible(false);
         }
         if (sy < oldsy) {
            mainActivity.setFabVisible(true);
         }
      }
   }

   /**
    * The swipe spinner is stopped right away; load progress is shown by the separate progress bar
    * instead.
    */
   private void onRefresh() {
      reloadCurrentPage();
      swipeRefresh.setRefreshing(false);
   }

   /**
    * The URL is recorded before the null check, so even with no web view it becomes the page
    * createContentView loads later.
    */
   public static void loadUrl(String url, boolean recordHistory) {
      updateCurrentUrl(url);
      SmartWebView smartView = webView;
      if (smartView == null) {
         return;
      }
      smartView.loadUrlInternal(url, recordHistory);
   }

   /**
    * javascript: URLs are loaded directly without touching currentUrl. Other URLs are recorded and
    * then opened from inside the page: the script calls window.$smNavigate when the page defines
    * it and otherwise sets location.href, and JSONObject.quote turns the URL into a JavaScript
    * string literal. Setting userInitiated makes SmartWebViewClient clear the history when the
    * next page starts and finishes.
    */
   public static void navigateTo(String url, boolean recordHistory) {
      if (IntentHandlerActivity.handleUrl(url)) {
         return;
      }
      if (url == null) {
         return;
      }
      SmartWebView smartView = webView;
      if (smartView == null) {
         return;
      }
      if (url.startsWith("javascript:")) {
         smartView.loadUrlInternal(url, recordHistory);
         return;
      }
      updateCurrentUrl(url);
      if (recordHistory) {
         smartView.userInitiated = true;
      }
      smartView.evaluateScript("!function(){var n=" + JSONObject.quote(url) + ";try{window.$smNavigate?window.$smNavigate(n):window.location.href=n}catch(o){window.location.href=n}}()");
   }

   /**
    * URLs with data:, about:, chrome: or javascript: schemes are not reloaded through loadUrl;
    * they are decoded with AppConfig.decode and posted to the web view instead. Any other page
    * reloads without recording history.
    */
   private void reloadCurrentPage() {
      String currentPageUrl = AppLinks.getCurrentPageUrl();
      if (currentPageUrl.startsWith("data:")
         || currentPageUrl.startsWith("about:")
         || currentPageUrl.startsWith("chrome:")
         || currentPageUrl.startsWith("javascript:")) {
         loadHtml(AppConfig.decode(currentPageUrl));
         return;
      }
      loadUrl(currentPageUrl, false);
   }

   public static void loadHtml(String content) {
      if (webView != null) {
         if (StringUtils.isEmpty(content))
            return;

         webView.postJs(content);
      }
   }

   /**
    * An empty URL resets to the base URL; a URL not starting with "http" (which also covers https)
    * is ignored; a case-insensitive match with the current URL changes nothing. For example
    * "about:blank" leaves currentUrl as it was.
    */
   static void updateCurrentUrl(String url) {
      if (StringUtils.isEmpty(url)) {
         currentUrl = AppLinks.getBaseUrl();
         return;
      }
      if (!url.startsWith("http"))
         return;

      if (url.equalsIgnoreCase(getCurrentUrl())) {
         return;
      }

      currentUrl = url;
   }

   private View createContentView(LayoutInflater inflater, ViewGroup container) {
      View view = inflater.inflate(R.layout.fragment_main, container, false);
      noInternetView = view.findViewById(R.id.noInternetView);

      swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);
      progressBar = (SmoothProgressBar) view.findViewById(R.id.main_progress_bar);
      progressBar.setInterpolator(new AccelerateInterpolator());
      progressBar.setVisibility(View.INVISIBLE);
      ((Button) noInternetView.findViewById(R.id.try_again)).setOnClickListener(v -> onRetryClick(v));
      SmartWebView webView = new SmartWebView(getContext(), this, this);
      webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      webView.setBackgroundColor(Color.WHITE);
      swipeRefresh.addView(webView);

      // Assigns the static field, so from here on the static entry points act on this view.
      this.webView = webView;
      webView.setOnScrollChangedCallback((v, sx, sy, oldsx, oldsy) -> onWebViewScrolled(v, sx, sy, oldsx, oldsy));
      WebView.setWebContentsDebuggingEnabled(false);
      webView.stopLoading();
      webView.clearHistory();
      webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
      WebSettings webSettings = webView.getSettings();

      try {
         webSettings.setJavaScriptEnabled(true);
      } catch (Exception e) {
      }

      webSettings.setDomStorageEnabled(true);
      // Keeps the default user agent and lets AppLinks extend it.
      webSettings.setUserAgentString(AppLinks.appendUserAgent(webSettings.getUserAgentString()));
      String databasePath = DorvetiaApp.getInstance().getApplicationContext().getCacheDir().getPath();
      webSettings.setAllowFileAccess(true);
      webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      webSettings.setSaveFormData(false);
      webView.setWebViewClient(new SmartWebViewClient(this) {
         // Neither proceeds nor cancels, so the insecure load is not continued.
         @Override
         public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            error.getCertificate();
         }
      });
      webView.setWebChromeClient(new WebChromeClient() {

         @Override
         public void onProgressChanged(WebView v, int newProgress) {
            super.onProgressChanged(v, newProgress);
            // Reaching 100 percent hides the bar that shouldOverrideUrlLoading showed.
            if (newProgress >= 100) {
               MainFragment.hideProgressBar();
            }
         }

         // Returning false for a null callback means no chooser is shown. Returning true takes on
         // the duty to answer the callback, which onActivityResult does for request code 1, the
         // same code used for this image picker that allows several selections.
         @Override
         public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback,
            FileChooserParams fileChooserParams) {
            if (filePathCallback == null) {
               return false;
            }
            setFileCallback(MainFragment.this, filePathCallback);
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, 1);
            return true;
         }
      });
      webSettings.setDatabaseEnabled(true);

      // Exposes WebAppBridge to page scripts under the name Android.
      webView.addJavascriptInterface(new WebAppBridge(getActivity()), "Android");
      webView.requestFocus();
      // Loads the remembered URL, so a recreated view returns to the last recorded http page.
      loadUrl(getCurrentUrl(), false);
      swipeRefresh.setOnRefreshListener(() -> onRefresh());
      return view;
   }

   /**
    * Nothing is shown while DorvetiaApp reports no connection.
    */
   static void showProgressBar() {
      if (!DorvetiaApp.isConnected()) {
         return;
      }
      SmoothProgressBar progressBar = MainFragment.progressBar;
      if (progressBar != null) {
         progressBar.setVisibility(View.VISIBLE);
      }
   }

   static void hideProgressBar() {
      SmoothProgressBar bar = progressBar;
      if (bar != null) {
         bar.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * The view is detached from its parent before it is destroyed. Nulling the statics turns later
    * static calls into no-ops until a new view is created.
    */
   @Override
   public void onDestroy() {
      if (swipeRefresh != null && webView != null) {
         swipeRefresh.removeView(webView);
         webView.removeAllViews();
         webView.destroy();
      }
      webView = null;
      progressBar = null;
      super.onDestroy();
   }

   @Override
   public void onHiddenChanged(boolean hidden) {
      listener.updateVisibility(false);
      FragmentActivity activity = getActivity();
      if (activity instanceof MainActivity) {
         ((MainActivity) activity).updateToolbarVisibility();
      }
      super.onHiddenChanged(hidden);
   }

   @Override
   public void onResume() {
      resumedFlag = true;
      super.onResume();
   }

   /**
    * False when no layout exists yet, as well as when the panel is hidden.
    */
   public boolean isNoInternetVisible() {
      return noInternetView != null && noInternetView.getVisibility() == View.VISIBLE;
   }

   @Override
   public void showWebView() {
      if (noInternetView != null) {
         noInternetView.setVisibility(View.GONE);
         if (webView != null) {
            webView.setVisibility(View.VISIBLE);
         }
      }
   }

   @Override
   public void onNavigate() {
      showWebView();
   }

   /**
    * Skips setting the layout to a state it already has, and only logs if the layout has not been
    * created yet.
    */
   @Override
   public void setEnabled(boolean enabled) {
      if (swipeRefresh == null) {
         Logger.d("Swipe refresh layout null");
         return;
      }
      if (swipeRefresh.isEnabled() == enabled) {
         return;
      }
      swipeRefresh.setEnabled(enabled);
   }

   @Override
   public void showNoInternet() {
      if (noInternetView != null) {
         noInternetView.setVisibility(View.VISIBLE);
         if (webView != null) {
            webView.setVisibility(View.GONE);
         }
      }
   }

   /**
    * A ClipData result yields one URI per picked item, for example three images give a
    * three-element array, and a single pick comes through the data string. A cancel or missing
    * data answers null. The callback is always cleared afterwards, so each chooser request is
    * answered at most once.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 1) {
         if (fileCallback == null) {
            return;
         }
         Uri result = null;
         Uri[] results = null;

         if (resultCode == Activity.RESULT_OK && data != null) {
            if (data.getClipData() != null) {
               int numSelectedFiles = data.getClipData().getItemCount();
               results = new Uri[numSelectedFiles];
               for (int i = 0; i < numSelectedFiles; i++) {
                  results[i] = data.getClipData().getItemAt(i).getUri();
               }
               result = results[0];
               fileCallback.onReceiveValue(results);
            } else if (data.getDataString() != null) {
               result = Uri.parse(data.getDataString());
               results = new Uri[]{result};
               fileCallback.onReceiveValue(results);
            }
         } else {
            fileCallback.onReceiveValue(null);
         }
         fileCallback = null;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * A host that is not a FragmentHost is only logged, leaving listener null.
    */
   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      try {
         listener = (FragmentHost) context;
      } catch (Exception e) {
         Logger.d("Exception on attach of MainFragment: %s", e.getMessage());
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Keeps this instance across configuration changes, together with the static web view state.
      this.setRetainInstance(true);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);

      // Stays false until onResume sets it again.
      resumedFlag = false;
      return createContentView(inflater, container);
   }
}

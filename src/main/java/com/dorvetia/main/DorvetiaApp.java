/*
 * Holds app-wide state in static fields and offers static helpers that the rest of the app calls
 * without a reference to the Application. onCreate stores the instance and registers it for
 * activity lifecycle callbacks, which keep currentActivity updated. Any helper that goes through
 * instance or getAppContext therefore needs onCreate to have run first. All settings helpers,
 * including the many alias names, read and write one private SharedPreferences file. Link, dial,
 * email and share helpers build intents and pass them through startView, and the progress dialog
 * lives in one static slot so that hideProgress can dismiss it from anywhere.
 */
package com.dorvetia.main;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import unnamed.Logger;
import unnamed.StringUtils;

/**
 * The Application: app-wide state and the static helpers the rest of the app calls
 * (settings, current activity, connectivity, opening links, sharing, progress, login state).
 */
public class DorvetiaApp extends Application implements Application.ActivityLifecycleCallbacks {

	public enum LoginApp {
		FACEBOOK_LOGIN, GOOGLE_LOGIN
	}

	/** Told of every URL the web view is about to load. */
	public interface UrlListener {
		void onUrlLoading(Context context, String url);
	}

	/**
	 * Set in onCreate. getAppContext, getAppResources and prefs all dereference it, so they work
	 * only after the Application has been created.
	 */
	private static DorvetiaApp instance;
	/**
	 * Moved by onActivityCreated, onActivityStarted and onActivityResumed, so it follows whichever
	 * activity last reached one of those steps; showProgress attaches its dialog to it.
	 */
	private static Activity currentActivity;
	/**
	 * Set through setMainActivity and cleared in onActivityDestroyed. The connectivity helpers
	 * reach its networkReceiver through this field and do nothing while it is null.
	 */
	private static MainActivity mainActivity;
	/**
	 * At most one dialog is held: showProgress replaces it, and hideProgress dismisses it and sets
	 * this back to null.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Computed by initialize(). It is true while no app version has been saved, and it keeps that
	 * value until initialize runs again.
	 */
	private static boolean firstLaunch;
	private static String account;
	private static final EventTracker tracker = new EventTracker();
	/**
	 * Only logs each URL at debug level.
	 */
	private static final UrlListener urlListener = (context, url) -> Logger.d("Loading url: %s", url);

	/**
	 * This class sets it true in onActivityResumed and false only in onAppPaused; onActivityPaused
	 * leaves it unchanged.
	 */
	public static boolean isInForeground;
	public static boolean isSendingInstallData;
	public static boolean isSendingInstallReferrer;
	public static boolean isLoggedIn;
	public static LoginApp loggedInApp;
	public static String startupPayload;
	public static boolean startupHandled;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Registering before any activity exists lets the callbacks see the first activity's
		// onActivityCreated.
		registerActivityLifecycleCallbacks(this);
		// what the Firebase and Facebook init providers do in a merged build
		FirebaseApp.initializeApp(this);
		FacebookSdk.sdkInitialize(this);
	}

	public static DorvetiaApp getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	public static Resources getAppResources() {
		return instance.getResources();
	}

	/** Called once the main screen starts: notes whether this is the first start of the install. */
	public static void initialize() {
		// An empty saved version means onInstallDataSent has not run on this install.
		firstLaunch = StringUtils.isEmpty(getSavedAppVersion());
		// Has no effect while mainActivity is still null.
		refreshNetworkState();
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static MainActivity getMainActivity() {
		return mainActivity;
	}

	public static void setMainActivity(MainActivity activity) {
		mainActivity = activity;
	}

	public static void onAppPaused() {
		isInForeground = false;
	}

	public static EventTracker getTracker() {
		return tracker;
	}

	public static UrlListener getUrlListener() {
		return urlListener;
	}

	// Settings: one store behind every name the code uses

	private static SharedPreferences prefs() {
		// Every typed getter and setter uses this one file, so a key stored as a string and read
		// with getBoolean or getInt makes SharedPreferences throw ClassCastException.
		return instance.getSharedPreferences("dorvetia_settings", MODE_PRIVATE);
	}

	public static String getSetting(String key) {
		// A missing key reads as an empty string rather than null.
		return prefs().getString(key, "");
	}

	public static void setSetting(String key, String value) {
		// apply() writes to disk in the background, but the in-memory value changes at once, so a
		// read right after sees it.
		prefs().edit().putString(key, value).apply();
	}

	/**
	 * This and the next three getters are aliases of getSetting: every name reads the same keys.
	 */
	public static String getPref(String key) {
		return getSetting(key);
	}

	public static String getString(String key) {
		return getSetting(key);
	}

	public static String getStringPref(String key) {
		return getSetting(key);
	}

	public static String getPreference(String key) {
		return getSetting(key);
	}

	/**
	 * These five setters all forward to setSetting and write the same keys.
	 */
	public static void putPref(String key, String value) {
		setSetting(key, value);
	}

	public static void saveSetting(String key, String value) {
		setSetting(key, value);
	}

	public static void putString(String key, String value) {
		setSetting(key, value);
	}

	public static void putStringPref(String key, String value) {
		setSetting(key, value);
	}

	public static void putPreference(String key, String value) {
		setSetting(key, value);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return prefs().getBoolean(key, defaultValue);
	}

	public static void setBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	public static boolean getBooleanPref(String key, boolean defaultValue) {
		return getBoolean(key, defaultValue);
	}

	public static boolean getBooleanSetting(String key, boolean defaultValue) {
		return getBoolean(key, defaultValue);
	}

	public static void putBooleanPref(String key, boolean value) {
		setBoolean(key, value);
	}

	public static void setBooleanSetting(String key, boolean value) {
		setBoolean(key, value);
	}

	public static void putBooleanPreference(String key, boolean value) {
		setBoolean(key, value);
	}

	public static int getInt(String key, int defaultValue) {
		return prefs().getInt(key, defaultValue);
	}

	public static void setInt(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	public static long getLong(String key, long defaultValue) {
		return prefs().getLong(key, defaultValue);
	}

	public static void setLong(String key, long value) {
		prefs().edit().putLong(key, value).apply();
	}

	public static void putLongPref(String key, long value) {
		setLong(key, value);
	}

	// Facts about the install

	public static String getVersionName() {
		try {
			// Flags 0 asks for the basic package info, which includes versionName.
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to an empty name, and isSameAppVersion then matches only an empty saved
			// version.
			return "";
		}
	}

	/** The app version that last sent its install data. */
	public static String getSavedAppVersion() {
		return getSetting("app_version");
	}

	public static boolean isSameAppVersion() {
		// Example: installed "2.1" against a saved "2.0" gives false; when nothing is saved, the
		// empty string matches only an empty versionName.
		return getVersionName().equals(getSavedAppVersion());
	}

	public static void onInstallDataSent() {
		// After this, the next initialize no longer sees a first launch, and isSameAppVersion
		// returns true.
		setSetting("app_version", getVersionName());
	}

	public static boolean isFirstLaunch() {
		return firstLaunch;
	}

	public static String getAndroidDeviceId() {
		return Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static long getInstallTime() {
		// 0 means no install time has been stored.
		return getLong("install_time", 0);
	}

	public static void setInstallTime(long time) {
		setLong("install_time", time);
	}

	/** A value of the stored install referrer, a query string such as "utm_source=a&account=b". */
	public static String getReferrerExtra(String key) {
		// The "?" prefix makes Uri.parse read the stored text as a query. getQueryParameter
		// decodes percent escapes, and a missing key gives "" instead of null.
		String value = Uri.parse("?" + getSetting(EventTracker.REFERRER)).getQueryParameter(key);
		return value == null ? "" : value;
	}

	public static String getAccountFromReferrer(String referrer) {
		// Same parsing applied to the given text: "a=1&account=x" gives "x", and text without an
		// account gives "".
		String value = Uri.parse("?" + referrer).getQueryParameter("account");
		return value == null ? "" : value;
	}

	public static void setAccount(String referrerAccount) {
		account = referrerAccount;
	}

	public static Location getLastLocation(boolean fine) {
		Context context = getAppContext();
		// Without the coarse location permission it returns null and asks no provider.
		if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		LocationManager manager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
		// true picks the GPS provider, false the network provider; the result is null when that
		// provider has no last fix.
		return manager.getLastKnownLocation(fine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
	}

	public static void onLoggedIn() {
		hideProgress();
	}

	public static void logMessage(String message) {
		Logger.info(message);
	}

	// Connectivity

	public static boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager) getAppContext().getSystemService(CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and a missing active network both count as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isConnected() {
		return isOnline();
	}

	public static void refreshNetworkState() {
		if (mainActivity != null && mainActivity.networkReceiver != null) {
			mainActivity.networkReceiver.updateConnectionState();
		}
	}

	public static void onConnectionError() {
		if (mainActivity != null && mainActivity.networkReceiver != null) {
			// Marks the receiver offline without asking the system.
			mainActivity.networkReceiver.networkConnected = false;
		}
	}

	// Leaving the app

	private static boolean startView(Intent intent) {
		// Needed because the intent is started from the application context, not from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getAppContext().startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Logger.e(e);
			return false;
		}
	}

	public static void openExternally(String url) {
		startView(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void openDialer(String url) {
		startView(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
	}

	public static void openEmail(String url) {
		startView(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
	}

	/**
	 * Market and redirect links are opened like any other external link.
	 */
	public static void openMarket(String url) {
		openExternally(url);
	}

	public static void openRedirectLink(String url) {
		openExternally(url);
	}

	/**
	 * Opens the URL in the first of the given browsers that is installed and returns its package;
	 * with none, loads it in the app's web view when forced, else hands it to any browser, never to this app.
	 */
	public static String openInBrowser(String url, String[] packages, boolean force) {
		PackageManager packageManager = getAppContext().getPackageManager();
		// The array order is the order of preference. Example: ["a","b"] with only b installed
		// starts b and returns "b".
		for (String pkg : packages) {
			try {
				// Throws NameNotFoundException for a package that is not installed, and that
				// package is skipped.
				packageManager.getPackageInfo(pkg, 0);
			} catch (PackageManager.NameNotFoundException e) {
				continue;
			}
			if (startView(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(pkg))) {
				return pkg;
			}
		}
		// Reached when no listed browser was started; the method then returns "" whichever branch
		// runs.
		if (force) {
			MainFragment.loadUrl(url, false);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// The selector limits matching to activities in the browser category, while the data
			// URI still goes to the chosen browser.
			intent.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
			startView(intent);
		}
		return "";
	}

	public static String openBrowser(String url, String[] packages, boolean forceInternal) {
		// A null or empty list falls back to the browser packages from AppLinks.
		return openInBrowser(url, packages == null || packages.length == 0 ? AppLinks.getBrowserPackages() : packages, forceInternal);
	}

	/** A link action of a dialog button or of the page: the app handles it, else the web view loads it. */
	public static void sendEvent(String link) {
		// An empty link is dropped. When IntentHandlerActivity.handleUrl returns true the link has
		// been handled, so the web view does not load it.
		if (StringUtils.isEmpty(link) || IntentHandlerActivity.handleUrl(link)) {
			return;
		}
		MainFragment.loadUrl(link, false);
	}

	// Sharing

	private static Intent shareIntent(String title, String text) {
		return new Intent(Intent.ACTION_SEND).setType("text/plain")
			.putExtra(Intent.EXTRA_SUBJECT, title)
			.putExtra(Intent.EXTRA_TEXT, text);
	}

	private static void startChooser(Intent intent, String chooserTitle) {
		// Goes through startView, so the chooser also gets NEW_TASK and a missing handler is only
		// logged.
		startView(Intent.createChooser(intent, chooserTitle));
	}

	private static String joinText(String text, String url) {
		// Joins with one space and drops an empty side: ("Read", "u") gives "Read u", and ("",
		// "u") gives "u".
		return StringUtils.isEmpty(text) ? url : StringUtils.isEmpty(url) ? text : text + " " + url;
	}

	public static void share(String title, String url, String chooserTitle) {
		startChooser(shareIntent(title, url), chooserTitle);
	}

	public static void openShareDialog(String text, String title, String url) {
		// The title is used both as the subject and as the chooser title.
		startChooser(shareIntent(title, joinText(text, url)), title);
	}

	public static void openShareDialogSpecific(String text, String title, String url, String pkgName) {
		// Targets one app by package. If that app is missing or cannot take the share, it falls
		// back to the general chooser.
		if (!startView(shareIntent(title, joinText(text, url)).setPackage(pkgName))) {
			openShareDialog(text, title, url);
		}
	}

	/** Shares the image at imageUrl with the text; if the image can't be had, the text alone. */
	public static void openImageShareDialog(String content, String imageUrl, String url, String imageDesc) {
		// Glide loads the bitmap asynchronously, so the chooser opens only inside these callbacks.
		Glide.with(getAppContext()).asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
				// insertImage saves the bitmap to the shared image store and returns its content
				// URI as a string, or null if saving fails.
				String path = MediaStore.Images.Media.insertImage(getAppContext().getContentResolver(), bitmap, imageDesc, imageDesc);
				Intent intent = shareIntent(imageDesc, joinText(content, url));
				// Without a saved image the intent stays text/plain, and the share goes ahead with
				// text only.
				if (path != null) {
					intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
				}
				startChooser(intent, imageDesc);
			}

			@Override
			public void onLoadFailed(Drawable errorDrawable) {
				// A failed image load falls back to the text share, with imageDesc as the title.
				openShareDialog(content, imageDesc, url);
			}

			@Override
			public void onLoadCleared(Drawable placeholder) {
			}
		});
	}

	// Progress dialog

	public static void showProgress(String title, String content) {
		// Closing the previous dialog first keeps at most one dialog alive.
		hideProgress();
		Activity activity = currentActivity;
		// A dialog needs a live activity window. Without one, the call only clears the old dialog.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// The dialog is indeterminate and cancelable. If the user cancels it, progressDialog stays
		// set until hideProgress runs.
		progressDialog = ProgressDialog.show(activity, title, content, true, true);
	}

	public static void hideProgress() {
		if (progressDialog != null) {
			// isShowing skips dismissing a dialog the user already cancelled, but the reference is
			// still cleared.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	// Activity tracking

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		currentActivity = activity;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
		isInForeground = true;
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Only the tracked activity is replaced. If another activity is destroyed, tracking falls
		// back to mainActivity; if the main activity itself is destroyed, it becomes null.
		if (currentActivity == activity) {
			currentActivity = mainActivity != activity ? mainActivity : null;
		}
		// Clearing it stops the connectivity helpers from reaching a destroyed activity's
		// receiver.
		if (mainActivity == activity) {
			mainActivity = null;
		}
	}
}

/*
 * Tests for many methods of WebAppBridge, the page's JavaScript interface, each calling the bridge
 * directly and checking its effect on the app. They cover stored settings and install referrer
 * values, page dialogs and the rate-us dialog, toasts, snackbars, progress views and
 * notifications, clipboard, share and browser intents, the native header and user icon, and
 * turning notifications on and off. The @Before resets the bridge's static dialog flag and the
 * apps domain, grants the notification permission and marks the drawer as learned so launch leaves
 * it closed.
 */
package com.dorvetia.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppsFragment;

public class BridgeTest extends AppTestBase {
	private static final String SITE = AppLinks.getBaseUrl();
	/**
	 * The app version the bridge is expected to report under this test build.
	 */
	private static final String VERSION = "1.12.0";
	private final Application app = RuntimeEnvironment.getApplication();
	private WebAppBridge js;

	@Before
	public void reset() {
		// A static flag; left true by an earlier test it would block every dialog here.
		ReflectionHelpers.setStaticField(WebAppBridge.class, "dialogShowing", false);
		AppsFragment.setAppsDomainStatic(null);
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
	}

	private void start() {
		launch();
		js = bridge();
	}

	private String lastUrl() {
		return shadowOf(MainFragment.webView).getLastLoadedUrl();
	}

	private boolean called(String argument) {
		// Callbacks run as JavaScript of exactly this form, so the match fixes the callback name
		// cb and the argument text.
		return ("try{window.cb(" + argument + ")}catch(e){console.error(e)}").equals(shadowOf(MainFragment.webView).getLastEvaluatedJavascript());
	}

	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	private Intent shared() {
		// Shares start a chooser, which wraps the real send intent in EXTRA_INTENT.
		return started().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private MaterialDialog click(DialogAction action) {
		// Idles first so the dialog posted by the bridge is showing before its button is clicked.
		idle();
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		dialog.getActionButton(action).performClick();
		return dialog;
	}

	private Object[] settings() {
		// Unset keys return "" for strings and the given default (true, 7, 7L) for the others.
		return new Object[] {js.getSetting("s"), js.getBoolSetting("b", true), js.getIntSetting("i", 7), js.getLongSetting("l", 7)};
	}

	@Test
	public void settingsAndFacts() {
		start();
		assertTrue(js.isFirstTime());
		assertArrayEquals(new Object[] {"", true, 7, 7L}, settings());
		js.setSetting("s", "v");
		js.setBoolSetting("b", false);
		js.setIntSetting("i", 3);
		// 1L << 40 is larger than any int, so reading it back shows the value is kept as a long.
		js.setLongSetting("l", 1L << 40);
		assertArrayEquals(new Object[] {"v", false, 3, 1L << 40}, settings());
		assertEquals(VERSION, js.getAppVersion());
		assertFalse(js.getInstallId().isEmpty());
		DorvetiaApp.setInstallTime(1234);
		DorvetiaApp.setSetting(EventTracker.REFERRER, "utm_source=news&em=a");
		String[] keys = {"app_version", "install_id", "device_id", "install_time", "ac", "utm_source", "ii", "cnt", "em", "location", "x"};
		// utm_source comes from the saved referrer, install_time from the stored 1234 and ac reads
		// "[]"; the other keys, including em even though it is in the referrer, read "".
		assertArrayEquals(new String[] {VERSION, js.getInstallId(), DorvetiaApp.getAndroidDeviceId(), "1234", "[]", "news", "", "", "", "", ""},
				Arrays.stream(keys).map(js::getInstallReferrerValue).toArray());
	}

	@Test
	public void dialogs() throws Exception {
		start();
		// Dialog options with content, callback cb and a link for dismissal; the loop adds a text
		// and a link for every action button.
		JSONObject options = new JSONObject("{content:C,callback_fn:cb,dismiss_link:'" + SITE + "/bye'}");
		for (DialogAction action : DialogAction.values()) {
			String name = action.name().toLowerCase();
			options.put(name + "_text", name).put(name + "_link", SITE + "/" + name);
		}
		for (DialogAction action : DialogAction.values()) {
			js.showDialog(options.toString());
			// Called twice but only one more dialog appears each round, so a second showDialog
			// while one is open is dropped.
			js.showDialog(options.toString());
			idle();
			assertEquals(action.ordinal() + 1, ShadowDialog.getShownDialogs().size());
			MaterialDialog dialog = click(action);
			String name = action.name().toLowerCase();
			// The pressed button loads its own link and calls cb with the action name; after
			// idling, dismissal loads the dismiss link.
			assertEquals(SITE + "/" + name, lastUrl());
			assertTrue(called("{action: '" + name + "'}"));
			idle();
			assertFalse(dialog.isShowing());
			assertEquals(SITE + "/bye", lastUrl());
		}
		// Waits until launch has stored an install time before the test sets its own values.
		await(() -> DorvetiaApp.getInstallTime() != 0);
		// An install time far in the future keeps the rate-us dialog from showing; an install time
		// of 1 lets it show and stores rate_us_time.
		DorvetiaApp.setInstallTime(Long.MAX_VALUE / 2);
		assertFalse(rate(0));
		DorvetiaApp.setInstallTime(1);
		assertTrue(rate(0));
		assertTrue(DorvetiaApp.getLong("rate_us_time", 0) > 1);
		click(DialogAction.NEGATIVE);
		// The negative answer is stored and its link loaded.
		assertEquals("negative", DorvetiaApp.getSetting("rate_us_dialog"));
		assertEquals(SITE + "/no", lastUrl());
		idle();
		// With a large between value the dialog does not show right after the last one; with 0 it
		// shows again.
		assertFalse(rate(1000000));
		assertTrue(rate(0));
		click(DialogAction.POSITIVE);
		assertEquals("positive", DorvetiaApp.getSetting("rate_us_dialog"));
		assertEquals(SITE + "/yes", lastUrl());
		idle();
		// After a positive answer the dialog does not show even with between 0.
		assertFalse(rate(0));
	}

	private boolean rate(int between) {
		return js.showRateUsDialog_v2("R", "C", "Yes", "No", "", SITE + "/yes", SITE + "/no", between, 100, "cb");
	}

	@Test
	public void feedback() {
		start();
		js.showToast("<b>Hi</b>");
		// HTML tags are stripped from toast text.
		assertEquals("Hi", ShadowToast.getTextOfLatestToast());
		js.showToastLong("Long");
		// 1 is Toast.LENGTH_LONG.
		assertEquals(1, ShadowToast.getLatestToast().getDuration());
		String[] themes = {"red", "yellow", "green", "white", "blue"};
		int[] colors = {R.color.snackbar_error_text_color, R.color.snackbar_warning_text_color, R.color.snackbar_success_text_color,
				R.color.white, R.color.snackbar_blue_text_color};
		for (int i = 0; i < themes.length; i++) {
			js.showSnackbar("m", themes[i]);
			idle();
			TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
			// Each theme name maps to the snackbar text color at the same index.
			assertEquals(themes[i], app.getColor(colors[i]), text.getCurrentTextColor());
			// Five seconds let the snackbar go away before the next one is shown.
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		}
		js.showProgressDialog("Wait", "Loading");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(progress.isShowing());
		js.hideProgressDialog();
		assertFalse(progress.isShowing());
		View line = activity.findViewById(R.id.main_progress_bar);
		js.hideProgressLine();
		// hideProgressLine makes the bar INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, line.getVisibility());
		js.showProgressLine();
		assertEquals(View.VISIBLE, line.getVisibility());
		js.showNotification("{title:Sale,message:Now,url:'" + SITE + "/deals'}");
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
		// Delivering the notification's saved content intent to the activity loads the
		// notification's url in the main web view.
		controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		idle();
		assertEquals(SITE + "/deals", lastUrl());
	}

	@Test
	public void clipboardAndSharing() {
		start();
		js.copyToClipboard("abc", "Copied <b>!</b>");
		// The toast message is shown with its tags stripped, as for showToast.
		assertEquals("Copied !", ShadowToast.getTextOfLatestToast());
		assertEquals("abc", js.readFromClipboard());
		String product = SITE + "/p/1";
		String text = "Look " + product;
		js.openShareDialog("Look", "Deal", product);
		Intent share = shared();
		// Share text is the message and the link joined by one space.
		assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Deal", share.getStringExtra(Intent.EXTRA_SUBJECT));
		js.openShareDialogSpecific("Look", "Deal", product, "com.whatsapp");
		assertEquals("com.whatsapp", started().getPackage());
		js.openImageShareDialog("Look", "data:image/gif;base64,R0lGODlhAQABAAAAACw=", "Pic", product);
		// The image share starts its activity later, so the test waits for it.
		assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null));
		share = shared();
		assertEquals("Pic", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
		PackageInfo chrome = new PackageInfo();
		chrome.packageName = "com.android.chrome";
		String[] browsers = {chrome.packageName};
		// With no listed browser installed and the last argument false, the bridge returns "" and
		// starts an intent with no package.
		assertEquals("", js.openBrowser(SITE + "/x", browsers, false));
		assertNull(started().getPackage());
		shadowOf(app.getPackageManager()).installPackage(chrome);
		// Once the listed browser is installed it is returned and the intent targets its package.
		assertEquals(chrome.packageName, js.openBrowser(SITE + "/y", browsers, false));
		assertEquals(chrome.packageName, started().getPackage());
		// With the last argument true and no listed browser installed, the URL is loaded in the
		// app's web view instead.
		assertEquals("", js.openBrowser(SITE + "/z", new String[] {"x.none"}, true));
		idle();
		assertEquals(SITE + "/z", lastUrl());
		js.setShareDisabled();
		idle();
		assertFalse(activity.shareMenuItem.isVisible());
		js.setShareEnabled(SITE + "/p/2", "Phone", "t");
		idle();
		assertTrue(activity.shareMenuItem.isVisible());
		js.linkHandler(SITE + "/x");
		idle();
		assertEquals(SITE + "/x", lastUrl());
		js.linkHandler("tel:5");
		// A tel: link starts the dialer instead of loading in the web view.
		assertEquals(Intent.ACTION_DIAL, started().getAction());
	}

	@Test
	public void headerAndUserIcon() {
		start();
		View bar = activity.findViewById(R.id.toolbar_actionbar_layout);
		int height = bar.getLayoutParams().height;
		js.hideNativeHeader();
		assertTrue(js.isNativeHeaderHidden());
		// Hiding the header sets the toolbar layout height to 1; showing it restores the height it
		// had before.
		assertEquals(1, bar.getLayoutParams().height);
		js.showNativeHeader();
		assertFalse(js.isNativeHeaderHidden());
		assertEquals(height, bar.getLayoutParams().height);
		DorvetiaApp.setSetting("ui_version", "v7");
		// The same ui_version as the saved one returns false and changes nothing; a new version
		// returns true and hides the header.
		assertFalse(js.setUiParamsV2("v7", false, true, "", "", ""));
		assertFalse(js.isNativeHeaderHidden());
		assertTrue(js.setUiParamsV2("v8", false, true, "", "", ""));
		assertTrue(js.isNativeHeaderHidden());
		js.setUserIconVisibility(false);
		idle();
		assertFalse(activity.userMenuItem.isVisible());
		js.setUserIconVisibility(true);
		idle();
		assertTrue(activity.userMenuItem.isVisible());
		js.clearWebViewHistory();
		assertTrue(shadowOf(MainFragment.webView).wasClearHistoryCalled());
	}

	@Test
	public void notifications() {
		start();
		// Enabled at first because the permission is granted in @Before.
		assertTrue(js.isNotificationEnabled());
		js.disableNotifications();
		assertEquals(app.getString(R.string.notification_disabled), ShadowToast.getTextOfLatestToast());
		assertFalse(js.isNotificationEnabled());
		// Each change sends its push_status to the backend once.
		assertTrue(await(() -> requests("key=push_status&value=disabled") == 1));
		js.enableNotifications();
		assertEquals(app.getString(R.string.notification_enabled), ShadowToast.getTextOfLatestToast());
		assertTrue(js.isNotificationEnabled());
		assertTrue(await(() -> requests("key=push_status&value=enabled") == 1));
		// While granted, no permission request is made and false is returned; after a denial it
		// requests POST_NOTIFICATIONS and returns true.
		assertFalse(js.requestNotificationPermission());
		shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		assertFalse(js.isNotificationEnabled());
		assertTrue(js.requestNotificationPermission());
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		js.getNotificationToken("cb");
		// Here the callback cb receives null as the token.
		assertTrue(await(() -> called("null")));
	}
}

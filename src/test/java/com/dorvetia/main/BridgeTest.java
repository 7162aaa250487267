package com.dorvetia.main;

import static android.Manifest.permission.*;
import static android.content.Intent.*;
import static com.afollestad.materialdialogs.DialogAction.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.graphics.drawable.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.*;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppsFragment;

public class BridgeTest extends AppTestBase {
	static final String B = AppLinks.getBaseUrl(), V = "1.12.0";
	final Application app = RuntimeEnvironment.getApplication();
	WebAppBridge js;

	@Before
	public void reset() {
		ReflectionHelpers.setStaticField(WebAppBridge.class, "dialogShowing", false);
		AppsFragment.setAppsDomainStatic(null);
		shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
	}

	void start() {
		launch();
		js = (WebAppBridge) shadowOf(MainFragment.webView).getJavascriptInterface("Android");
	}

	String url() {
		return shadowOf(MainFragment.webView).getLastLoadedUrl();
	}

	boolean called(String arg) {
		return ("try{window.cb(" + arg + ")}catch(e){console.error(e)}").equals(shadowOf(MainFragment.webView).getLastEvaluatedJavascript());
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	Intent shared() {
		return started().getParcelableExtra(EXTRA_INTENT);
	}

	MaterialDialog click(DialogAction a) {
		idle();
		MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
		d.getActionButton(a).performClick();
		return d;
	}

	boolean got(String part) {
		return await(() -> backend.received().stream().anyMatch(r -> r.contains(part)));
	}

	Object[] settings() {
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
		js.setLongSetting("l", 1L << 40);
		assertArrayEquals(new Object[] {"v", false, 3, 1L << 40}, settings());
		assertEquals(V, js.getAppVersion());
		assertFalse(js.getInstallId().isEmpty());
		DorvetiaApp.setInstallTime(1234);
		DorvetiaApp.setSetting(EventTracker.REFERRER, "utm_source=news&em=a");
		String[] keys = {"app_version", "install_id", "device_id", "install_time", "ac", "utm_source", "ii", "cnt", "em", "location", "x"};
		assertArrayEquals(new String[] {V, js.getInstallId(), DorvetiaApp.getAndroidDeviceId(), "1234", "[]", "news", "", "", "", "", ""},
				Arrays.stream(keys).map(js::getInstallReferrerValue).toArray());
	}

	@Test
	public void dialogs() throws Exception {
		start();
		JSONObject o = new JSONObject("{content:C,callback_fn:cb,dismiss_link:'" + B + "/bye'}");
		for (DialogAction a : DialogAction.values()) {
			String n = a.name().toLowerCase();
			o.put(n + "_text", n).put(n + "_link", B + "/" + n);
		}
		for (DialogAction a : DialogAction.values()) {
			js.showDialog(o.toString());
			js.showDialog(o.toString());
			idle();
			assertEquals(a.ordinal() + 1, ShadowDialog.getShownDialogs().size());
			MaterialDialog d = click(a);
			String n = a.name().toLowerCase();
			assertEquals(B + "/" + n, url());
			assertTrue(called("{action: '" + n + "'}"));
			idle();
			assertFalse(d.isShowing());
			assertEquals(B + "/bye", url());
		}
		await(() -> DorvetiaApp.getInstallTime() != 0);
		DorvetiaApp.setInstallTime(Long.MAX_VALUE / 2);
		assertFalse(rate(0));
		DorvetiaApp.setInstallTime(1);
		assertTrue(rate(0));
		assertTrue(DorvetiaApp.getLong("rate_us_time", 0) > 1);
		click(NEGATIVE);
		assertEquals("negative", DorvetiaApp.getSetting("rate_us_dialog"));
		assertEquals(B + "/no", url());
		idle();
		assertFalse(rate(1000000));
		assertTrue(rate(0));
		click(POSITIVE);
		assertEquals("positive", DorvetiaApp.getSetting("rate_us_dialog"));
		assertEquals(B + "/yes", url());
		idle();
		assertFalse(rate(0));
	}

	boolean rate(int between) {
		return js.showRateUsDialog_v2("R", "C", "Yes", "No", "", B + "/yes", B + "/no", between, 100, "cb");
	}

	@Test
	public void feedback() {
		start();
		js.showToast("<b>Hi</b>");
		assertEquals("Hi", toast());
		js.showToastLong("Long");
		assertEquals(1, ShadowToast.getLatestToast().getDuration());
		String[] themes = {"red", "yellow", "green", "white", "blue"};
		int[] colors = {R.color.snackbar_error_text_color, R.color.snackbar_warning_text_color, R.color.snackbar_success_text_color,
				R.color.white, R.color.snackbar_blue_text_color};
		for (int i = 0; i < 5; i++) {
			js.showSnackbar("m", themes[i]);
			idle();
			assertEquals(themes[i], app.getColor(colors[i]), ((TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text)).getCurrentTextColor());
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		}
		js.showProgressDialog("Wait", "Loading");
		Dialog p = ShadowDialog.getLatestDialog();
		assertTrue(p instanceof ProgressDialog && p.isShowing());
		js.hideProgressDialog();
		assertFalse(p.isShowing());
		View line = activity.findViewById(R.id.main_progress_bar);
		js.hideProgressLine();
		assertEquals(View.INVISIBLE, line.getVisibility());
		js.showProgressLine();
		assertEquals(View.VISIBLE, line.getVisibility());
		js.showNotification("{title:Sale,message:Now,url:'" + B + "/deals'}");
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
		controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
		idle();
		assertEquals(B + "/deals", url());
	}

	@Test
	public void clipboardAndSharing() {
		start();
		js.copyToClipboard("abc", "Copied <b>!</b>");
		assertEquals("Copied !", toast());
		assertEquals("abc", js.readFromClipboard());
		String p1 = B + "/p/1", text = "Look " + p1;
		js.openShareDialog("Look", "Deal", p1);
		Intent s = shared();
		assertEquals(text, s.getStringExtra(EXTRA_TEXT));
		assertEquals("Deal", s.getStringExtra(EXTRA_SUBJECT));
		js.openShareDialogSpecific("Look", "Deal", p1, "com.whatsapp");
		assertEquals("com.whatsapp", started().getPackage());
		js.openImageShareDialog("Look", "data:image/gif;base64,R0lGODlhAQABAAAAACw=", "Pic", p1);
		assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null));
		s = shared();
		assertEquals("Pic", s.getStringExtra(EXTRA_SUBJECT));
		assertEquals(text, s.getStringExtra(EXTRA_TEXT));
		PackageInfo pi = new PackageInfo();
		String[] chrome = {pi.packageName = "com.android.chrome"};
		assertEquals("", js.openBrowser(B + "/x", chrome, false));
		assertNull(started().getPackage());
		shadowOf(app.getPackageManager()).installPackage(pi);
		assertEquals(chrome[0], js.openBrowser(B + "/y", chrome, false));
		assertEquals(chrome[0], started().getPackage());
		assertEquals("", js.openBrowser(B + "/z", new String[] {"x.none"}, true));
		idle();
		assertEquals(B + "/z", url());
		js.setShareDisabled();
		idle();
		assertFalse(activity.shareMenuItem.isVisible());
		js.setShareEnabled(B + "/p/2", "Phone", "t");
		idle();
		assertTrue(activity.shareMenuItem.isVisible());
		js.linkHandler(B + "/x");
		idle();
		assertEquals(B + "/x", url());
		js.linkHandler("tel:5");
		assertEquals(ACTION_DIAL, started().getAction());
	}

	void drawer(boolean open) {
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			((DrawerLayout) activity.findViewById(R.id.drawer_layout)).computeScroll();
		}
		assertEquals(open, js.isLeftDrawerOpen());
	}

	void lock(int mode) {
		assertEquals(mode, ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
	}

	@Test
	public void headerAndDrawer() {
		start();
		View bar = activity.findViewById(R.id.toolbar_actionbar_layout);
		int h = bar.getLayoutParams().height;
		js.hideNativeHeader();
		assertTrue(js.isNativeHeaderHidden());
		assertEquals(1, bar.getLayoutParams().height);
		js.showNativeHeader();
		assertFalse(js.isNativeHeaderHidden());
		assertEquals(h, bar.getLayoutParams().height);
		js.setToolbarBg("#112233");
		js.setStatusBarBg("#445566");
		js.setSearchBarBg("#778899");
		assertArrayEquals(new int[] {0xFF112233, 0xFF445566, 0xFF778899}, new int[] {((ColorDrawable) bar.getBackground()).getColor(),
				activity.getWindow().getStatusBarColor(), ((GradientDrawable) activity.getToolbar().getBackground()).getColor().getDefaultColor()});
		DorvetiaApp.setSetting("ui_version", "v7");
		assertFalse(js.setUiParamsV2("v7", false, true, "", "", ""));
		assertFalse(js.isNativeHeaderHidden());
		assertTrue(js.setUiParamsV2("v8", false, true, "", "", ""));
		assertTrue(js.isNativeHeaderHidden());
		js.showNotificationDot("#00FF00");
		js.hideNotificationDot();
		idle();
		assertEquals(View.GONE, activity.userMenuItem.getActionView().findViewById(R.id.notification_dot).getVisibility());
		js.setUserIconVisibility(false);
		idle();
		assertFalse(activity.userMenuItem.isVisible());
		js.setUserIconVisibility(true);
		idle();
		assertTrue(activity.userMenuItem.isVisible());
		js.openLeftDrawer();
		drawer(true);
		js.closeLeftDrawer();
		drawer(false);
		js.toggleLeftDrawer();
		drawer(true);
		js.toggleLeftDrawer();
		drawer(false);
		js.setDrawerLocked(true);
		lock(1);
		js.setDrawerLocked(false);
		lock(0);
		js.setDrawerDisabled(true);
		js.setDrawerLocked(false);
		lock(1);
		js.setDrawerDisabled(false);
		lock(0);
		js.clearWebViewHistory();
		assertTrue(shadowOf(MainFragment.webView).wasClearHistoryCalled());
	}

	@Test
	public void notifications() {
		start();
		assertTrue(js.isNotificationEnabled());
		js.disableNotifications();
		assertEquals(app.getString(R.string.notification_disabled), toast());
		assertFalse(js.isNotificationEnabled());
		assertTrue(got("key=push_status&value=disabled"));
		js.enableNotifications();
		assertEquals(app.getString(R.string.notification_enabled), toast());
		assertTrue(js.isNotificationEnabled());
		assertTrue(got("key=push_status&value=enabled"));
		assertFalse(js.requestNotificationPermission());
		shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
		assertFalse(js.isNotificationEnabled());
		assertTrue(js.requestNotificationPermission());
		assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		js.getNotificationToken("cb");
		assertTrue(await(() -> called("null")));
	}

	@Test
	public void handOffs() throws Throwable {
		start();
		js.openAppsLink("https://apps.example/", "Apps", "apps.example", "", false);
		idle();
		assertEquals("https://apps.example/", ((AppsFragment) activity.getSupportFragmentManager().findFragmentByTag(app.getString(R.string.apps_fragment_text))).getCurrentUrl());
		js.openMediaViewer(new String[] {"https://img.example/1.png"}, 0, "P", false);
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mediaViewContainer).getVisibility());
		js.playYoutubeVideo("https://youtu.be/vid1", "T");
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.youtube_player_container).getVisibility());
		js.updateLeftSidebar();
		assertTrue(got("sidebar_config"));
		js.updateLatestApp(false, true);
		assertTrue(DorvetiaApp.getBooleanPref("FORCE UPDATE", false));
		js.signInWithGooglePlus();
		assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		js.signInWithFacebook();
		assertEquals(0xface, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		DorvetiaApp.isLoggedIn = true;
		js.signOut();
		assertFalse(DorvetiaApp.isLoggedIn);
	}
}

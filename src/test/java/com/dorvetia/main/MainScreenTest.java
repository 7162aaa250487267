package com.dorvetia.main;

import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.drawable.*;
import android.net.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppConfig;
import unnamed.ClientInfo;

public class MainScreenTest extends AppTestBase {
	static final String B = AppLinks.getBaseUrl();
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	@After
	public void reset() {
		AppLinks.initialized = false;
		MainFragment.updateCurrentUrl(null);
		SmartWebView.setConsecutiveGoToHomes(0);
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
	}

	ShadowWebView web() {
		return shadowOf(MainFragment.webView);
	}

	WebAppBridge page() {
		return (WebAppBridge) web().getJavascriptInterface("Android");
	}

	int vis(int id) {
		return activity.findViewById(id).getVisibility();
	}

	Intent open(Intent in) {
		Robolectric.buildActivity(IntentHandlerActivity.class, in).setup().pause().stop().destroy();
		return shadowOf(app).getNextStartedActivity();
	}

	static Intent view(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	String deliver(Intent i) {
		controller.newIntent(i);
		idle();
		return web().getLastLoadedUrl();
	}

	// 1 s of frames: Robolectric never draws, so the drawer's computeScroll is run here
	void frames() {
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			activity.findViewById(R.id.drawer_layout).computeScroll();
		}
	}

	// back presses within 250 ms (real clock) are dropped
	void back() throws Exception {
		Thread.sleep(300);
		activity.onBackPressed();
		frames();
	}

	void net(boolean on) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true) : null);
	}

	void failLoad(String url) {
		web().getWebViewClient().onReceivedError(MainFragment.webView, (WebResourceRequest) Proxy.newProxyInstance(WebView.class.getClassLoader(),
				new Class[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : true), new WebResourceError() {
			public int getErrorCode() { return -2; }
			public CharSequence getDescription() { return ""; }
		});
	}

	@Test
	public void launchIdentifiesAppAndFadesLogo() {
		launch();
		String v = DorvetiaApp.getVersionName(), c = ClientInfo.Companion.getClientId();
		assertEquals("android#" + v + "#" + c, web().getLastAdditionalHttpHeaders().get("sm-app"));
		assertTrue(MainFragment.webView.getSettings().getUserAgentString().endsWith(" SmApp/android/" + v + "/" + c));
		assertEquals(2, app.getSystemService(NotificationManager.class).getNotificationChannels().size());
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(GONE, vis(R.id.toolbar_logo_view));
		assertEquals(VISIBLE, vis(R.id.search_text_view));
	}

	@Test
	public void linksIntoTheApp() {
		launch(view(B + "/deals"));
		assertEquals(B + "/deals", web().getLastLoadedUrl());
		assertEquals(B, deliver(open(view("javascript:alert(1)"))));
		assertEquals(B + "/x", deliver(view("smpx://main/x")));
		assertEquals(B + "/deals", deliver(view("pricemate://deals")));
		assertEquals(AppLinks.buildSearchUrl("red phone"), deliver(new Intent(Intent.ACTION_SEARCH).putExtra("query", "red phone")));
		assertEquals(B + "/p/1", deliver(new Intent().putExtra("com.parse.Data", "{\"url\":\"" + B + "/p/1\"}")));
	}

	@Test
	public void outsideLinksLeaveByTheirRule() {
		launch();
		shadowOf(app.getPackageManager()).addPackage("com.android.chrome");
		CookieManager.getInstance().setCookie(B, "utok=u1");
		String l = "https://l.shopsite.example", r = l + "/l.php?u=1", p = "&platform=android_app";
		String[][] cases = {{"tel:1", Intent.ACTION_DIAL}, {"mailto:a@b.c", Intent.ACTION_SENDTO}, {"market://details?id=x"}, {"whatsapp://send?text=hi"},
				{"https://other.example/p"}, {B + "/l/9", null, B + "/l/9?" + p + "&_ck_uid=u1&_ck_utok=u1"}, {r, null, r + p},
				{"https://shopsite.example/admin"}, {B + "/p?app_out=1"}, {l + "/smpx_to/9"}};
		for (String[] k : cases) {
			Intent i = open(view(k[0]));
			assertNull(i.getComponent());
			assertEquals(k[0], k.length > 1 && k[1] != null ? k[1] : Intent.ACTION_VIEW, i.getAction());
			assertEquals(k.length > 2 ? k[2] : k[0], i.getDataString());
			assertEquals(k[0].startsWith(B) ? "com.android.chrome" : null, i.getPackage());
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	@Test
	public void shortcutsOpenTheirPage() {
		launch();
		List<ShortcutInfo> all = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
		assertEquals(4, all.size());
		ShortcutInfo s = all.stream().filter(x -> x.getId().equals("deals_shortcut")).findFirst().get();
		assertEquals(B + "/deals?utm_source=app_shortcuts", deliver(open(s.getIntent())));
	}

	@Test
	public void pageLoadRefreshOffline() {
		launch();
		SmartWebView w = MainFragment.webView;
		assertEquals(VISIBLE, vis(R.id.main_progress_bar));
		web().getWebChromeClient().onProgressChanged(w, 100);
		assertEquals(INVISIBLE, vis(R.id.main_progress_bar));
		web().pushEntryToHistory(B + "/deals");
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(activity.findViewById(R.id.activity_main_swipe_refresh_layout), "mListener").onRefresh();
		assertEquals(B + "/deals", web().getLastLoadedUrl());
		net(false);
		failLoad(B + "/deals");
		assertEquals(VISIBLE, vis(R.id.noInternetView));
		activity.findViewById(R.id.try_again).performClick();
		assertEquals(GONE, vis(R.id.noInternetView));
		assertEquals(B, web().getLastLoadedUrl());
		web().getWebViewClient().shouldOverrideUrlLoading(w, B + "/p/2");
		failLoad(B + "/p/2");
		net(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(B + "/p/2", web().getLastLoadedUrl());
		assertEquals(GONE, vis(R.id.noInternetView));
	}

	@Test
	public void pageFilesUserIconShare() {
		launch();
		Uri[][] got = new Uri[1][];
		web().getWebChromeClient().onShowFileChooser(MainFragment.webView, v -> got[0] = v, null);
		Uri a = Uri.parse("content://m/1"), b = Uri.parse("content://m/2");
		Intent data = new Intent();
		data.setClipData(ClipData.newRawUri("", a));
		data.getClipData().addItem(new ClipData.Item(b));
		shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
		assertArrayEquals(new Uri[] {a, b}, got[0]);
		activity.userMenuItem.getActionView().performClick();
		idle();
		assertEquals("javascript:" + AppConfig.accountPage(), web().getLastLoadedUrl());
		page().setShareEnabled(B + "/p/1", "Phone", "t");
		idle();
		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(B + "/p/1", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	void closesOnBack(BooleanSupplier shown) throws Exception {
		frames();
		assertTrue(shown.getAsBoolean());
		back();
		assertFalse(shown.getAsBoolean());
	}

	@Test
	public void backClosesInTurnThenLeaves() throws Exception {
		launch();
		activity.findViewById(R.id.hamburger_nav_toggle).performClick();
		closesOnBack(activity::isDrawerOpen);
		activity.findViewById(R.id.toolbar_search).performClick();
		closesOnBack(activity::isSearchShown);
		activity.openMediaViewer(new String[] {"https://img.example/1.png"}, 0, "P", false);
		closesOnBack(() -> vis(R.id.mediaViewContainer) == VISIBLE);
		web().setCanGoBack(true);
		back();
		assertEquals(1, web().getGoBackInvocations());
		web().setCanGoBack(false);
		web().pushEntryToHistory(B);
		Thread.sleep(300);
		activity.onBackPressed();
		activity.onBackPressed();
		assertEquals("Press back again to exit Pricemate", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backOfflineThenLeaves() throws Exception {
		launch();
		net(false);
		back();
		assertEquals(VISIBLE, vis(R.id.noInternetView));
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	void checkUi(boolean hidden) {
		View bar = activity.findViewById(R.id.toolbar_actionbar_layout);
		DrawerLayout d = activity.findViewById(R.id.drawer_layout);
		assertEquals(hidden ? 1 : -2, bar.getLayoutParams().height);
		assertEquals(hidden ? 1 : 0, d.getDrawerLockMode(Gravity.START));
		assertEquals(0xFF112233, activity.getWindow().getStatusBarColor());
		assertEquals(0xFF445566, ((ColorDrawable) bar.getBackground()).getColor());
		assertEquals(0xFF778899, ((GradientDrawable) activity.getToolbar().getBackground()).getColor().getDefaultColor());
	}

	@Test
	public void uiConfigRestoredAndBadge() {
		launch();
		page().setUiParamsV2("", false, false, "#112233", "#445566", "#778899");
		idle();
		checkUi(true);
		controller.pause().stop().destroy();
		launch();
		checkUi(true);
		page().setUiParamsV2("", true, true, "", "", "");
		idle();
		checkUi(false);
		page().showNotificationDot("#00FF00");
		idle();
		View dot = activity.userMenuItem.getActionView().findViewById(R.id.notification_dot);
		assertEquals(VISIBLE, dot.getVisibility());
		assertEquals(0xFF00FF00, ((ShapeDrawable) dot.getBackground()).getPaint().getColor());
		page().setUserIconBadge("12345");
		idle();
		assertEquals("123", ((TextView) activity.userMenuItem.getActionView().findViewById(R.id.badge_text_view)).getText().toString());
	}
}

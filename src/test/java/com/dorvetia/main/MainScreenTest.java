/*
 * Robolectric tests that drive the main activity from launch through deep links, outbound links,
 * shortcuts, page loading, offline recovery, file picking, back handling and page-set colours and
 * badges. The static state shared across activity instances is cleared by reset() before and after
 * every test: the links init flag, MainFragment's current URL and the web view's go-home counter.
 * open() runs an intent through IntentHandlerActivity and returns what it started. deliver() then
 * hands that intent to the running main activity and reads the URL the web view loaded. web()
 * reads the static web view at each call, so it follows whichever one the latest launch created.
 */
package com.dorvetia.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppConfig;
import unnamed.ClientInfo;

public class MainScreenTest extends AppTestBase {
	/**
	 * Read once when the class loads; every expected URL in these tests is built from it, so the
	 * assertions follow whatever base URL AppLinks reports.
	 */
	private static final String SITE = AppLinks.getBaseUrl();
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Running as both setup and teardown keeps static fields from carrying one test's state into
	 * the next, since JUnit runs the teardown even when a test fails.
	 */
	@Before
	@After
	public void reset() {
		AppLinks.initialized = false;
		MainFragment.updateCurrentUrl(null);
		SmartWebView.setConsecutiveGoToHomes(0);
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// commit() writes synchronously, so the flag is in place before any later launch reads the
		// preferences.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
	}

	private ShadowWebView web() {
		return shadowOf(MainFragment.webView);
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** Hands the intent to IntentHandlerActivity and returns what it started. */
	private Intent open(Intent intent) {
		// The handler activity is taken through its whole lifecycle and destroyed.
		// getNextStartedActivity then pops one intent from the app's started queue, so each call
		// consumes it and gives null when nothing was started.
		Robolectric.buildActivity(IntentHandlerActivity.class, intent).setup().pause().stop().destroy();
		return shadowOf(app).getNextStartedActivity();
	}

	private static Intent view(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	private String deliver(Intent intent) {
		// Goes through onNewIntent on the already running activity; idling runs what it posts. If
		// the intent loads nothing, the previous URL is returned.
		controller.newIntent(intent);
		idle();
		return web().getLastLoadedUrl();
	}

	private void setOnline(boolean online) {
		// Online is a connected Wi-Fi network; offline is no active network at all, which
		// ConnectivityManager reports as having no connection.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
	}

	private void failLoad(String url) {
		// A dynamic proxy stands in for the request: getUrl answers the given link and every other
		// method answers true, so checks such as isForMainFrame see a main-frame load.
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebView.class.getClassLoader(),
				new Class[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : true);
		// The error goes straight to the web view's own client, with a host-lookup code and an
		// empty description, as a failed DNS lookup would.
		web().getWebViewClient().onReceivedError(MainFragment.webView, request, new WebResourceError() {
			@Override
			public int getErrorCode() {
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			@Override
			public CharSequence getDescription() {
				return "";
			}
		});
	}

	@Test
	public void launchIdentifiesAppAndFadesLogo() {
		launch();
		String version = DorvetiaApp.getVersionName();
		String client = ClientInfo.Companion.getClientId();
		assertEquals(SITE, web().getLastLoadedUrl());
		// The app header joins platform, version name and client id with '#'; for version 1.2 and
		// client c it reads android#1.2#c.
		assertEquals("android#" + version + "#" + client, web().getLastAdditionalHttpHeaders().get("sm-app"));
		assertTrue(MainFragment.webView.getSettings().getUserAgentString().endsWith(" SmApp/android/" + version + "/" + client));
		assertEquals(2, app.getSystemService(NotificationManager.class).getNotificationChannels().size());
		assertTrue(activity.findViewById(R.id.toolbar_actionbar_layout).isShown());
		assertFalse(activity.findViewById(R.id.appsFabButton).isShown());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.app_name)).requireArguments().containsKey("bundle"));
		// Advances the main looper clock six seconds so the delayed work posted at launch runs;
		// only after that is the logo gone and the search text shown.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(View.GONE, visibility(R.id.toolbar_logo_view));
		assertEquals(View.VISIBLE, visibility(R.id.search_text_view));
	}

	@Test
	public void linksIntoTheApp() {
		launch(view(SITE + "/deals"));
		assertEquals(SITE + "/deals", web().getLastLoadedUrl());
		// A javascript: link routed through the handler never loads its script; the intent it
		// produces only brings up the base page.
		assertEquals(SITE, deliver(open(view("javascript:alert(1)"))));
		assertEquals(SITE + "/x", deliver(view("smpx://main/x")));
		assertEquals(SITE + "/deals", deliver(view("pricemate://deals")));
		// a search is resolved as startActivity resolves it, to the main screen
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "red phone").setPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(),
				app.getPackageManager().resolveActivity(search, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		assertEquals(AppLinks.buildSearchUrl("red phone"), deliver(search));
		// A push payload under the com.parse.Data extra carries JSON whose url field is the page
		// loaded.
		assertEquals(SITE + "/p/1", deliver(new Intent().putExtra("com.parse.Data", "{\"url\":\"" + SITE + "/p/1\"}")));
	}

	@Test
	public void outsideLinksLeaveByTheirRule() {
		launch();
		// no listed browser: a redirect link leaves for the device's browser, never back into the app
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		IntentFilter browserFilter = new IntentFilter(Intent.ACTION_MAIN);
		browserFilter.addCategory(Intent.CATEGORY_DEFAULT);
		browserFilter.addCategory(Intent.CATEGORY_APP_BROWSER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, browserFilter);
		Intent redirect = open(view(SITE + "/l/abc"));
		// Android resolves an intent that has a selector through the selector
		Intent resolved = redirect.getSelector() == null ? redirect : redirect.getSelector();
		assertNotEquals(app.getPackageName(),
				app.getPackageManager().resolveActivity(resolved, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName);
		// open() already consumed the one intent the handler started, so a second one here would
		// mean the link also went back into the app.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Once this package is installed, links on the site leave with their package pinned to it,
		// as the loop checks.
		shadowOf(app.getPackageManager()).addPackage("com.android.chrome");
		// This cookie value reappears as both _ck_uid and _ck_utok on the site's own redirect link
		// in the cases below.
		CookieManager.getInstance().setCookie(SITE, "utok=u1");
		String linkHost = "https://l.shopsite.example";
		String linkRedirect = linkHost + "/l.php?u=1";
		String platform = "&platform=android_app";
		// the link, then the action and the link that leave when they differ from a plain VIEW of it
		String[][] cases = {{"tel:1", Intent.ACTION_DIAL}, {"mailto:a@b.c", Intent.ACTION_SENDTO}, {"market://details?id=x"},
				{"whatsapp://send?text=hi"}, {"https://other.example/p"},
				{SITE + "/l/9", null, SITE + "/l/9?" + platform + "&_ck_uid=u1&_ck_utok=u1"}, {linkRedirect, null, linkRedirect + platform},
				{"https://shopsite.example/admin"}, {SITE + "/p?app_out=1"}, {linkHost + "/smpx_to/9"}};
		for (String[] link : cases) {
			Intent left = open(view(link[0]));
			// No component is set, so the system picks the handler for each outgoing link.
			assertNull(left.getComponent());
			// The link is the assertion message, so a failure names the case that broke.
			assertEquals(link[0], link.length > 1 && link[1] != null ? link[1] : Intent.ACTION_VIEW, left.getAction());
			assertEquals(link.length > 2 ? link[2] : link[0], left.getDataString());
			// Only links that start with SITE get the added package; every other link leaves with
			// no package.
			assertEquals(link[0].startsWith(SITE) ? "com.android.chrome" : null, left.getPackage());
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	@Test
	public void shortcutsOpenTheirPage() {
		launch();
		List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
		// Four dynamic shortcuts are published at launch; only the deals one is followed here, and
		// it carries a utm_source tag.
		assertEquals(4, shortcuts.size());
		ShortcutInfo deals = shortcuts.stream().filter(shortcut -> shortcut.getId().equals("deals_shortcut")).findFirst().get();
		assertEquals(SITE + "/deals?utm_source=app_shortcuts", deliver(open(deals.getIntent())));
	}

	@Test
	public void pageLoadRefreshOffline() {
		launch();
		SmartWebView webView = MainFragment.webView;
		assertEquals(View.VISIBLE, visibility(R.id.main_progress_bar));
		web().getWebChromeClient().onProgressChanged(webView, 100);
		// At progress 100 the bar becomes INVISIBLE, not GONE, so it keeps its space in the
		// layout.
		assertEquals(View.INVISIBLE, visibility(R.id.main_progress_bar));
		web().pushEntryToHistory(SITE + "/deals");
		// The swipe layout keeps its listener in the private field mListener; calling it directly
		// does what a pull gesture would and reloads the current history entry, SITE/deals.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(activity.findViewById(R.id.activity_main_swipe_refresh_layout), "mListener").onRefresh();
		assertEquals(SITE + "/deals", web().getLastLoadedUrl());
		setOnline(false);
		failLoad(SITE + "/deals");
		assertEquals(View.VISIBLE, visibility(R.id.noInternetView));
		activity.findViewById(R.id.try_again).performClick();
		assertEquals(View.GONE, visibility(R.id.noInternetView));
		// Try again hides the offline view and loads the base page, not the page that failed.
		assertEquals(SITE, web().getLastLoadedUrl());
		// the client loads the link with the app's headers, so the web view must not load it again
		assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView, SITE + "/p/2"));
		// Still offline here, so this failure is the page the connectivity broadcast must reload
		// once the network returns.
		failLoad(SITE + "/p/2");
		setOnline(true);
		// one receiver takes the broadcast, so the page reloads once
		Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The activity's networkReceiver is the only receiver registered for this action, so
		// exactly one reload follows the broadcast.
		assertEquals(List.of(activity.networkReceiver), shadowOf(app).getReceiversForIntent(connectivity));
		app.sendBroadcast(connectivity);
		idle();
		assertEquals(SITE + "/p/2", web().getLastLoadedUrl());
		assertEquals(View.GONE, visibility(R.id.noInternetView));
	}

	@Test
	public void pageFilesUserIconShare() {
		launch();
		// A one-slot array lets the lambda store the chosen URIs, since a lambda may only capture
		// effectively final locals.
		Uri[][] chosen = new Uri[1][];
		web().getWebChromeClient().onShowFileChooser(MainFragment.webView, uris -> chosen[0] = uris, null);
		Uri first = Uri.parse("content://m/1");
		Uri second = Uri.parse("content://m/2");
		Intent data = new Intent();
		data.setClipData(ClipData.newRawUri("", first));
		data.getClipData().addItem(new ClipData.Item(second));
		// Answers the chooser intent the client started for a result with two URIs in ClipData;
		// the callback gets both, in order.
		shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
		assertArrayEquals(new Uri[] {first, second}, chosen[0]);
		activity.userMenuItem.getActionView().performClick();
		idle();
		assertEquals("javascript:" + AppConfig.accountPage(), web().getLastLoadedUrl());
		// Share is enabled by the page bridge; the share menu then starts a chooser whose wrapped
		// intent carries the page link as its text.
		bridge().setShareEnabled(SITE + "/p/1", "Phone", "t");
		idle();
		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(SITE + "/p/1", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Checks that the overlay is shown, that one back press hides it, and that nothing else closes
	 * in the same press.
	 */
	private void closesOnBack(BooleanSupplier shown) throws Exception {
		drawerFrames();
		assertTrue(shown.getAsBoolean());
		pressBack();
		assertFalse(shown.getAsBoolean());
	}

	@Test
	public void backClosesInTurnThenLeaves() throws Exception {
		launch();
		activity.findViewById(R.id.hamburger_nav_toggle).performClick();
		// Back closes the drawer, then the search, then the media viewer, in that order, before
		// touching web history.
		closesOnBack(activity::isDrawerOpen);
		activity.findViewById(R.id.toolbar_search).performClick();
		closesOnBack(activity::isSearchShown);
		activity.openMediaViewer(new String[] {"https://img.example/1.png"}, 0, "P", false);
		closesOnBack(() -> visibility(R.id.mediaViewContainer) == View.VISIBLE);
		web().setCanGoBack(true);
		pressBack();
		// With history available, back steps the web view back exactly once instead of leaving.
		assertEquals(1, web().getGoBackInvocations());
		web().setCanGoBack(false);
		web().pushEntryToHistory(SITE);
		Thread.sleep(300);
		// Two presses on the home page with no history leave the activity open and show the exit
		// toast; only the third press finishes it.
		activity.onBackPressed();
		activity.onBackPressed();
		assertEquals("Press back again to exit Pricemate", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		pressBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backOfflineThenLeaves() throws Exception {
		launch();
		setOnline(false);
		pressBack();
		// Offline, the first back shows the no-internet view rather than leaving; the second back
		// finishes the activity.
		assertEquals(View.VISIBLE, visibility(R.id.noInternetView));
		assertFalse(activity.isFinishing());
		pressBack();
		assertTrue(activity.isFinishing());
	}

	private void checkUi(boolean hidden) {
		View bar = activity.findViewById(R.id.toolbar_actionbar_layout);
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		// Hidden UI collapses the bar to a height of 1 and locks the drawer closed; shown UI gives
		// wrap_content and unlocks it.
		assertEquals(hidden ? 1 : ViewGroup.LayoutParams.WRAP_CONTENT, bar.getLayoutParams().height);
		assertEquals(hidden ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
		// Hex strings from the page become opaque ARGB, so "#112233" is 0xFF112233. All three
		// colours stay the same whether the UI is hidden or shown.
		assertEquals(0xFF112233, activity.getWindow().getStatusBarColor());
		assertEquals(0xFF445566, ((ColorDrawable) bar.getBackground()).getColor());
		assertEquals(0xFF778899, ((GradientDrawable) activity.getToolbar().getBackground()).getColor().getDefaultColor());
	}

	@Test
	public void uiConfigRestoredAndBadge() {
		launch();
		bridge().setUiParamsV2("", false, false, "#112233", "#445566", "#778899");
		idle();
		checkUi(true);
		controller.pause().stop().destroy();
		launch();
		// After destroy and relaunch the UI is still hidden, so the page's settings outlive the
		// activity instance.
		checkUi(true);
		// Empty colour strings leave the earlier colours in place, which is why checkUi(false)
		// still expects them.
		bridge().setUiParamsV2("", true, true, "", "", "");
		idle();
		checkUi(false);
		bridge().showNotificationDot("#00FF00");
		idle();
		View dot = activity.userMenuItem.getActionView().findViewById(R.id.notification_dot);
		assertEquals(View.VISIBLE, dot.getVisibility());
		assertEquals(0xFF00FF00, ((ShapeDrawable) dot.getBackground()).getPaint().getColor());
		bridge().hideNotificationDot();
		idle();
		assertEquals(View.GONE, activity.userMenuItem.getActionView().findViewById(R.id.notification_dot).getVisibility());
		bridge().setUserIconBadge("12345");
		idle();
		// A badge of "12345" shows only "123", its first three characters.
		assertEquals("123", ((TextView) activity.userMenuItem.getActionView().findViewById(R.id.badge_text_view)).getText().toString());
	}
}

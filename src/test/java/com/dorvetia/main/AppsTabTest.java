/*
 * Robolectric tests for the apps tab, where a store page opened through the page's bridge
 * (openAppsLink) or a compare answer shows in its own web view with the toolbar gone, the drawer
 * locked closed and a FAB shown. The FAB switches between that tab and the previous one, and back
 * walks the tab's web history before leaving it. Another domain replaces the tab, while reopening
 * the same domain resumes the page it was on. Pull-to-refresh reloads the tab only when the page
 * reports it is at the top.
 */
package com.dorvetia.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;

import unnamed.AppsFragment;
import unnamed.DorvetiaApi;

public class AppsTabTest extends AppTestBase {
	/**
	 * Store domain passed to openAppsLink; tabs are matched by this value, not by the full URL.
	 */
	private static final String QB = "quickbuy.example";

	@Before
	public void reset() {
		// With the drawer marked as learned, launch leaves the drawer closed (DrawerTest shows it
		// opens otherwise), so back presses and the FAB act on the tab.
		PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit()
				.putBoolean("navigation_drawer_learned", true).commit();
		// These are static, so a previous test's domain, icon and cached pages would otherwise
		// carry into this one.
		AppsFragment.setAppsDomainStatic(null);
		AppsFragment.setAppsIconStatic(null);
		AppsFragment.peekPageCache().clear();
	}

	private void open(String url, String domain) {
		// The icon is a relative path; fabTogglesBetweenAppsAndPreviousTab shows it resolved to a
		// full URL once the tab is hidden.
		bridge().openAppsLink(url, "App", domain, "/static/stores/quickbuy.png", false);
		idle();
	}

	private WebView web() {
		return activity.findViewById(R.id.apps_web_view);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void fab() {
		view(R.id.appsFabButton).performClick();
		idle();
	}

	/**
	 * Defines "apps tab shown" as a whole: flag, last loaded URL, hidden toolbar, start drawer
	 * locked closed and a visible FAB.
	 */
	private void assertAppsTab(String url) {
		assertTrue(activity.isAppsShown());
		assertEquals(url, shadowOf(web()).getLastLoadedUrl());
		assertEquals(View.GONE, view(R.id.toolbar_actionbar_layout).getVisibility());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) view(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
		assertTrue(view(R.id.appsFabButton).isShown());
	}

	/** The model of the Glide request the FAB shows (through the error and thumbnail coordinators). */
	private Object fabModel() throws Exception {
		Object value = view(R.id.appsFabButton).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
		// getDeclaredField sees only the current object's own class, so a name it lacks throws and
		// is skipped, leaving value unchanged; each name that is found steps one level deeper.
		for (String name : new String[] {"primary", "full", "model"}) {
			try {
				Field field = value.getClass().getDeclaredField(name);
				field.setAccessible(true);
				value = field.get(value);
			} catch (NoSuchFieldException e) {
			}
		}
		return value;
	}

	@Test
	public void pageAndBackendOpenAppsTab() {
		launch();
		open("https://quickbuy.example/p/1", QB);
		assertAppsTab("https://quickbuy.example/p/1");
		// The compare answer (reload) for the same store while the tab is up loads its link in a fresh tab
		DorvetiaApi.INSTANCE.compareWithDorvetia("see https://www.quickbuy.example/p/2");
		// The compare call goes through the backend stub, so the answer arrives on the main looper
		// later; the www host still counts as the same store.
		assertTrue(await(() -> "https://www.quickbuy.example/p/2".equals(shadowOf(web()).getLastLoadedUrl())));
		assertAppsTab("https://www.quickbuy.example/p/2");
	}

	@Test
	public void fabTogglesBetweenAppsAndPreviousTab() throws Exception {
		launch();
		open("https://quickbuy.example/", QB);
		// While the tab is up the FAB shows a bitmap; once toggled away it shows the store icon
		// loaded from its URL.
		assertTrue(fabModel() instanceof Bitmap);
		fab();
		assertFalse(activity.isAppsShown());
		assertEquals(View.VISIBLE, view(R.id.toolbar_actionbar_layout).getVisibility());
		assertEquals("https://www.pricemate.example/static/stores/quickbuy.png", fabModel());
		fab();
		assertAppsTab("https://quickbuy.example/");
	}

	@Test
	public void backGoesThroughAppsHistoryThenLeaves() throws Exception {
		launch();
		open("https://quickbuy.example/", QB);
		// Two entries make the web view able to go back, so the first back press should stay
		// inside the tab.
		shadowOf(web()).pushEntryToHistory("https://quickbuy.example/");
		shadowOf(web()).pushEntryToHistory("https://quickbuy.example/p/4");
		WebView w = web();
		pressBack();
		assertEquals(1, shadowOf(w).getGoBackInvocations());
		assertTrue(activity.isAppsShown());
		// With no history left, the next back press must close the tab rather than call goBack.
		shadowOf(w).setCanGoBack(false);
		pressBack();
		assertFalse(activity.hasAppsFragment());
		assertEquals(View.VISIBLE, view(R.id.toolbar_actionbar_layout).getVisibility());
		// Lets the FAB hide animation finish before checking that it is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(view(R.id.appsFabButton).isShown());
		// Still one goBack: the second press left the tab without touching the web history.
		assertEquals(1, shadowOf(w).getGoBackInvocations());
	}

	@Test
	public void otherDomainReplacesTabAndReopeningResumes() {
		launch();
		open("https://quickbuy.example/", QB);
		shadowOf(web()).pushEntryToHistory("https://quickbuy.example/p/3");
		fab();
		// A different domain replaces the tab and loads the URL it was given.
		open("https://other.example/", "other.example");
		assertAppsTab("https://other.example/");
		fab();
		// Back to the first domain: the cached page resumes at p/3 instead of the URL passed in.
		open("https://quickbuy.example/", QB);
		assertAppsTab("https://quickbuy.example/p/3");
		WebView w = web();
		fab();
		// Same domain while its tab exists: the same WebView instance is kept and the URL argument
		// is ignored.
		open("https://quickbuy.example/x", QB);
		assertSame(w, web());
		assertAppsTab("https://quickbuy.example/p/3");
	}

	private boolean pull(boolean atTop) {
		SwipeRefreshLayout sw = activity.findViewById(R.id.apps_swipe_refresh);
		// A touch on the web view disables the swipe layout until the page reports it is at the
		// top.
		web().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		assertFalse(sw.isEnabled());
		// clampedY true stands for an overscroll at the top edge, which re-enables the swipe
		// layout.
		if (atTop) ((BaseWebView) web()).onOverScrolled(0, 0, false, true);
		sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Moves at y 40, 160, 280 and 400 drag far enough down to start a refresh.
		for (int y = 40; y <= 400; y += 120) sw.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
		sw.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 100, 400, 0));
		return sw.isRefreshing();
	}

	@Test
	public void pullRefreshesAppsOnlyAtTop() throws Exception {
		launch();
		open("https://quickbuy.example/", QB);
		assertFalse(pull(false));
		// Not at top: no refresh; at top: the spinner starts.
		assertTrue(pull(true));
		// The spinner's view animation, which calls the listener, never ends without drawing: call it as it would
		SwipeRefreshLayout sw = activity.findViewById(R.id.apps_swipe_refresh);
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(sw)).onRefresh();
		// The refresh listener reloads the tab's web view once and then stops the spinner.
		assertEquals(1, shadowOf(web()).getReloadInvocations());
		assertFalse(sw.isRefreshing());
	}
}

/*
 * Tests for the left navigation drawer: whether its items come from the bundled list, from the
 * server or from a saved config, when the sidebar is fetched again, what a tap on each item type
 * does, and how the drawer opens, closes, locks and hides the FAB. Rows are read as the titles of
 * the RecyclerView children, the backend stub counts sidebar requests, and paths under the stub
 * make fetches succeed or fail. The @Before removes any update manager a test installed.
 */
package com.dorvetia.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetia.main.navigationDrawer.NavigationDrawerFragment;
import com.dorvetia.stub.BackendStub;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import unnamed.InAppUpdateManager;

public class DrawerTest extends AppTestBase {
	/**
	 * Titles of the bundled items as rows() reports them; "-" is a row without a title view.
	 */
	static final String BUNDLED = "[Deals, Categories, Scroll to top, Blog, Update app, Share app, -]";
	/**
	 * A saved config with one visible link, one hidden link and one item of type BANNER; rows()
	 * shows only "Saved".
	 */
	static final String SAVED = "{\"sidebar\":[{\"type\":\"LINK\",\"title\":\"Saved\",\"link\":\"/saved\"},"
			+ "{\"type\":\"LINK\",\"title\":\"Hidden\",\"link\":\"/hidden\",\"visible\":false},{\"type\":\"BANNER\",\"title\":\"Unknown\"}]}";
	final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		InAppUpdateManager.INSTANCE.setAppUpdateManager(null);
	}

	void api(String path) {
		// "/gone" makes sidebar fetches fail; "" uses the stub as is.
		DorvetiaApp.setSetting(BackendStub.SETTING, backend.baseUrl() + path);
	}

	void restart() {
		// A full teardown and relaunch, so saved settings decide what the new start shows.
		controller.pause().stop().destroy();
		launch();
	}

	boolean learned() {
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("navigation_drawer_learned", false);
	}

	DrawerLayout drawer() {
		return activity.findViewById(R.id.drawer_layout);
	}

	// Runs the drawer's slide frames, then asks whether it is open.
	boolean open() {
		drawerFrames();
		return activity.isDrawerOpen();
	}

	/**
	 * Only child views that have been laid out are read; a row with no title view reads "-".
	 */
	List<String> rows(int list) {
		RecyclerView rv = activity.findViewById(list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < rv.getChildCount(); i++) {
			TextView title = rv.getChildAt(i).findViewById(R.id.drawer_item_title);
			out.add(title == null ? "-" : title.getText().toString());
		}
		return out;
	}

	List<String> rows() {
		return rows(R.id.recycler_view);
	}

	boolean tap(int list, String title) {
		// performClick returns whether a click listener ran; a title not on screen gives index -1,
		// and getChildAt(-1) returns null.
		return ((RecyclerView) activity.findViewById(list)).getChildAt(rows(list).indexOf(title)).performClick();
	}

	long sidebarRequests() {
		return requests("sidebar_config");
	}

	@Test
	public void sidebarFromBundleServerOrSavedConfig() {
		api("/gone");
		launch();
		// A failed fetch leaves the bundled items, though one request was still made.
		assertEquals(BUNDLED, rows().toString());
		assertEquals(1, sidebarRequests());
		api("");
		restart();
		assertTrue(await(() -> rows().contains("ShopMart")));
		assertEquals("Home", rows().get(0));
		assertEquals(2, sidebarRequests());
		// A successful fetch stores the sidebar hash.
		assertFalse(DorvetiaApp.getSetting("sidebar_hash").isEmpty());
		// a saved config shows its visible items of known types
		DorvetiaApp.setSetting("app_version", DorvetiaApp.getVersionName());
		DorvetiaApp.setSetting("left_sidebar", SAVED);
		api("/gone");
		restart();
		// A saved config whose app_version matches is shown without a new request (still 2).
		assertEquals("[Saved]", rows().toString());
		assertEquals(2, sidebarRequests());
		DorvetiaApp.setSetting("app_version", "1.9.0");
		restart();
		// An older app_version discards the saved config: bundled items show again and a third
		// request is made.
		assertEquals(BUNDLED, rows().toString());
		assertEquals(3, sidebarRequests());
	}

	@Test
	public void changedHashOrPageFetchesSidebar() throws Exception {
		DorvetiaApp.setSetting("app_version", DorvetiaApp.getVersionName());
		// A saved hash that differs from the server's makes launch fetch the sidebar.
		DorvetiaApp.setSetting("sidebar_hash", "old");
		launch();
		assertTrue(await(() -> rows().contains("ShopMart")));
		assertEquals(1, sidebarRequests());
		// The fetched config carries its own sidebar_hash, which becomes the saved hash.
		assertEquals(new JSONObject(DorvetiaApp.getSetting("left_sidebar")).getString("sidebar_hash"), DorvetiaApp.getSetting("sidebar_hash"));
		DorvetiaApp.setSetting("left_sidebar", SAVED);
		// A request from the page fetches again and overwrites the saved config.
		bridge().updateLeftSidebar();
		assertTrue(await(() -> sidebarRequests() == 2));
		assertTrue(await(() -> DorvetiaApp.getSetting("left_sidebar").contains("ShopMart")));
	}

	@Test
	public void tappingEachItemType() {
		// Learned, so the drawer starts closed and opening it is the hamburger's doing.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
		FakeAppUpdateManager fake = new FakeAppUpdateManager(app);
		// An available update makes "Update app" start the immediate flow of this fake manager.
		fake.setUpdateAvailable(2);
		InAppUpdateManager.INSTANCE.setAppUpdateManager(fake);
		api("/gone");
		launch();
		assertFalse(activity.isDrawerOpen());
		activity.findViewById(R.id.hamburger_nav_toggle).performClick();
		assertTrue(open());
		tap(R.id.recycler_view, "Categories");
		assertTrue(open());
		// "Categories" keeps the drawer open and moves the pager to page 1, which lists the feed.
		assertEquals(1, NavigationDrawerFragment.pager.getCurrentItem());
		assertEquals("Categories", ((TextView) activity.findViewById(R.id.feed_title)).getText().toString());
		assertEquals("[Mobiles, Laptops]", rows(R.id.feed_list).toString());
		tap(R.id.feed_list, "Laptops");
		// A feed item loads its path on the site, closes the drawer and turns the pager back to
		// page 0.
		assertEquals(AppLinks.getBaseUrl() + "/laptops", shadowOf(MainFragment.webView).getLastLoadedUrl());
		assertFalse(open());
		assertEquals(0, NavigationDrawerFragment.pager.getCurrentItem());
		tap(R.id.recycler_view, "Scroll to top");
		assertEquals("window.scrollTo(0,0)", shadowOf(MainFragment.webView).getLastEvaluatedJavascript());
		tap(R.id.recycler_view, "Blog");
		assertEquals("https://blog.shopsite.example/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		tap(R.id.recycler_view, "Update app");
		idle();
		assertTrue(fake.isImmediateFlowVisible());
		tap(R.id.recycler_view, "Share app");
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Shop smarter https://www.shopsite.example/app", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Dorvetia", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The separator row has no click listener, so performClick returns false.
		assertFalse(tap(R.id.recycler_view, "-"));
	}

	@Test
	public void drawerOpensClosesLocksAndHidesFab() {
		launch();
		// Without the learned flag the drawer opens on launch; closing it sets the flag.
		assertTrue(activity.isDrawerOpen());
		assertFalse(learned());
		bridge().closeLeftDrawer();
		assertFalse(open());
		assertTrue(learned());
		FloatingActionButton fab = activity.findViewById(R.id.appsFabButton);
		fab.show();
		assertFalse(fab.isOrWillBeHidden());
		activity.findViewById(R.id.hamburger_nav_toggle).performClick();
		assertTrue(open());
		// Opening the drawer hides the FAB.
		assertTrue(fab.isOrWillBeHidden());
		bridge().toggleLeftDrawer();
		assertFalse(open());
		bridge().openLeftDrawer();
		assertTrue(open());
		bridge().toggleLeftDrawer();
		assertFalse(open());
		bridge().setDrawerDisabled(true);
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer().getDrawerLockMode(GravityCompat.START));
		bridge().setDrawerLocked(false);
		// setDrawerLocked(false) does not unlock while the drawer is disabled; only
		// setDrawerDisabled(false) does.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer().getDrawerLockMode(GravityCompat.START));
		bridge().setDrawerDisabled(false);
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer().getDrawerLockMode(GravityCompat.START));
		bridge().setDrawerLocked(true);
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer().getDrawerLockMode(GravityCompat.START));
	}
}

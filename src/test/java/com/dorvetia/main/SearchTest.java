/*
 * Robolectric tests for the search screen opened from the toolbar: its recent and trending lists,
 * suggestions and their cache while typing, submission, quick links, back, voice input, and how
 * often trending searches are fetched. Each helper finds the search fragment again by its tag, so
 * it follows whichever instance is current. rows() lays the recycler out at a fixed size so it
 * binds its rows, then reads each row's text. navigated() pulls the link out of the last script
 * the main web view evaluated, which is how a chosen search reaches the page.
 */
package com.dorvetia.main;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import unnamed.SearchFragment;

public class SearchTest extends AppTestBase {
	/**
	 * RECENT holds both headings and their rows in one list; SUGGEST holds the matches shown while
	 * typing.
	 */
	private static final int RECENT = R.id.recent_trending_recycler_view, SUGGEST = R.id.search_recycler_view;

	@Test
	public void searchButtonOpensTabWithRecentThenTrending() {
		launch();
		open();
		// Opening search hides the action bar, locks the drawer closed and raises the soft
		// keyboard.
		assertFalse(activity.findViewById(R.id.toolbar_actionbar_layout).isShown());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
				((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
		assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		// Six rows before any search: the trending heading and its entries, with no recent section
		// yet.
		assertTrue(await(() -> rows(RECENT).size() == 6));
		assertEquals(List.of("TRENDING SEARCHES", "Galaxy S9", "Pixel 8"), rows(RECENT).subList(0, 3));
		open();
		submit("tv");
		open();
		// A submitted query adds a recent section above the trending one.
		assertEquals(List.of("RECENT SEARCHES", "tv", "TRENDING SEARCHES", "Galaxy S9"), rows(RECENT).subList(0, 4));
	}

	@Test
	public void typingShowsRecentMatchesThenSuggestionsAndCaches() throws Exception {
		launch();
		open();
		submit("Galaxy Tab");
		open();
		type("Galaxy");
		// Four rows for "Galaxy": the matching recent search comes first, then the fetched
		// suggestions.
		assertTrue(await(() -> rows(SUGGEST).size() == 4));
		assertEquals(List.of("Galaxy Tab", "Galaxy S9", "Galaxy Buds 2", "Galaxy Tab S8"), rows(SUGGEST));
		assertEquals(View.GONE, view(RECENT).getVisibility());
		assertEquals(View.GONE, view(R.id.toolbar_quick_links).getVisibility());
		// Clearing brings back the recent list and quick links and hides the suggestions.
		view(R.id.clear_button).performClick();
		assertEquals(View.VISIBLE, view(RECENT).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.toolbar_quick_links).getVisibility());
		assertEquals(View.GONE, view(SUGGEST).getVisibility());
		// The count of suggestion requests so far; typing "Galaxy" again must reuse the cached
		// answer and leave it unchanged.
		long sent = requests("search?q=");
		type("Galaxy");
		assertEquals(4, rows(SUGGEST).size());
		assertEquals(sent, requests("search?q="));
		// the answer for "Pixel" comes after "Galaxy" was typed again and shown from the cache
		type("Pixel");
		type("Galaxy");
		assertTrue(await(() -> requests("search?q=Pixel") == 1));
		// Waits for the late "Pixel" answer to arrive in real time, then runs its posted work; the
		// list must still be the one for "Galaxy".
		Thread.sleep(500);
		idle();
		assertEquals(List.of("Galaxy Tab", "Galaxy S9", "Galaxy Buds 2", "Galaxy Tab S8"), rows(SUGGEST));
	}

	@Test
	public void submitKeepsFiveRecentLoadsSearchUrlAndGoesHome() throws Exception {
		launch();
		open();
		assertTrue(await(() -> rows(RECENT).size() == 6));
		// Recent keeps five, newest first, and a repeat moves to the front. Traced: a; b a; a b; c
		// a b; d c a b; e d c a b; f e d c a (b drops); d f e c a.
		String[] queries = "a b a c d e f d".split(" ");
		for (int i = 0; i < queries.length; i++) {
			submit(queries[i]);
			assertFalse(activity.isSearchShown());
			assertEquals(AppLinks.buildSearchUrl(queries[i]), navigated());
			open();
			if (i == 2) assertEquals(List.of("RECENT SEARCHES", "a", "b", "TRENDING SEARCHES"), rows(RECENT).subList(0, 4));
		}
		assertEquals(List.of("RECENT SEARCHES", "d", "f", "e", "c", "a"), rows(RECENT).subList(0, 6));
		// An empty submit keeps search open and runs no new navigation, so the last link is still
		// the one for "d".
		submit("");
		assertTrue(activity.isSearchShown());
		assertEquals(AppLinks.buildSearchUrl("d"), navigated());
		type("Pixel");
		assertTrue(await(() -> rows(SUGGEST).size() == 1));
		rowViews(SUGGEST).get(0).performClick();
		idle();
		assertFalse(activity.isSearchShown());
		// Tapping a suggestion loads its product link and puts its title at the head of the recent
		// list.
		assertEquals("https://www.shopsite.example/p/pixel-8", navigated());
		open();
		assertEquals(List.of("RECENT SEARCHES", "Pixel 8", "d", "f", "e", "c"), rows(RECENT).subList(0, 6));
		// a quote in the link stays inside the script's string
		type("Kid");
		assertTrue(await(() -> rows(SUGGEST).size() == 1));
		rowViews(SUGGEST).get(0).performClick();
		idle();
		assertEquals("https://www.shopsite.example/p/kid's-tab", navigated());
	}

	@Test
	public void quickLinksBackAndVoiceSearch() throws Exception {
		launch();
		// Each quick-link button, in index order, navigates to the base URL plus its path; home
		// uses the bare base URL.
		String[] paths = {"", "/integrated_apps", "/deals", "/bytes"};
		int[] ids = {R.id.home_button, R.id.integrated_apps_button, R.id.deals_button, R.id.bytes_button};
		for (int i = 0; i < ids.length; i++) {
			open();
			view(ids[i]).performClick();
			idle();
			assertFalse(activity.isSearchShown());
			assertEquals(AppLinks.getBaseUrl() + paths[i], navigated());
		}
		open();
		back();
		assertFalse(activity.isSearchShown());
		assertTrue(activity.findViewById(R.id.toolbar_actionbar_layout).isShown());
		open();
		// The first recognised phrase is used; an empty one keeps search open, while "red phone"
		// is submitted and closes it.
		for (String said : new String[] {"", "red phone"}) {
			view(R.id.mic_button).performClick();
			Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
			shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
					new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(said, "x"))));
			idle();
			assertEquals(said.isEmpty(), activity.isSearchShown());
		}
		assertEquals(AppLinks.buildSearchUrl("red phone"), navigated());
	}

	@Test
	public void trendingFetchedOnlyOnlineAndOncePerDay() {
		launch();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A disconnected network: opening search then sends no trending request.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		open();
		assertEquals(0, requests("trending_searches"));
		back();
		shadowOf(cm).setActiveNetworkInfo(online);
		open();
		assertTrue(await(() -> rows(RECENT).size() == 6));
		back();
		open();
		back();
		// Several opens while online send one trending request in all, since the stored fetch time
		// is recent.
		assertEquals(1, requests("trending_searches"));
		// Backdates the stored fetch time by 86,400,001 ms, one millisecond more than 24 hours, so
		// the next open fetches again.
		DorvetiaApp.putLongPref("TRENDING_SEARCHES_TIME", System.currentTimeMillis() - 86_400_001L);
		open();
		assertTrue(await(() -> requests("trending_searches") == 2));
	}

	private SearchFragment open() {
		activity.findViewById(R.id.toolbar_search).performClick();
		idle();
		return frag();
	}

	private SearchFragment frag() {
		return (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.search_page_title));
	}

	private <T extends View> T view(int id) {
		return frag().requireView().findViewById(id);
	}

	private void submit(String query) {
		EditText input = view(R.id.toolbar_search_edit_text);
		input.setText(query);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	private void type(String query) {
		((EditText) view(R.id.toolbar_search_edit_text)).setText(query);
	}

	private void back() {
		view(R.id.back_button).performClick();
		idle();
	}

	/** The link in the script that navigateTo last ran. */
	private String navigated() throws JSONException {
		String js = shadowOf(MainFragment.webView).getLastEvaluatedJavascript();
		// The script holds var n= followed by a JSON string literal, then ;try. Wrapping that
		// literal in brackets and parsing it as an array unescapes it. The 6 skips the length of
		// "var n=".
		return new JSONArray("[" + js.substring(js.indexOf("var n=") + 6, js.indexOf(";try")) + "]").getString(0);
	}

	private List<View> rowViews(int id) {
		RecyclerView rv = view(id);
		// A RecyclerView makes no row views until it is measured and laid out; the fixed 1000 by
		// 5000 size lets every row in these tests be bound.
		rv.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(5000, EXACTLY));
		rv.layout(0, 0, 1000, 5000);
		List<View> out = new ArrayList<>();
		for (int i = 0; i < rv.getChildCount(); i++) {
			out.add(rv.getChildAt(i));
		}
		return out;
	}

	private List<String> rows(int id) {
		List<String> out = new ArrayList<>();
		for (View row : rowViews(id)) {
			out.add(((TextView) row.findViewById(R.id.search_text)).getText().toString());
		}
		return out;
	}
}

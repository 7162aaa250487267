/*
 * Robolectric tests for the two media screens the page opens through the bridge: an image viewer
 * and a YouTube player. Each is shown in a container over the drawer layout and closed by its own
 * button, the toolbar's navigation button, back, or a player error. closes() checks that the
 * container is up and the main screen hidden, runs the close action, idles, then checks the
 * reverse. find() searches a view tree for the first view of a given type, which reaches views
 * that have no id, such as the toolbar's navigation button and the player's web view.
 */
package com.dorvetia.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.WebViewYouTubePlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.shadows.ShadowToast;

public class MediaTest extends AppTestBase {
	@Before
	public void drawerLearned() {
		// Sets the drawer-learned flag before each test; commit() writes it synchronously, before
		// launch reads it.
		PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit()
				.putBoolean("navigation_drawer_learned", true).commit();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// Depth-first and pre-order: the view itself wins first, then each child in index order;
		// null when the tree holds no match.
		if (type.isInstance(v)) return type.cast(v);
		// The instanceof test sits in the loop condition, so a plain view skips the loop and the
		// cast is only made on groups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The screen in the container is up over the main screen; the close action brings the main screen back. */
	private void closes(int container, ThrowingRunnable close) throws Throwable {
		assertTrue(view(container).isShown());
		assertFalse(view(R.id.drawer_layout).isShown());
		close.run();
		idle();
		assertFalse(view(container).isShown());
		assertTrue(view(R.id.drawer_layout).isShown());
	}

	private Toolbar toolbar(int container) {
		return view(container).findViewById(R.id.toolbar);
	}

	private String error(ThrowingRunnable r) {
		// Fails the test if nothing is thrown; otherwise returns the message of whatever Throwable
		// came out.
		return assertThrows(Throwable.class, r).getMessage();
	}

	@Test
	public void pageOpensMediaViewer() throws Throwable {
		launch();
		// Three images opened at index 1: the pager starts on the second image, and the indicator
		// has one dot per image.
		bridge().openMediaViewer(new String[] {"https://img.example/1.png", "https://img.example/2.png", "https://img.example/3.png"}, 1, "Galaxy S9", false);
		idle();
		ViewPager pager = (ViewPager) view(R.id.media_pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(3, ((ViewGroup) view(R.id.page_indicator)).getChildCount());
		// With the last argument false the pages are padded; with true, as below, the padding is
		// zero.
		assertTrue(pager.getChildAt(0).getPaddingLeft() > 0);
		assertEquals("Galaxy S9", toolbar(R.id.mediaViewContainer).getTitle());
		closes(R.id.mediaViewContainer, () -> view(R.id.close_button).performClick());
		bridge().openMediaViewer(new String[] {"https://img.example/1.png"}, 0, "Pixel 8", true);
		idle();
		assertEquals(0, ((ViewPager) view(R.id.media_pager)).getChildAt(0).getPaddingLeft());
		closes(R.id.mediaViewContainer, () -> find(toolbar(R.id.mediaViewContainer), android.widget.ImageButton.class).performClick());
		// An empty array and null are both rejected with the same message.
		for (String[] list : new String[][] {{}, null}) {
			assertEquals("Empty or null images list received while opening Media Viewer", error(() -> bridge().openMediaViewer(list, 0, "X", false)));
		}
		idle();
		// The rejected calls leave the viewer closed.
		assertFalse(view(R.id.mediaViewContainer).isShown());
	}

	@Test
	public void pagePlaysYoutubeVideo() throws Throwable {
		launch();
		bridge().playYoutubeVideo("https://www.youtube.com/watch?v=abc123", "Review");
		idle();
		assertEquals("Review", toolbar(R.id.youtube_player_container).getTitle());
		// Until the player reports ready, only the loading view is shown.
		assertTrue(view(R.id.loading_view).isShown());
		assertFalse(view(R.id.youtube_player_view).isShown());
		// The player page never loads here: its bridge reports ready to the listeners as the page would
		WebViewYouTubePlayer player = find(view(R.id.youtube_player_container), WebViewYouTubePlayer.class);
		// Ready is what starts playback: the id taken from the watch link's v parameter is loaded
		// at a start time of 0.0.
		new YouTubePlayerBridge(player).sendReady();
		idle();
		assertFalse(view(R.id.loading_view).isShown());
		assertTrue(view(R.id.youtube_player_view).isShown());
		assertEquals("javascript:loadVideo('abc123',0.0)", shadowOf(player).getLastLoadedUrl());
		closes(R.id.youtube_player_container, () -> find(toolbar(R.id.youtube_player_container), android.widget.ImageButton.class).performClick());

		// The short link form takes the video id from the path, so youtu.be/xyz9 plays xyz9.
		bridge().playYoutubeVideo("https://youtu.be/xyz9", "Short");
		idle();
		player = find(view(R.id.youtube_player_container), WebViewYouTubePlayer.class);
		new YouTubePlayerBridge(player).sendReady();
		idle();
		assertEquals("javascript:loadVideo('xyz9',0.0)", shadowOf(player).getLastLoadedUrl());
		closes(R.id.youtube_player_container, this::pressBack);

		bridge().playYoutubeVideo("https://youtu.be/bad", "Err");
		idle();
		WebViewYouTubePlayer errPlayer = find(view(R.id.youtube_player_container), WebViewYouTubePlayer.class);
		// A player error closes the screen and shows a toast, so the error works as a close
		// action.
		closes(R.id.youtube_player_container, () -> new YouTubePlayerBridge(errPlayer).sendError("100"));
		assertEquals("Could not play this video", ShadowToast.getTextOfLatestToast());

		// Three separate checks: a host other than YouTube, a path that is neither watch nor the
		// short form, and a watch link with no v parameter. Each throws, and none opens the
		// player.
		assertEquals("URL host is not youtube for URI: https://vimeo.com/watch?v=1", error(() -> bridge().playYoutubeVideo("https://vimeo.com/watch?v=1", "t")));
		assertEquals("URL link path is invalid for URI: https://www.youtube.com/embed/1", error(() -> bridge().playYoutubeVideo("https://www.youtube.com/embed/1", "t")));
		assertEquals("URL does not have a videoId for URI: https://www.youtube.com/watch?x=1", error(() -> bridge().playYoutubeVideo("https://www.youtube.com/watch?x=1", "t")));
		idle();
		assertFalse(view(R.id.youtube_player_container).isShown());
	}
}

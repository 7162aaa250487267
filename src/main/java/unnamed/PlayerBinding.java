/*
 * Inflates the player layout and keeps its root with the YouTube player view and the progress bar
 * found in it. Callers inflate, show getRoot and use the two fields.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dorvetia.main.R;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

/** View binding of layout player, written as the generator would. */
public final class PlayerBinding {
	private final View rootView;
	public final YouTubePlayerView youtubePlayerView;
	public final ProgressBar loadingView;

	private PlayerBinding(View rootView) {
		this.rootView = rootView;
		youtubePlayerView = rootView.findViewById(R.id.youtube_player_view);
		loadingView = rootView.findViewById(R.id.loading_view);
	}

	public View getRoot() {
		return rootView;
	}

	public static PlayerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// Inflated unattached so that root is the layout's root rather than parent. parent must be
		// non-null when attachToParent is true.
		View root = inflater.inflate(R.layout.player, parent, false);
		if (attachToParent) parent.addView(root);
		return new PlayerBinding(root);
	}
}

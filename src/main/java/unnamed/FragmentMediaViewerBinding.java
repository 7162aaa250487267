/*
 * Inflates the media viewer layout and keeps its root together with the close button, media pager
 * and page indicator found in it. A fragment calls inflate, shows getRoot and wires behaviour
 * through the public fields.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dorvetia.main.R;
import com.dorvetia.main.media.MediaViewPager;

import me.relex.circleindicator.CircleIndicator;

/** View binding of layout fragment_media_viewer, written as the generator would. */
public final class FragmentMediaViewerBinding {
	private final View rootView;
	public final ImageButton closeButton;
	public final MediaViewPager mediaPager;
	public final CircleIndicator pageIndicator;

	private FragmentMediaViewerBinding(View rootView) {
		this.rootView = rootView;
		closeButton = rootView.findViewById(R.id.close_button);
		mediaPager = rootView.findViewById(R.id.media_pager);
		pageIndicator = rootView.findViewById(R.id.page_indicator);
	}

	public View getRoot() {
		return rootView;
	}

	public static FragmentMediaViewerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// Inflating unattached keeps root the layout's own root, because an attached inflate would
		// return parent instead. The constructor's lookups need that root. parent must be non-null
		// when attachToParent is true.
		View root = inflater.inflate(R.layout.fragment_media_viewer, parent, false);
		if (attachToParent) parent.addView(root);
		return new FragmentMediaViewerBinding(root);
	}
}

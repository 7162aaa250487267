/*
 * Inflates the search screen layout and holds its LinearLayout root, a progress bar, the
 * recent/trending and results RecyclerViews, and the bindings of two included layouts. The
 * constructor finds every view once and passes the included layouts' roots to their own bind
 * methods, so those ids must name the included roots.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvetia.main.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

// Hand-written view binding of layout/fragment_search.xml.
public final class SearchBinding {
	private final LinearLayout rootView;
	public final SmoothProgressBar progressBarSearch;
	public final RecyclerView recentTrendingRecyclerView;
	public final SearchToolbarActionbarBinding searchToolbarActionbarLayout;
	public final RecyclerView searchRecyclerView;
	public final ToolbarQuickLinksBinding toolbarQuickLinks;

	private SearchBinding(LinearLayout rootView) {
		this.rootView = rootView;
		progressBarSearch = rootView.findViewById(R.id.progress_bar_search);
		recentTrendingRecyclerView = rootView.findViewById(R.id.recent_trending_recycler_view);
		searchToolbarActionbarLayout = SearchToolbarActionbarBinding.bind(rootView.findViewById(R.id.search_toolbar_actionbar_layout));
		searchRecyclerView = rootView.findViewById(R.id.search_recycler_view);
		toolbarQuickLinks = ToolbarQuickLinksBinding.bind(rootView.findViewById(R.id.toolbar_quick_links));
	}

	public LinearLayout getRoot() {
		return rootView;
	}

	public static SearchBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// Inflated unattached so that root is the layout's own root. The cast below requires that
		// root to be a LinearLayout.
		View root = inflater.inflate(R.layout.fragment_search, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return new SearchBinding((LinearLayout) root);
	}
}

/*
 * Wraps an already inflated quick-links bar, a ConstraintLayout, and finds its home, deals, bytes
 * and integrated-apps buttons plus four icons. SearchBinding calls bind with the included layout's
 * root. An id that is not found leaves its field null.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorvetia.main.R;

// Hand-written view binding of layout/toolbar_quick_links.xml.
public final class ToolbarQuickLinksBinding {
	private final ConstraintLayout rootView;
	public final ImageView appsIcon;
	public final LinearLayout bytesButton;
	public final LinearLayout dealsButton;
	public final ImageView dealsIcon;
	public final LinearLayout homeButton;
	public final ImageView homeIcon;
	public final LinearLayout integratedAppsButton;
	public final ImageView newsIcon;

	/**
	 * Each lookup searches the whole subtree of rootView, so these ids must be unique within it.
	 */
	private ToolbarQuickLinksBinding(ConstraintLayout rootView) {
		this.rootView = rootView;
		appsIcon = rootView.findViewById(R.id.apps_icon);
		bytesButton = rootView.findViewById(R.id.bytes_button);
		dealsButton = rootView.findViewById(R.id.deals_button);
		dealsIcon = rootView.findViewById(R.id.deals_icon);
		homeButton = rootView.findViewById(R.id.home_button);
		homeIcon = rootView.findViewById(R.id.home_icon);
		integratedAppsButton = rootView.findViewById(R.id.integrated_apps_button);
		newsIcon = rootView.findViewById(R.id.news_icon);
	}

	public ConstraintLayout getRoot() {
		return rootView;
	}

	public static ToolbarQuickLinksBinding bind(View rootView) {
		// Throws ClassCastException if the view given is not a ConstraintLayout.
		return new ToolbarQuickLinksBinding((ConstraintLayout) rootView);
	}
}

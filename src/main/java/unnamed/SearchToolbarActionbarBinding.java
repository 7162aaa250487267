/*
 * Wraps an already inflated search toolbar, a LinearLayout, and finds its back, clear and mic
 * buttons and the search text field. SearchBinding calls bind with the included layout's root.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dorvetia.main.R;

// Hand-written view binding of layout/search_toolbar_actionbar.xml.
public final class SearchToolbarActionbarBinding {
	private final LinearLayout rootView;
	public final ImageButton backButton;
	public final ImageButton clearButton;
	public final ImageButton micButton;
	public final EditText toolbarSearchEditText;

	private SearchToolbarActionbarBinding(LinearLayout rootView) {
		this.rootView = rootView;
		backButton = rootView.findViewById(R.id.back_button);
		clearButton = rootView.findViewById(R.id.clear_button);
		micButton = rootView.findViewById(R.id.mic_button);
		toolbarSearchEditText = rootView.findViewById(R.id.toolbar_search_edit_text);
	}

	public LinearLayout getRoot() {
		return rootView;
	}

	public static SearchToolbarActionbarBinding bind(View rootView) {
		// Throws ClassCastException if the view given is not a LinearLayout.
		return new SearchToolbarActionbarBinding((LinearLayout) rootView);
	}
}

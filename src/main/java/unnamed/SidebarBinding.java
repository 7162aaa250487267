/*
 * Inflates the sidebar layout, whose root is itself the RecyclerView, so recyclerView and getRoot
 * return the same view.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvetia.main.R;

// Hand-written view binding of layout/sidebar.xml.
public final class SidebarBinding {
	private final RecyclerView rootView;
	public final RecyclerView recyclerView;

	private SidebarBinding(RecyclerView rootView) {
		this.rootView = rootView;
		recyclerView = rootView;
	}

	public RecyclerView getRoot() {
		return rootView;
	}

	public static SidebarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.sidebar, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		// The cast requires the layout's root element to be a RecyclerView. parent must be
		// non-null when attachToParent is true.
		return new SidebarBinding((RecyclerView) root);
	}
}

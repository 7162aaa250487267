/*
 * Inflates the sidebar row layout and keeps direct references to its icon, title and arrow views,
 * found once in the constructor, so binding a row does not search the view tree again.
 */
package com.dorvetia.main.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvetia.main.R;

// Hand-written view binding of layout/left_sidebar_item.xml.
public final class LeftSidebarItemBinding {
	private final LinearLayout rootView;
	public final ImageView icon;
	public final TextView title;
	public final ImageView arrow;

	private LeftSidebarItemBinding(LinearLayout rootView) {
		this.rootView = rootView;
		icon = rootView.findViewById(R.id.icon);
		title = rootView.findViewById(R.id.drawer_item_title);
		arrow = rootView.findViewById(R.id.arrow);
	}

	public LinearLayout getRoot() {
		return rootView;
	}

	public static LeftSidebarItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// Inflating with attach false still uses parent for the layout params, and the view is
		// added only on request. Inflating with true would make inflate return the parent instead
		// of the row.
		View root = inflater.inflate(R.layout.left_sidebar_item, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return new LeftSidebarItemBinding((LinearLayout) root);
	}
}

/*
 * Adapts a list of SidebarItem rows for a RecyclerView: divider items become thin grey views, and
 * all other items inflate the sidebar row layout. setItems and clearItems change the list without
 * notifying the view, so callers must call notifyDataSetChanged themselves. On each bind the item
 * receives the adapter's DrawerData, and tapping the row calls item.onClick.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorvetia.main.R;
import com.dorvetia.main.databinding.LeftSidebarItemBinding;

import java.util.ArrayList;
import java.util.List;

// RecyclerView adapter of the sidebar rows; a tapped row runs its item's onClick().
public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	// Shows a category's items on the drawer's second page.
	public interface DrawerData {
		void onDataLoaded(String title, ArrayList<SidebarItem> items);
	}

	private final DrawerData drawerData;
	/**
	 * setItems copies the contents, so later changes to the caller's list do not show until
	 * setItems runs again.
	 */
	private final ArrayList<SidebarItem> items = new ArrayList<>();

	public DrawerAdapter(DrawerData drawerData) {
		this.drawerData = drawerData;
	}

	public void clearItems() {
		items.clear();
	}

	public void setItems(List<SidebarItem> newItems) {
		items.clear();
		items.addAll(newItems);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// View type 1 is a divider and 0 is any other row; onCreateViewHolder builds the view from
		// this type.
		return items.get(position).type == SidebarItem.SidebarItemType.DIVIDER ? 1 : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		if (viewType == 1) {
			view = new View(parent.getContext());
			// A full-width divider 2 pixels tall.
			view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
			view.setBackgroundResource(R.color.light_gray);
		} else {
			LeftSidebarItemBinding binding = LeftSidebarItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
			view = binding.getRoot();
			// The binding is stored in the view's tag, and onBindViewHolder uses its presence to
			// tell rows from dividers.
			view.setTag(binding);
		}
		return new RecyclerView.ViewHolder(view) {
		};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Dividers carry no tag and have nothing to bind.
		if (!(holder.itemView.getTag() instanceof LeftSidebarItemBinding)) {
			return;
		}
		LeftSidebarItemBinding binding = (LeftSidebarItemBinding) holder.itemView.getTag();
		SidebarItem item = items.get(position);
		// The item receives the adapter's callback before it can be tapped.
		item.drawerData = drawerData;
		binding.title.setText(item.title);
		if (StringUtils.isNotEmpty(item.icon)) {
			binding.icon.setVisibility(View.VISIBLE);
			Glide.with(binding.icon.getContext()).load(item.icon).into(binding.icon);
		} else {
			// GONE lets the title take the icon's space. Recycled rows need this explicit reset,
			// or they would keep a previous row's icon.
			binding.icon.setVisibility(View.GONE);
		}
		binding.arrow.setVisibility(item.type == SidebarItem.SidebarItemType.CATEGORY ? View.VISIBLE : View.GONE);
		// A new listener is set on each bind and captures this item, so a recycled view runs its
		// current item.
		holder.itemView.setOnClickListener(v -> item.onClick());
	}
}

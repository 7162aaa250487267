package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetia.main.R;

import java.util.ArrayList;

// The drawer's second page: the title and items of the category tapped in the sidebar.
public class FeedPage extends Fragment {
	private String title = "";
	private ArrayList<SidebarItem> items = new ArrayList<>();
	private TextView titleView;
	private RecyclerView list;
	private DrawerAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.feed_page, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		titleView = view.findViewById(R.id.feed_title);
		list = view.findViewById(R.id.feed_list);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		// The pager's parent, NavigationDrawerFragment, shows nested categories here too.
		adapter = new DrawerAdapter((DrawerAdapter.DrawerData) getParentFragment());
		list.setAdapter(adapter);
		showData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		titleView = null;
		list = null;
		adapter = null;
	}

	public void setPageData(String title, ArrayList<SidebarItem> items) {
		this.title = title;
		this.items = items;
		showData();
	}

	// Called when the sidebar page is shown again: the next category opens at its top.
	public void onShown() {
		if (list != null) {
			list.scrollToPosition(0);
		}
	}

	private void showData() {
		if (adapter == null) {
			return;
		}
		titleView.setText(title);
		adapter.setItems(items);
		adapter.notifyDataSetChanged();
	}
}

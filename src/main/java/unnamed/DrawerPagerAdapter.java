/*
 * Serves a fixed, caller-built list of fragments to a ViewPager2 by position; the page count is
 * the list size.
 */
package unnamed;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

// The navigation drawer's pages: SidebarFragment (0) and FeedPage (1).
public class DrawerPagerAdapter extends FragmentStateAdapter {
	private final List<Fragment> fragments;

	public DrawerPagerAdapter(Fragment fragment, List<Fragment> fragments) {
		// The host fragment's lifecycle and child fragment manager govern the pages.
		super(fragment);
		this.fragments = fragments;
	}

	@Override
	public Fragment createFragment(int position) {
		return fragments.get(position);
	}

	@Override
	public int getItemCount() {
		return fragments.size();
	}
}

/*
 * Hosts the drawer's content as a two-page ViewPager2, with a sidebar on page 0 and a feed page on
 * page 1, and ties it to the activity's DrawerLayout. When the sidebar reports data through
 * onDataLoaded, the feed page is filled and shown, and closing the drawer flips back to page 0.
 * The calls must come in order: onCreate reads saved state and the learned-drawer preference,
 * onViewCreated builds the pager, then setUp wires the drawer and its toggle. The pager sits in a
 * static field shared by every instance.
 */
package com.dorvetia.main.navigationDrawer;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.dorvetia.main.MainActivity;
import com.dorvetia.main.MainFragment;
import com.dorvetia.main.R;
import com.dorvetia.main.DorvetiaApp;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppConfig;
import unnamed.DrawerAdapter;
import unnamed.DrawerPagerAdapter;
import unnamed.FeedPage;
import unnamed.SidebarFragment;

public class NavigationDrawerFragment extends Fragment implements DrawerAdapter.DrawerData {
    /**
     * True when onCreate received saved state; this stops setUp from opening the drawer
     * automatically after recreation.
     */
    private boolean restored;
    private FeedPage pageFragment;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * Mirrors the navigation_drawer_learned preference; while it is false on a fresh start, setUp
     * opens the drawer by itself.
     */
    private boolean userLearnedDrawer;
    private View drawerView;
    private int selectedPosition = 0;
    /**
     * Static so the static selectFirstPage can reach it; each onViewCreated replaces it with the
     * newest view's pager.
     */
    public static ViewPager2 pager;
    private boolean drawerLocked = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets first claim on the item, and the default handling runs only when
        // the toggle declines it. This needs setUp to have created drawerToggle.
        boolean result = drawerToggle.onOptionsItemSelected(item);
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read back in onCreate.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.navigation_drawer_pager);

        final List<Fragment> fragments = new ArrayList<>();
        final SidebarFragment sidebarFragment = new SidebarFragment(this);
        pageFragment = new FeedPage();
        fragments.add(sidebarFragment);
        fragments.add(pageFragment);
        final DrawerPagerAdapter pagerAdapter = new DrawerPagerAdapter(NavigationDrawerFragment.this, fragments);
        pager.setAdapter(pagerAdapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Swiping is turned off only when page 1 is reported while the pager's current
                // item is still 0; any other selection turns swiping back on.
                if (position == 1 && NavigationDrawerFragment.pager.getCurrentItem() == 0) {
                    NavigationDrawerFragment.pager.setUserInputEnabled(false);
                } else {
                    NavigationDrawerFragment.pager.setUserInputEnabled(true);
                }

                if (position == 0 && NavigationDrawerFragment.pager.getCurrentItem() == 0) {
                    pageFragment.onShown();
                }
            }
        });
    }

    private static void selectFirstPage() {
        // Does nothing if the pager has not been created yet or has no child views laid out.
        if (pager != null && pager.getChildCount() > 0) {
            pager.setCurrentItem(0);
        }
    }

    private static void resetPagerPosition() {
        selectFirstPage();
    }

    private void openDrawerFromView(View view) {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    /**
     * Locks the drawer closed once, and repeat calls return early. The flag is set after
     * applyDrawerLockMode because that method refuses to act while the flag is true.
     */
    public void lockDrawer() {
        if (drawerLocked) {
            return;
        }
        applyDrawerLockMode(true);
        drawerLocked = true;
    }

    public void unlockDrawer() {
        if (!drawerLocked) {
            return;
        }
        // The flag is cleared first; otherwise applyDrawerLockMode would still see the drawer as
        // locked and skip setting LOCK_MODE_UNLOCKED.
        drawerLocked = false;
        applyDrawerLockMode(false);
    }

    public boolean isDrawerLocked() {
        return drawerLocked;
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, while drawerLayout is still null.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    @Override
    public void onDataLoaded(String title, ArrayList feedPosts) {
        // Data that arrives before onViewCreated has built the feed page is dropped.
        if (null == pageFragment) {
            return;
        }
        pageFragment.setPageData(title, feedPosts);
        pager.setCurrentItem(1);
    }

    public void openDrawerAndRefresh() {
        MainFragment.loadHtml(AppConfig.refreshScript());
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void applyDrawerLockMode(boolean lock) {
        // While the drawer is locked, outside calls cannot change the lock mode; only
        // unlockDrawer, which clears the flag first, gets through.
        if (drawerLocked) {
            return;
        }

        if (lock) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void setUp(int navId, DrawerLayout drawerLayout, Toolbar toolbar) {
        final FragmentActivity activity = getActivity();
        // Outside a MainActivity nothing is wired, so drawerLayout and drawerToggle stay null for
        // the methods that use them.
        if (!(activity instanceof MainActivity)) {
            return;
        }

        final MainActivity parentActivity = (MainActivity)activity;
        drawerView = getActivity().findViewById(navId);
        this.drawerLayout = drawerLayout;

        // The activity's own hamburger view opens the drawer in place of the toggle's indicator,
        // which is turned off at the end of setUp.
        final View hamburgerToggle = parentActivity.getHamburgerToggle();
        if (hamburgerToggle != null) {
            hamburgerToggle.setOnClickListener(view -> this.openDrawerFromView(view));
        }

        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                MainActivity mainActivity = DorvetiaApp.getMainActivity();
                // The floating button shows only when the slide offset is 0, that is, with the
                // drawer fully closed; any partial slide hides it.
                mainActivity.setFabVisible(slideOffset <= 0);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // A failure while running the refresh script is ignored, so the learned flag below
                // is still recorded.
                try {
                    MainFragment.loadHtml(AppConfig.refreshScript());
                } catch (Exception e) {
                }

                // A detached fragment has no activity to read preferences from, so nothing more is
                // done.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                // Same preference key that onCreate reads; once it is true, setUp no longer opens the
                // drawer on its own.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                if (NavigationDrawerFragment.this.isAdded()) {
                    NavigationDrawerFragment.resetPagerPosition();
                    if (!userLearnedDrawer) {
                        userLearnedDrawer = true;
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
                        sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                    }
                }
            }
        };

        // Opens the drawer by itself only on a first run that was not restored from saved state.
        if (!userLearnedDrawer && !restored) {
            this.drawerLayout.openDrawer(drawerView);
        }

        // Posted rather than called directly, so it runs after the current UI work, once the
        // drawer's open state has settled.
        this.drawerLayout.post(() -> this.syncDrawerState());
        this.drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(false);
    }

    private void syncDrawerState() {
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment does not receive menu callbacks such as onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userLearnedDrawer = sp.getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            restored = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated layout must contain navigation_drawer_pager, which onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }
}

package com.dorvetia.main;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppDialog;
import unnamed.Logger;
import unnamed.StringUtils;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends android.support.v4.app.j {

    SidebarBuilder sidebar;
    /**
     * Per the design guidelines, you should show the drawer on launch until the user manually
     * expands it. This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    android.support.v7.app.c drawerToggle;
    boolean drawerLearned;
    private boolean hasSavedState;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private int selectedPosition = 0;

    // The sidebar is requested from the server only once per process.
    private static boolean sidebarRequested = false;

    private android.support.v7.app.a getSupportActionBar() {
        return ((AppCompatActivity) g()).k();
    }

    private void configureActionBar() {
        final android.support.v7.app.a actionBar = getSupportActionBar();
        actionBar.d(true);
        actionBar.c(0);
        ((MainActivity) g()).setActionBarTitle(R.string.app_name);
    }

    @Override
    public void V() {
        super.V();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(g());
        drawerLearned = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            hasSavedState = true;
        }
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    void setDrawerLocked(boolean postSignIn) {
        if (postSignIn) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void closeDrawer() {
        drawerLayout.b();
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.i(drawerView);
    }

    public void openDrawer() {
        Logger.debug("openDrawer");
        if (DorvetiaApp.isAppVisible())
            Tracking.instance.trackEvent("app_left_side_opened");
        drawerLayout.h(Gravity.START);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.a(newConfig);
    }

    @Override
    public void b(Bundle icicle) {
        super.b(icicle);
        // Indicate that this fragment would like to influence the set of actions
        // in the action bar.
        f(true);
    }

    @Override
    public View a(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sidebar = new SidebarBuilder(inflater);

        View layout = inflater.inflate(R.layout.fragment_navigation_drawer,
                container, false);
        return layout;
    }

    @Override
    public boolean b(MenuItem item) {
        if (drawerToggle.a(item)) {
            return true;
        }
        return super.b(item);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        LinearLayout drawerLayout = (LinearLayout) view.findViewById(R.id.drawerInnerLayout);
        drawerLayout = (LinearLayout) drawerLayout.findViewById(R.id.drawerInnerLayout);
        loadSidebar(sidebar, drawerLayout);
    }

    public void loadSidebar(SidebarBuilder sidebar, LinearLayout drawerLayout) {
        try {
            String sidebarString = null;

            // A sidebar saved by a version older than 1.4.7 is discarded.
            if (StringUtils.compareVersions("1.4.7", DorvetiaApp.getSavedVersion()) > 0) {
                DorvetiaApp.putPreference("left_sidebar", "");
            } else {
                sidebarString = DorvetiaApp.getPreference("left_sidebar");
            }

            if (sidebarString == null || sidebarString.isEmpty())
                sidebarString = DorvetiaApp.getInstance().readAsset("left_sidebar.json");

            if (sidebarString != null && sidebarString.length() > 0) {
                JSONObject json = new JSONObject(sidebarString);
                populateSidebar(sidebar, drawerLayout, json);
                checkForUpdate(json);
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        if (!sidebarRequested) {
            sidebarRequested = true;

            // Add the sidebar request to a request queue.
            com.android.volley.toolbox.s.a(DorvetiaApp.getAppContext())
                    .a(new SidebarRequest(this, EventTracker.getSidebarUrl(), null,
                            new SidebarResponseListener(this, sidebar, drawerLayout),
                            new SidebarErrorListener(this)));
        }
    }

    public void populateSidebar(SidebarBuilder sidebar, LinearLayout drawerLayout, JSONObject json) {
        if (drawerLayout==null) return;

        JSONArray sidebarItems=json.optJSONArray("sidebar");
        if (sidebarItems==null) return;

        drawerLayout.removeAllViews();
        sidebar.build(drawerLayout, sidebarItems);
        View settingsView = drawerLayout.findViewWithTag("settings");
        if (settingsView != null) {
            settingsView.setOnClickListener(new SettingsClickListener(this));
        }

        View sharecard = drawerLayout.findViewWithTag("share_app");
        if (sharecard != null) {
            sharecard.setOnClickListener(new ShareClickListener(this));
        }
    }

    public void checkForUpdate(JSONObject json) {
        //checking for update
        JSONObject updateJson = json.optJSONObject("update");

        if (updateJson != null) {
            String currentVersion = updateJson.optString("current_version");
            String updateFrom = updateJson.optString("update_from");
            String forceUpdateFrom = updateJson.optString("force_update_from");
            String changeLog = updateJson.optString("changelog");
            String minOsVersion = updateJson.optString("min_os_version");

            String myCurrentVersion = DorvetiaApp.getInstance().getVersionName();

            if (StringUtils.compareVersions(DorvetiaApp.getOsVersion(), minOsVersion) < 0)
                return;

            boolean updateAvailable = (StringUtils.compareVersions(myCurrentVersion, updateFrom) < 0);

            boolean forceUpdate = StringUtils.compareVersions(myCurrentVersion, forceUpdateFrom) < 0;

            boolean enabled = DorvetiaApp.isAppVisible();

            if ((!DorvetiaApp.updateDialogShown && updateAvailable && enabled) || (forceUpdate && enabled)) {
                DorvetiaApp.updateDialogShown = true;
                String msg = "";
                if (forceUpdate) {
                    msg = "This version of ShopCompare is no longer supported. You need to update you app before continuing.<br><br>";
                }

                AppDialog.Builder alertDialogBuilder = new AppDialog.Builder(DorvetiaApp.getCurrentActivity());
                alertDialogBuilder.title(R.string.update_app_dialog_title);
                alertDialogBuilder.content(Html.fromHtml(msg +
                        "A new version of ShopCompare is available for download.<br><br><b>What's new:</b><br>" + changeLog));
                alertDialogBuilder.positiveText(R.string.update_app_button);
                alertDialogBuilder.negativeText(android.R.string.no);
                alertDialogBuilder.callback(new UpdateConfirmListener(this, forceUpdate));
                alertDialogBuilder.dismissListener(new UpdateDismissListener(this, forceUpdate));
                alertDialogBuilder.show();
            }
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param toolbar      The Toolbar of the activity.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = g().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);


        drawerToggle = new DrawerToggle(
                this,
                g(),
                this.drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer,
        // per the navigation drawer design guidelines.
        if (!drawerLearned && !hasSavedState) {
            this.drawerLayout.l(drawerView);
        }

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new PostDrawerOpenRunnable(this));

        this.drawerLayout.a(drawerToggle);
    }

    /**
     * Per the navigation drawer design guidelines, updates the action bar to show the global app
     * 'context', rather than just what's in the current screen.
     */
    @Override
    public void a(Menu menu, MenuInflater inflater) {
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);

            configureActionBar();
        }

        super.a(menu, inflater);
    }

}

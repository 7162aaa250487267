/*
 * Runs the app's single screen: a web-based main fragment with apps, search, media-viewer and
 * video-player fragments layered over it, a navigation drawer, a configurable toolbar, and a
 * floating button that toggles the apps view. Launch and new intents go through handleIntent,
 * which turns push payloads, search queries, shortcuts and deep links into a URL for MainFragment.
 * Tab changes go through showTab, which shows the chosen fragment, hides the one being left,
 * records currentTab and previousTab, then refreshes the toolbar and button icon. Back presses run
 * a priority chain from the drawer, through the overlays, to web history. Header, drawer and
 * colour settings are saved as preferences by applyUiConfig and replayed by restoreUiState, while
 * Play services and sign-in outcomes flow through playServicesResolution and onActivityResult.
 */
package com.dorvetia.main;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.dorvetia.main.navigationDrawer.NavigationDrawerFragment;

import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;

import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.AppsFragment;
import unnamed.DialogUtils;
import unnamed.DorvetiaApi;
import unnamed.DrawerLockHost;
import unnamed.ErrorReporting;
import unnamed.FragmentHost;
import unnamed.GlideOptions;
import unnamed.InAppUpdateManager;
import unnamed.Logger;
import unnamed.MediaViewerFragment;
import unnamed.NavigationDrawerHandler;
import unnamed.SearchFragment;
import unnamed.StringUtils;
import unnamed.TaskCleanup;
import unnamed.YoutubePlayerFragment;

public class MainActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, DrawerLockHost,
		FragmentHost, NavigationDrawerHandler {

	/**
	 * Static so other classes can reach it; collapseSearch wraps its use in a catch-all because it
	 * may be unset.
	 */
	public static MenuItem searchMenuItem;
	/**
	 * Static floating button that toggles the apps tab; setFabIcon and loadFabIcon set its icon,
	 * and setFabVisible shows it only while an apps fragment exists.
	 */
	public static FloatingActionButton appsFab;
	private FrameLayout mainFragmentContainer;
	private DrawerLayout drawerLayout;
	private NavigationDrawerFragment navigationDrawerFragment;
	private View mediaViewContainer;
	private View toolbarContainer;
	private FrameLayout youtubePlayerContainer;

	private Toolbar toolbar;
	private View hamburgerToggle;
	private View searchButton;
	private TextView searchTextView;
	private ImageView logoView;
	/**
	 * hideHeader stores the container's layout height in savedHeaderHeight before collapsing it,
	 * and restoreHeader puts that height back; this flag makes both calls idempotent.
	 */
	private boolean headerHidden = false;
	private int savedHeaderHeight = 0;

	/**
	 * The three views that showTab switches between inside mainFragmentContainer; exactly one is
	 * current at a time.
	 */
	public enum Tab {
		HOME, SEARCH, APPS
	}

	private Tab currentTab = Tab.HOME;

	/**
	 * Tab the button returns to when it is tapped from apps; showTab sets it to the tab being left
	 * only when that tab is APPS or SEARCH, and otherwise to HOME.
	 */
	private Tab previousTab = Tab.HOME;
	private ErrorReporting signInClient;
	private GoogleSignInAccount googleAccount;
	/**
	 * Sign-in state: 0 after a cancel, failure or finish; 1 after a successful sign-in result or a
	 * fallback sign-in launch, when onConnectionFailed retries resolution; 2 while a resolution
	 * intent is running, when connection failures are ignored.
	 */
	private int playServicesResolution;
	private PendingIntent resolutionIntent;
	private int playServicesErrorCode;
	public NetworkChangeReceiver networkReceiver;
	/**
	 * Time in milliseconds of the last accepted back press. Because the current time is far larger
	 * than 100, the first press always passes the 250 ms check.
	 */
	private long lastBackPressTime = 100;

	/**
	 * Starts empty so setBadgeText can compare with equals before any text is set.
	 */
	private String badgeText = "";
	public MenuItem userMenuItem;
	public MenuItem shareMenuItem;
	private boolean showDot;
	private boolean showBadgeText;
	private int dotColor;
	private View notificationDot;
	private TextView badgeTextView;
	/**
	 * Static flags read by onPrepareOptionsMenu; the show and hide methods change them only when
	 * the matching menu item exists, then rebuild the menu.
	 */
	private static boolean userMenuVisible = true;
	private static boolean shareMenuVisible = true;
	/**
	 * Glide target kept from the first URL icon load, so later URL loads reuse it instead of
	 * targeting the button again.
	 */
	private Target imageTarget;

	private final DorvetiaApi dorvetiaApi = DorvetiaApi.INSTANCE;
	private final FragmentManager fragmentManager;

	/**
	 * Caches the support fragment manager for the activity's lifetime; most fragment lookups below
	 * go through it.
	 */
	public MainActivity() {
		this.fragmentManager = getSupportFragmentManager();
	}

	/**
	 * Launches the failed connection's resolution intent when one exists and marks state 2. If
	 * sending that intent fails, it falls back to the sign-in intent and marks state 1. With no
	 * resolution intent, it shows the Play services error dialog and ignores any failure to show
	 * it.
	 */
	private void retryPlayServicesResolution() {
		if (resolutionIntent != null) {
			try {
				playServicesResolution = 2;
				startIntentSenderForResult(resolutionIntent.getIntentSender(), 0, null,
										   0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				// Request code 0 routes the fallback sign-in result to the same onActivityResult
				// case as the resolution.
				playServicesResolution = 1;
				startActivityForResult(signInClient.getSignInIntent(), 0);
			}
		} else {
			try {
				buildPlayServicesDialog().show();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Static accessor so HeaderFadeListener can reach the private logo view.
	 */
	static ImageView getLogoView(MainActivity activity) {
		return activity.logoView;
	}

	/**
	 * Stores the setting as the string "1", which is what areNotificationsEnabled reads back, then
	 * turns push on through the API.
	 */
	private void enableNotifications() {
		DorvetiaApp.putPref("notificationEnabled", "1");
		dorvetiaApi.setPushNotifications(true);
	}

	/**
	 * Picks the button icon after a tab change, and only when an apps fragment exists. It uses the
	 * launcher bitmap on the apps tab; on other tabs it uses the current apps icon, then the
	 * cached icon, then a generated bitmap. showTab sets currentTab before calling this, and
	 * setFabIcon needs that to accept the launcher bitmap.
	 */
	private void loadFabIcon(Tab selectedTab) {
		if (!hasAppsFragment()) {
			return;
		}
		if (selectedTab == Tab.APPS) {
			setFabIcon(DialogUtils.INSTANCE.getLauncherBitmap(getBaseContext()));
			return;
		}
		if (AppsFragment.peekAppsIcon() != null) {
			setFabIcon(AppsFragment.peekAppsIcon());
		} else if (AppsFragment.peekCachedIcon() != null) {
			setFabIcon(AppsFragment.peekCachedIcon());
		} else {
			setFabIcon(DialogUtils.INSTANCE.createIconBitmap(getBaseContext()));
		}
	}

	/**
	 * Dynamic shortcuts need API 25 (N_MR1); on older devices, or when the service is absent,
	 * nothing is registered.
	 */
	private void setShortcuts() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}
		ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
		if (shortcutManager == null) {
			return;
		}
		shortcutManager.setDynamicShortcuts(AppLinks.buildShortcutIntents(this, AppLinks.createShortcuts()));
	}

	/**
	 * Hides the progress indicator first. User-resolvable codes get the Play services dialog,
	 * whose cancel resets state through onPlayServicesCancelled; other codes get a plain alert
	 * whose close button resets state through onPlayServicesDismissed.
	 */
	private Dialog buildPlayServicesDialog() {
		DorvetiaApp.hideProgress();
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		if (googleApiAvailability.isUserResolvableError(playServicesErrorCode)) {
			return googleApiAvailability.getErrorDialog(this, playServicesErrorCode, 0,
											this::onPlayServicesCancelled);
		}
		return new AlertDialog.Builder(this)
			.setMessage(R.string.play_services_error)
			.setNegativeButton(R.string.close, this::onPlayServicesDismissed)
			.create();
	}

	/**
	 * Must run after setContentView and the toolbar setup, because it finds the drawer fragment in
	 * the layout and passes it drawerLayout and the toolbar. If the fragment is missing, the
	 * drawer methods below do nothing because of their null checks.
	 */
	private void setUpNavigationDrawer() {
		navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
			.findFragmentById(R.id.navigation_drawer);
		if (navigationDrawerFragment == null) {
			Logger.d("NavigationDrawerFragment null in setUpNavigationDrawer");
			return;
		}
		navigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout, getToolbar());
	}

	/**
	 * Before loading, the button gets a generated bitmap. The request shows a layered placeholder,
	 * loads a half-size thumbnail first, and falls back to the cached apps icon on error.
	 */
	private RequestBuilder buildImageRequest(String iconUrl) {
		appsFab.setImageBitmap(DialogUtils.INSTANCE.createIconBitmap(getBaseContext()));
		RequestBuilder glideRequest = Glide.with(getBaseContext())
							  .load(iconUrl)
							  .placeholder(DialogUtils.INSTANCE.buildLayeredIcon(getBaseContext()));
		glideRequest = glideRequest.apply(GlideOptions.iconOptions());
		glideRequest = glideRequest.apply(new GlideOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC));
		glideRequest = glideRequest.thumbnail(0.5f);
		glideRequest = glideRequest.error(
			Glide.with(getBaseContext()).load(AppsFragment.peekCachedIcon()));

		// onLoadFailed returns false so Glide still applies the error fallback. onResourceReady
		// returns true, so Glide does not set the image itself; the drawable is applied with a
		// hide and show pass, and only while the main container is visible.
		return glideRequest.listener(new RequestListener() {
			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target target,
							 boolean isFirstResource) {
				Logger.e(e);
				return false;
			}

			@Override
			public boolean onResourceReady(Object resource, Object model, Target target,
							 DataSource dataSource, boolean isFirstResource) {
				if (mainFragmentContainer.getVisibility() == View.VISIBLE) {
					appsFab.hide();
					appsFab.setImageDrawable((Drawable) resource);
					appsFab.show();
				}
				return true;
			}
		});
	}

	/**
	 * Tags MainFragment with the app name string, which showTab and the back handling use to find
	 * it. The transaction runs at once so the fragment exists before onCreate goes on to handle
	 * intents.
	 */
	private void addMainFragment(Bundle savedInstanceState) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.mainFragmentContainer, new MainFragment(savedInstanceState),
					 getString(R.string.app_name))
			.commit();
		fragmentManager.executePendingTransactions();
	}

	/**
	 * Resets both badge views, then shows at most one of them: the dot wins over text, and text
	 * appears only when it is non-empty. Does nothing until onCreateOptionsMenu has found the
	 * views.
	 */
	private void refreshUserMenuBadge() {
		if (notificationDot == null || badgeTextView == null) {
			return;
		}
		badgeTextView.setVisibility(View.GONE);
		notificationDot.setVisibility(View.GONE);
		if (showDot) {
			notificationDot.setVisibility(View.VISIBLE);
		} else if (showBadgeText && StringUtils.isNotEmpty(badgeText)) {
			badgeTextView.setVisibility(View.VISIBLE);
			badgeTextView.setText(badgeText);
		}
	}

	/**
	 * Oval with a 120 by 120 pixel intrinsic size, filled with the given colour and used as the
	 * notification dot background.
	 */
	private Drawable createDotDrawable(int color) {
		ShapeDrawable dotDrawable = new ShapeDrawable();
		dotDrawable.setShape(new OvalShape());
		dotDrawable.setIntrinsicWidth(120);
		dotDrawable.setIntrinsicHeight(120);
		dotDrawable.getPaint().setColor(color);
		return dotDrawable;
	}

	/**
	 * Always goes home first, then takes the URL from the first source that matches: a JSON push
	 * payload's url field, a search query, a shortcut URL, or a view intent's data URI. If none
	 * matches and no web view exists yet, the current URL is reloaded.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		String data = null;
		try {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Push payloads arrive as a JSON string under this extra. If reading the extras
				// fails, data stays null and the action checks below take over.
				data = extras.getString("com.parse.Data");
			}
		} catch (Exception e) {
			Logger.d("Error in handle intent : %s", e.getMessage());
		}
		goHome();
		if (data != null && !data.isEmpty()) {
			try {
				JSONObject json = new JSONObject(data);
				String url = json.getString("url");
				if (!url.isEmpty()) {
					MainFragment.loadUrl(url, false);
				}
			} catch (Exception e) {
				// Malformed JSON or a missing url field reloads the current page instead.
				MainFragment.loadUrl(MainFragment.getCurrentUrl(), false);
			}
		} else if ("android.intent.action.SEARCH".equals(action)) {
			String query = intent.getStringExtra("query");
			String url = AppLinks.buildSearchUrl(query);
			collapseSearch();
			MainFragment.loadUrl(url, false);
		} else if (getString(R.string.INTENT_SHORTCUTS_ACTION).equals(action)) {
			MainFragment.loadUrl(intent.getStringExtra(getString(R.string.SHORTCUT_URL_LABEL)), false);
			if (isAppsShown()) {
				showTab(Tab.HOME);
			}
		} else if ("android.intent.action.VIEW".equals(action)) {
			String url = null;
			try {
				Uri dataUri = intent.getData();
				if (dataUri != null) {
					url = dataUri.toString();

				}
			} catch (Exception e) {
				Logger.d("Error in handleIntent : %s", e.getMessage());
			}
			// Map deep-link schemes onto the web base URL
			if (StringUtils.isEmpty(url)) {
				url = AppLinks.getBaseUrl();
			} else if (url.startsWith("smpx://")) {
				if (url.startsWith("smpx://main")) {
					url = url.replace("smpx://main", AppLinks.getBaseUrl());
				} else {
					url = url.replace("smpx://", AppLinks.getBaseUrl() + "/");
				}
			} else if (url.startsWith("pricemate://")) {
				if (url.startsWith("pricemate://main")) {
					url = url.replace("pricemate://main", AppLinks.getBaseUrl());
				} else {
					url = url.replace("pricemate://", AppLinks.getBaseUrl() + "/");
				}
			}
			collapseSearch();
			if (isAppsShown()) {
				showTab(Tab.HOME);
			}
			MainFragment.loadUrl(url, false);
		} else if (MainFragment.webView == null) {
			MainFragment.loadUrl(MainFragment.getCurrentUrl(), false);
		}
	}

	/**
	 * Collects every URL match in the shared text. The whole text is sent for comparison only when
	 * the first URL lacks the site prefix also used in setFabIcon; text with no URLs is ignored.
	 */
	private void handleShareIntent(Intent intent) {
		String sharedText = intent.getStringExtra(getString(R.string.SHARED_EXTRA_TEXT));
		if (StringUtils.isNotEmpty(sharedText)) {
			Matcher urlMatcher = AppLinks.getUrlPattern().matcher(sharedText);
			ArrayList<String> urls = new ArrayList<>();
			while (urlMatcher.find()) {
				urls.add(urlMatcher.group());
			}
			if (!urls.isEmpty() && !urls.get(0).contains("https://www.pricemate.example")) {
				dorvetiaApi.compareWithDorvetia(sharedText);
			}
		}

	}

	/**
	 * Static so it can be passed as a method reference to runOnUiThread in clearHistoryOnUi.
	 */
	private static void clearBrowserHistory() {
		if (MainFragment.webView != null) {
			MainFragment.webView.clearHistory();
		}
	}

	private void onPlayServicesCancelled(DialogInterface dialogInterface) {
		Logger.d("Google Play services resolution cancelled");
		playServicesResolution = 0;

	}

	private void onPlayServicesDismissed(DialogInterface dialogInterface, int which) {
		Logger.d("Google Play services error %s %s", "could not be resolved: %s", playServicesErrorCode);
		playServicesResolution = 0;
	}

	/**
	 * From apps, goes back to previousTab; from any other tab, goes to apps.
	 */
	private void onFabClick(View v) {
		if (isAppsShown()) {
			showTab(previousTab);
		} else {
			showTab(Tab.APPS);
		}
	}

	/**
	 * Resets the consecutive home-press count that handleBackPress uses for exiting, then loads
	 * the account page.
	 */
	private static void onUserIconClick(View v) {
		SmartWebView.setConsecutiveGoToHomes(0);
		MainFragment.loadHtml(AppConfig.accountPage());
	}

	/**
	 * The logo shrinks and fades over one second, then HeaderFadeListener removes it from layout.
	 * Meanwhile the search text fades in after a 200 ms delay, and its listener is cleared so no
	 * earlier listener runs.
	 */
	private void animateSearchText() {
		searchTextView.setAlpha(0f);
		searchTextView.setVisibility(View.VISIBLE);

		logoView.animate()
			.scaleX(0).scaleY(0)
			.alpha(0)
			.setDuration(1000)
			.setListener(new HeaderFadeListener(this));

		searchTextView.animate()
			.alpha(1f)
			.setStartDelay(200)
			.setDuration(1000)
			.setListener(null);
	}

	private void onSearchClick(View v) {
		showTab(Tab.SEARCH);
	}

	/**
	 * Passes the id and title as arguments and hides the whole drawer layout while the player
	 * container is shown. The named back-stack entry lets closeYoutubePlayer pop it by name.
	 */
	private void openYoutubePlayer(String videoId, String videoTitle) {
		Fragment youtubePlayerFragment = new YoutubePlayerFragment();
		Bundle args = new Bundle();
		args.putString(getString(R.string.video_id), videoId);
		args.putString(getString(R.string.video_title), videoTitle);
		youtubePlayerFragment.setArguments(args);
		youtubePlayerContainer.setVisibility(View.VISIBLE);
		drawerLayout.setVisibility(View.GONE);
		fragmentManager.beginTransaction()
			.add(R.id.youtube_player_container, youtubePlayerFragment,
					   getString(R.string.youtube_player_fragment_text))
			.addToBackStack(getString(R.string.youtube_player_fragment_text))
			.commit();
	}

	/**
	 * Undoes openYoutubePlayer: pops the player entry and everything above it, then swaps the two
	 * containers' visibility back.
	 */
	public void closeYoutubePlayer() {
		fragmentManager.popBackStack(getString(R.string.youtube_player_fragment_text), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		drawerLayout.setVisibility(View.VISIBLE);
		youtubePlayerContainer.setVisibility(View.GONE);
	}

	@Override
	public void updateVisibility(boolean visible) {
		setFabVisible(visible);
	}

	/**
	 * The header shows only on the home tab; the apps and search tabs hide it.
	 */
	public void updateToolbarVisibility() {
		if (toolbarContainer == null) {
			Logger.d("Toolbar container null");
			return;
		}
		if (isAppsShown()) {
			toolbarContainer.setVisibility(View.GONE);
		} else if (isSearchShown()) {
			toolbarContainer.setVisibility(View.GONE);
		} else {
			toolbarContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true only when it has just asked for POST_NOTIFICATIONS on API 33 or later; the
	 * answer arrives in onRequestPermissionsResult under request code 9. Returns false when the
	 * permission is already granted or the device is older.
	 */
	public boolean requestNotificationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9);
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts a URL string or a Bitmap and ignores other types. Root-relative URLs get the site
	 * prefix, so /img/a.png becomes that prefix followed by /img/a.png.
	 */
	public void setFabIcon(Object image) {
		if (appsFab == null) {
			return;
		}
		if (image instanceof String) {
			String iconUrl = image.toString();
			if (iconUrl.startsWith("/")) {
				iconUrl = "https://www.pricemate.example" + iconUrl;
			}
			if (imageTarget == null) {
				imageTarget = buildImageRequest(iconUrl).into(appsFab);
			} else {
				buildImageRequest(iconUrl).into(imageTarget);
			}
		} else if (image instanceof Bitmap) {
			Bitmap defaultIcon = DialogUtils.INSTANCE.getLauncherBitmap(getBaseContext());
			Bitmap icon = (Bitmap) image;
			// The launcher bitmap is skipped unless the apps tab is current, so on other tabs it
			// never replaces an icon already shown.
			if (defaultIcon.sameAs(icon) && currentTab != Tab.APPS) {
				return;
			}
			// Hiding and showing the button again animates the icon change.
			appsFab.hide();
			Glide.with(getBaseContext()).load(icon).apply(GlideOptions.iconOptions()).into(appsFab);
			appsFab.show();
		}
	}

	/**
	 * Locks only if the drawer is not already locked, and unlocks only if it is locked; the other
	 * two combinations do nothing. Unlike setDrawerLocked, this checks the current lock state
	 * first.
	 */
	@Override
	public void setDrawerDisabled(boolean disabled) {
		if (navigationDrawerFragment == null) {
			Logger.d("NavigationDrawerFragment instance null");
			return;
		}
		if (!disabled || navigationDrawerFragment.isDrawerLocked()) {
			if (!disabled && navigationDrawerFragment.isDrawerLocked()) {
				navigationDrawerFragment.unlockDrawer();
			}
			return;
		}
		navigationDrawerFragment.lockDrawer();
	}

	public void clearHistoryOnUi() {
		runOnUiThread(MainActivity::clearBrowserHistory);
	}

	public void collapseDrawer() {
		if (navigationDrawerFragment == null) {
			return;
		}
		navigationDrawerFragment.closeDrawer();
	}

	/**
	 * Hiding always applies, but showing needs an apps fragment. A null Boolean would throw when
	 * unboxed.
	 */
	public void setFabVisible(Boolean visible) {
		if (visible) {
			if (hasAppsFragment()) {
				appsFab.show();
			}
		} else {
			appsFab.hide();
		}
	}

	public void collapseSearch() {
		try {
			searchMenuItem.collapseActionView();
		} catch (Exception e) {
		}
	}

	public void setGoogleAccount(GoogleSignInAccount account) {
		googleAccount = account;
	}

	/**
	 * Treats the toolbar background as a GradientDrawable. An unparsable colour or a different
	 * background type is logged and the colour is left as it was.
	 */
	public void setSearchBarColor(String color) {
		try {
			GradientDrawable gradientDrawable = (GradientDrawable) toolbar.getBackground();
			gradientDrawable.setColor(Color.parseColor(color));
		} catch (Exception e) {
			Logger.d("Exception While Parsing Color: %s", e.getMessage());
		}
	}

	public void setPlayServicesResolution(int resolution) {
		playServicesResolution = resolution;
	}

	public void disableNotifications() {
		DorvetiaApp.putPref("notificationEnabled", "0");
		dorvetiaApi.setPushNotifications(false);
	}

	public void setStatusBarColor(String color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				getWindow().setStatusBarColor(Color.parseColor(color));
			} catch (Exception e) {
				Logger.d("Exception While Parsing Color: %s", e.getMessage());
			}
		}
	}

	/**
	 * Switches the badge to dot mode; a colour that Color.parseColor rejects falls back to
	 * light_red. Rebuilding the menu makes onCreateOptionsMenu redraw the dot in the new colour.
	 */
	public void showBadgeDot(String color) {
		showDot = true;
		showBadgeText = false;
		try {
			dotColor = Color.parseColor(color);
		} catch (Exception e) {
			dotColor = ContextCompat.getColor(this, R.color.light_red);
		}
		invalidateOptionsMenu();
	}

	public void setHeaderColor(String color) {
		try {
			toolbarContainer.setBackgroundColor(Color.parseColor(color));
		} catch (Exception e) {
			Logger.d("Exception While Parsing Color: %s", e.getMessage());
		}
	}

	/**
	 * Finds all three fragments by tag and builds one transaction that shows the target. SEARCH
	 * with no fragment yet commits a separate add onto the back stack instead. HOME or APPS with a
	 * missing fragment returns before any state changes, and the drawer is unlocked only for HOME.
	 */
	public void showTab(Tab selectedTab) {
		AppsFragment appsFragment = (AppsFragment) fragmentManager.findFragmentByTag(getString(R.string.apps_fragment_text));
		MainFragment mainFragment = (MainFragment) fragmentManager.findFragmentByTag(getString(R.string.app_name));
		SearchFragment searchFragment = (SearchFragment) fragmentManager.findFragmentByTag(getString(R.string.search_page_title));
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		switch (selectedTab) {
			case HOME: {
				if (mainFragment == null) {
					Logger.d("Can't display MainFragment as it is null");
					return;
				}
				setDrawerLocked(false);
				transaction = transaction.show(mainFragment);
				break;
			}
			case SEARCH: {
				setDrawerLocked(true);
				if (searchFragment == null) {
					fragmentManager.beginTransaction()
						.add(R.id.mainFragmentContainer, new SearchFragment(),
								   getString(R.string.search_page_title))
						.addToBackStack(getString(R.string.search_page_title))
						.commit();
				} else {
					transaction = transaction.show(searchFragment);
				}
				break;
			}
			case APPS: {
				setDrawerLocked(true);
				if (appsFragment == null) {
					Logger.d("Can't display AppsFragment as it is null");
					return;
				}
				transaction = transaction.show(appsFragment);
				break;
			}
		}

		// Only an apps or search fragment is ever hidden here, never the home one. Staying on the
		// same tab keeps previousTab as it is. Example: HOME to SEARCH sets previousTab to HOME,
		// and then SEARCH to APPS sets it to SEARCH.
		if (currentTab == selectedTab) {
			transaction.commit();
		} else if (currentTab == Tab.APPS && appsFragment != null) {
			transaction.hide(appsFragment).commit();
			previousTab = currentTab;
		} else if (currentTab == Tab.SEARCH && searchFragment != null) {
			transaction.hide(searchFragment).commit();
			previousTab = currentTab;
		} else {
			transaction.commit();
			previousTab = Tab.HOME;
		}
		// Runs the transactions at once so the visibility checks in isAppsShown and isSearchShown
		// see the new state. currentTab must be set before updateToolbarVisibility and
		// loadFabIcon, because both read it.
		currentTab = selectedTab;
		fragmentManager.executePendingTransactions();
		updateToolbarVisibility();
		loadFabIcon(selectedTab);
	}

	/**
	 * Applies header, drawer and colour settings and saves them as preferences for restoreUiState
	 * to replay on the next create. A null or empty colour leaves both the colour and its saved
	 * value unchanged; a given colour is saved even if parsing it fails.
	 */
	public void applyUiConfig(boolean showHeader, boolean showDrawer,
							  String statusBarColor, String headerColor, String searchBarColor) {
		if (showHeader) {
			restoreHeader();
		} else {
			hideHeader();
		}
		setDrawerDisabled(!showDrawer);
		DorvetiaApp.putBooleanPref("ui_headerDisabled", !showHeader);
		DorvetiaApp.putBooleanPref("ui_drawerDisabled", !showDrawer);
		if (statusBarColor != null && !statusBarColor.isEmpty()) {
			setStatusBarColor(statusBarColor);
			DorvetiaApp.putPref("ui_statusBarBg", statusBarColor);
		}
		if (headerColor != null && !headerColor.isEmpty()) {
			setHeaderColor(headerColor);
			DorvetiaApp.putPref("ui_headerBg", headerColor);
		}
		if (searchBarColor != null && !searchBarColor.isEmpty()) {
			setSearchBarColor(searchBarColor);
			DorvetiaApp.putPref("ui_searchBarBg", searchBarColor);
		}
	}

	/**
	 * If a permission prompt was just shown, enabling waits for onRequestPermissionsResult;
	 * otherwise notifications are enabled at once.
	 */
	public void enableNotificationsIfAllowed() {
		if (!requestNotificationPermission()) {
			enableNotifications();
		}
	}

	/**
	 * Hides every default action-bar element, schedules the logo-to-search-text animation four
	 * seconds later, and wires the search button. searchButton, searchTextView and logoView must
	 * already be found.
	 */
	public void configureActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
		}
		new Handler().postDelayed(this::animateSearchText, 4*1000);
		searchButton.setOnClickListener(this::onSearchClick);
	}

	public GoogleSignInAccount getGoogleAccount() {
		return googleAccount;
	}

	public ErrorReporting getSignInClient() {
		return signInClient;
	}

	public View getHamburgerToggle() {
		return hamburgerToggle;
	}

	/**
	 * Builds a default-importance channel with lights, vibration and badge, and a low-importance
	 * silent channel without them. The static AppLinks.initialized flag means channels are
	 * registered only while it is unset, although both channel objects are built either way.
	 * Called only on API 26 or later.
	 */
	public void createNotificationChannels() {
		NotificationManager notificationManager = (NotificationManager)
													  getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationChannel mainChannel = new NotificationChannel(
			"SMPX_NOTIFICATION_CHANNEL",
			"Pricemate Notifications",
			NotificationManager.IMPORTANCE_DEFAULT
		);
		mainChannel.enableLights(true);
		mainChannel.setLightColor(Color.BLUE);
		mainChannel.enableVibration(true);
		mainChannel.setBypassDnd(false);
		mainChannel.setShowBadge(true);

		NotificationChannel silentChannel = new NotificationChannel(
			"SMPX_SILENT_NOTIFICATION_ID",
			"Pricemate Notifications (Silent)",
			NotificationManager.IMPORTANCE_LOW
		);
		silentChannel.enableLights(false);
		silentChannel.setLightColor(Color.BLUE);
		silentChannel.enableVibration(false);
		silentChannel.setBypassDnd(false);
		silentChannel.setShowBadge(false);
		silentChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		if (AppLinks.initialized) {
			return;
		}
		AppLinks.initialized = true;

		if (notificationManager != null) {
			notificationManager.createNotificationChannel(mainChannel);
			notificationManager.createNotificationChannel(silentChannel);
		}
	}

	/**
	 * Shows the share item and stores the title and URL that the share action sends later.
	 */
	public void setAppShareData(String url, String title) {
		refreshShareMenu();
		AppLinks.pendingTitle = title;
		AppLinks.pendingUrl = url;
	}

	public View getActivityFrame() {
		return findViewById(R.id.activity_main_frame_layout);
	}

	/**
	 * Builds a centred one-button dialog and shows it through runOnUiThread of the activity
	 * registered in DorvetiaApp.
	 */
	public void showErrorDialog(String message) {
		MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
		dialog
			.title("Oops!")
			.titleGravity(GravityEnum.CENTER)
			.content(message)
			.contentGravity(GravityEnum.CENTER)
			.positiveText("OK")
			.buttonsGravity(GravityEnum.CENTER);
		MaterialDialog materialDialog = dialog.build();
		DorvetiaApp.getMainActivity().runOnUiThread(materialDialog::show);
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public void refreshShareMenu() {
		if (shareMenuItem != null) {
			shareMenuVisible = true;
			invalidateOptionsMenu();
		}
	}

	/**
	 * Without an apps fragment, clears the whole back stack, hides the button and clears the
	 * stored apps domain and URL. With one, only an open search is closed. The finally block shows
	 * HOME even if that work throws.
	 */
	public void goHome () {
		try {
			if (!hasAppsFragment()) {
				getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				setFabVisible(Boolean.FALSE);
				AppsFragment.setAppsDomainStatic(null);
				AppsFragment.setAppsUrlStatic(null);
			} else if (isSearchShown()) {
				closeSearch();
			}
		} catch (Exception e) {
			Logger.d("Exception While Going To Home: %s", e.getMessage());
		} finally {
			showTab(Tab.HOME);
		}
	}

	/**
	 * colorRes is a colour resource id; ContextCompat resolves it, and it is applied to the
	 * snackbar text only.
	 */
	public void showSnackbar(String message, int colorRes) {
		Snackbar snackbar = Snackbar.make(getActivityFrame(), message, Snackbar.LENGTH_LONG);
		TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
		snackbarTextView.setTextColor(ContextCompat.getColor(getBaseContext(), colorRes));
		snackbar.show();
	}

	/**
	 * Acts on the first case that matches: close the drawer, close search, close the media viewer,
	 * close the video player, pass back to the apps fragment, finish when there is no web view or
	 * it reports no connection, handle the offline case, or else move back through web history.
	 * Returns false only when the offline case cannot find MainFragment.
	 */
	protected boolean handleBackPress() {
		Fragment appsFragment = fragmentManager.findFragmentByTag(getString(R.string.apps_fragment_text));
		Fragment mediaFragment = fragmentManager.findFragmentByTag(getString(R.string.media_viewer_fragment_text));
		Fragment youtubeFragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.youtube_player_fragment_text));
		if (isDrawerOpen()) {
			collapseDrawer();
		} else if (isSearchShown()) {
			closeSearch();
		} else if (mediaFragment != null && mediaFragment.isVisible()) {
			closeMediaViewer();
		} else if (youtubeFragment != null) {
			closeYoutubePlayer();
		} else if (appsFragment != null && isAppsShown()) {
			((AppsFragment) appsFragment).handleBack();
		} else if (MainFragment.webView == null) {
			Logger.d("Pricemate Webview not initialised, finishing activity");
			finish();
		} else if (MainFragment.webView.isNotConnected()) {
			finish();
		} else if (!DorvetiaApp.isOnline()) {
			Fragment mainFragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.app_name));
			if (mainFragment instanceof MainFragment) {
				MainFragment fragment = (MainFragment) mainFragment;
				if (fragment.isNoInternetVisible()) {
					AppsFragment.setAppsIconStatic(null);
					finish();
				} else {
					fragment.showNoInternet();
					SmartWebView.setConsecutiveGoToHomes(0);
				}
			} else {
				Logger.d("Fragment is not an instance of MainFragment");
				return false;
			}
		} else {
			// Steps back with a progress bar when the web view has history. On the base URL with
			// no history, the first press shows a toast, and once the shared count from
			// SmartWebView reaches 2 it is reset and the activity finishes. On any other page,
			// back navigates to the base URL.
			if (MainFragment.webView.canGoBack()) {
				MainFragment.showProgressBar();
				MainFragment.webView.goBack();
			} else if (StringUtils.normalizeUrl(MainFragment.webView.getUrl()).equals(AppLinks.getBaseUrl())) {
				int homePressCount = MainFragment.webView.incrementGoToHomes();
				if (homePressCount == 1) {
					Toast.makeText(DorvetiaApp.getAppContext(), "Press back again to exit Pricemate", Toast.LENGTH_SHORT).show();
				} else if (SmartWebView.getConsecutiveGoToHomes() >= 2) {
					SmartWebView.setConsecutiveGoToHomes(0);
					DorvetiaApp.getMainActivity().finish();
				}
			} else {
				MainFragment.navigateTo(AppLinks.getBaseUrl(), true);
			}
		}
		return true;
	}

	/**
	 * Acts only after hideHeader, putting back the height it saved.
	 */
	public void restoreHeader() {
		if (headerHidden) {
			headerHidden = false;
			ViewGroup.LayoutParams params = toolbarContainer.getLayoutParams();
			params.height = savedHeaderHeight;
			toolbarContainer.requestLayout();
		}
	}

	public void showUserMenu() {
		if (userMenuItem != null) {
			userMenuVisible = true;
			invalidateOptionsMenu();
		}
	}

	/**
	 * Ignores a null or empty id and posts the fragment work to the UI thread.
	 */
	void playYoutubeVideo(String videoId, String videoTitle) {
		if (StringUtils.isEmpty(videoId)) {
			Logger.d("Trying to open Youtube player with empty or null videoId");
			return;
		}
		runOnUiThread(() -> openYoutubePlayer(videoId, videoTitle));
	}

	/**
	 * Replays the preferences saved by applyUiConfig. The header and drawer are only removed here,
	 * never restored, because both are on by default. Each colour preference is checked with
	 * isEmpty, so getPref must return an empty string rather than null when a value is unset.
	 */
	public void restoreUiState() {
		boolean headerRemoved = DorvetiaApp.getBooleanPref("ui_headerDisabled", false);
		if (headerRemoved) {
			hideHeader();
		}
		boolean drawerRemoved = DorvetiaApp.getBooleanPref("ui_drawerDisabled", false);
		if (drawerRemoved) {
			setDrawerDisabled(true);
		}

		String statusBarBg = DorvetiaApp.getPref("ui_statusBarBg");
		String headerBg = DorvetiaApp.getPref("ui_headerBg");
		String searchBarBg = DorvetiaApp.getPref("ui_searchBarBg");

		if (!statusBarBg.isEmpty()) {
			setStatusBarColor(statusBarBg);
		}
		if (!headerBg.isEmpty()) {
			setHeaderColor(headerBg);
		}
		if (!searchBarBg.isEmpty()) {
			setSearchBarColor(searchBarBg);
		}
	}

	/**
	 * Switches to text mode, but rebuilds the menu only when the text differs from the last value.
	 */
	public void setBadgeText(String text) {
		showBadgeText = true;
		showDot = false;
		if (!badgeText.equals(text)) {
			badgeText = text;
			invalidateOptionsMenu();
		}
	}

	public void clearBadge() {
		showDot = false;
		showBadgeText = false;
		invalidateOptionsMenu();
	}

	public void hideShareMenu() {
		if (shareMenuItem != null) {
			shareMenuVisible = false;
			invalidateOptionsMenu();
		}
	}

	/**
	 * Sets the height to 1 pixel and remembers the previous layout height for restoreHeader; that
	 * height may be a constant such as WRAP_CONTENT.
	 */
	public void hideHeader() {
		if (headerHidden) {
			return;
		}
		headerHidden = true;
		ViewGroup.LayoutParams params = toolbarContainer.getLayoutParams();
		savedHeaderHeight = params.height;
		params.height = 1;
		toolbarContainer.requestLayout();
	}

	public void hideUserMenu() {
		if (userMenuItem != null) {
			userMenuVisible = false;
			invalidateOptionsMenu();
		}
	}

	/**
	 * True whenever an apps fragment exists, whether it is hidden or shown.
	 */
	public boolean hasAppsFragment() {
		return fragmentManager.findFragmentByTag(getString(R.string.apps_fragment_text)) != null;
	}

	/**
	 * Requires the fragment to exist, be visible and be the current tab, so a hidden apps fragment
	 * left in the manager counts as not shown.
	 */
	public boolean isAppsShown() {
		Fragment appsFragment = fragmentManager.findFragmentByTag(getString(R.string.apps_fragment_text));
		return appsFragment != null && appsFragment.isVisible() && currentTab == Tab.APPS;
	}

	/**
	 * Ignores API_UNAVAILABLE and any failure while a resolution is already running (state 2).
	 * Otherwise it stores the resolution and error code; during sign-in (state 1) it retries
	 * resolution, and in any other state it only hides the progress indicator.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (result.getErrorCode() == ConnectionResult.API_UNAVAILABLE || playServicesResolution == 2) {
			return;
		}
		resolutionIntent = result.getResolution();
		playServicesErrorCode = result.getErrorCode();
		if (playServicesResolution == 1) {
			retryPlayServicesResolution();
		} else {
			DorvetiaApp.hideProgress();
		}
	}

	public boolean isDrawerOpen() {
		if (navigationDrawerFragment == null) {
			return false;
		}
		return navigationDrawerFragment.isDrawerOpen();
	}

	public boolean isNoInternetShown() {
		Fragment mainFragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.app_name));
		if (mainFragment instanceof MainFragment) {
			return ((MainFragment) mainFragment).isNoInternetVisible();
		}
		return false;
	}

	/**
	 * Whether notifications are on in the app settings and, on Android 13+, permitted.
	 * A missing setting counts as on.
	 */
	public boolean areNotificationsEnabled() {
		String notifyUsVal = DorvetiaApp.getPref("notificationEnabled");
		boolean doesChoiceExist = !StringUtils.isEmpty(notifyUsVal);
		// Any stored value other than "1" counts as off; for example, "0" from
		// disableNotifications returns false before the permission check.
		if (doesChoiceExist && !Objects.equals(notifyUsVal, "1")) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
				PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}

	public boolean isSearchShown() {
		Fragment searchFragment = fragmentManager.findFragmentByTag(getString(R.string.search_page_title));
		return searchFragment != null && searchFragment.isVisible() && currentTab == Tab.SEARCH;
	}

	public boolean isHeaderHidden() {
		return headerHidden;
	}

	/**
	 * Every result goes to the sign-in client's callback manager first. Request code 0 is Google
	 * sign-in or the resolution started by retryPlayServicesResolution, 2000 is the in-app update
	 * flow, and 9002 is a login result. A declined update returns before super is called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		signInClient.getCallbackManager().onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case 0: {
				// The status is read only to build an error message; with no result, the report
				// carries code 0 and an empty message.
				GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
				int signInStatusCode = 0;
				String signInStatusMessage = "";
				if (signInResult != null) {
					signInStatusCode = signInResult.getStatus().getStatusCode();
					signInStatusMessage = GoogleSignInStatusCodes.getStatusCodeString(signInStatusCode);
				}
				if (resultCode == RESULT_OK) {
					// Marks sign-in in progress, so a later connection failure retries resolution.
					playServicesResolution = 1;
					Task<GoogleSignInAccount> signInAcct = GoogleSignIn.getSignedInAccountFromIntent(intent);
					signInClient.handleSignInResult(signInAcct);
				} else if (resultCode == RESULT_CANCELED) {
					DorvetiaApp.hideProgress();
					playServicesResolution = 0;
				} else {
					Throwable e = new Throwable(signInStatusMessage + " status code: " + signInStatusCode);
					ErrorReporting.report(e);
					playServicesResolution = 0;
				}
				break;
			}
			case 2000: {
				// An accepted update clears the force flag. A declined one is ignored unless
				// forced, in which case the update restarts with the last saved type.
				if (resultCode == RESULT_OK) {
					DorvetiaApp.putBooleanPref("FORCE UPDATE", false);
					break;
				}
				// A declined update is only restarted when it is forced
				if (!DorvetiaApp.getBooleanPref("FORCE UPDATE", false)) {
					return;
				}
				InAppUpdateManager.INSTANCE.startUpdate(DorvetiaApp.getBooleanPref("LAST IN APP UPDATE TYPE",
						true));
				return;
			}
			case 9002: {
				playServicesResolution = 0;
				if (resultCode == RESULT_OK) {
					signInClient.onLoginSucceeded();
				} else {
					Toast.makeText(this, "Login Failed", Toast.LENGTH_SHORT).show();
					signInClient.onLoginFailed();
					DorvetiaApp.hideProgress();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		long timeSinceLastBackPress = (now - lastBackPressTime);
		// Ignore back presses that come within 250 ms of the previous one
		if (timeSinceLastBackPress < 250) {
			return;
		}
		// Only accepted presses update the timestamp, so the window is measured from the last
		// handled press. For example, presses at 1000, 1200 and 1300 ms handle the first and the
		// third.
		lastBackPressTime = now;
		handleBackPress();
	}

	/**
	 * Order matters here. DorvetiaApp receives this activity before initialize, the views are
	 * found before configureActionBar and the drawer setup use them, restoreUiState runs after the
	 * drawer exists so it can disable it, and MainFragment is added before any intent is handled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		networkReceiver = new NetworkChangeReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannels();
		}
		DorvetiaApp.setMainActivity(this);
		DorvetiaApp.initialize();
		dorvetiaApi.sendPendingInstallData();
		signInClient = new ErrorReporting(this);
		DorvetiaApp.startupPayload = null;
		DorvetiaApp.startupHandled = false;
		setContentView(R.layout.activity_main);
		mainFragmentContainer = (FrameLayout) findViewById(R.id.mainFragmentContainer);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mediaViewContainer = findViewById(R.id.mediaViewContainer);
		youtubePlayerContainer = (FrameLayout) findViewById(R.id.youtube_player_container);
		toolbarContainer = findViewById(R.id.toolbar_actionbar_layout);
		hamburgerToggle = findViewById(R.id.hamburger_nav_toggle);
		searchButton = findViewById(R.id.toolbar_search);
		searchTextView = findViewById(R.id.search_text_view);
		logoView = findViewById(R.id.toolbar_logo_view);
		toolbar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		configureActionBar();
		appsFab = (FloatingActionButton) findViewById(R.id.appsFabButton);
		appsFab.setImageDrawable(DialogUtils.INSTANCE.buildLayeredIcon(this));
		setUpNavigationDrawer();
		setFabVisible(Boolean.FALSE);
		restoreUiState();
		appsFab.setOnClickListener(this::onFabClick);

		if (savedInstanceState != null) {
			try {
				// Restore the browser URL only if it was saved less than 30 minutes ago
				long savedAt = savedInstanceState.getLong("state_browser_time", System.currentTimeMillis());
				long now = System.currentTimeMillis();
				// Example: state saved 45 minutes ago gives 2700000 ms / 60000 = 45, which is at
				// least 30, so the URL is cleared. A missing timestamp defaults to now, giving 0
				// minutes, so the saved URL is kept.
				float diffMinutes = (now - savedAt) / (60f * 1000);
				if (diffMinutes >= 30) {
					MainFragment.updateCurrentUrl(null);
					savedInstanceState.remove("state_browser_url");
					savedInstanceState.remove("state_browser_time");
				} else {
					MainFragment.updateCurrentUrl(savedInstanceState.getString("state_browser_url",
							null));
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		addMainFragment(savedInstanceState);
		MainFragment.showProgressBar();
		Intent intent = getIntent();
		// Shortcut intents are handled here and again by the unconditional handleIntent below;
		// share intents go to handleShareIntent and then through handleIntent as well.
		if (intent.getAction() != null) {
			if (intent.getAction().equals(getString(R.string.INTENT_SHORTCUTS_ACTION))) {
				handleIntent(intent);
			} else if (intent.getAction().equals(getString(R.string.INTENT_SHARE_ACTION))) {
				handleShareIntent(intent);
			}
		}
		setShortcuts();
		handleIntent(intent);
		getWindow().setBackgroundDrawableResource(R.color.white);
		// Listens for connectivity broadcasts on this action; onDestroy unregisters the receiver.
		IntentFilter intentFilter = new IntentFilter(
			"android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(networkReceiver, intentFilter);
		requestNotificationPermission();
	}

	/**
	 * Runs again after each invalidateOptionsMenu. The user item gets a custom action view holding
	 * the dot and badge text, the dot is redrawn in dotColor (light_red while it is still 0,
	 * meaning unset), and tapping the view loads the account page.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		userMenuItem = menu.findItem(R.id.action_user);
		userMenuItem.setActionView(R.layout.user_icon_badge_layout);
		View actionView = userMenuItem.getActionView();
		if (actionView != null) {
			notificationDot = actionView.findViewById(R.id.notification_dot);
			if (dotColor == 0) {
				dotColor = ContextCompat.getColor(this, R.color.light_red);
			}
			notificationDot.setBackground(createDotDrawable(dotColor));
			badgeTextView = actionView.findViewById(R.id.badge_text_view);
			actionView.setOnClickListener(MainActivity::onUserIconClick);
		}
		refreshUserMenuBadge();
		shareMenuItem = menu.findItem(R.id.action_share);
		updateToolbarVisibility();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Unregisters the receiver from onCreate, destroys the static web view and clears it so later
	 * null checks skip it, and runs task cleanup only when this is the task's root activity.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(networkReceiver);
		DorvetiaApp.isInForeground = false;
		DorvetiaApp.hideProgress();
		if (MainFragment.webView != null) {
			try {
				MainFragment.webView.removeAllViews();
				MainFragment.webView.destroy();
			} catch (Exception e) {
				Logger.e(e);
			}
			MainFragment.webView = null;
		}
		if (isTaskRoot()) {
			TaskCleanup.onRootTaskDestroyed(this);
		}
		super.onDestroy();
	}

	/**
	 * setIntent makes later getIntent calls return the new intent. Here share intents skip
	 * handleIntent, unlike in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (getString(R.string.INTENT_SHARE_ACTION).equals(intent.getAction())) {
			handleShareIntent(intent);
		} else {
			handleIntent(intent);
		}
	}

	/**
	 * The user item loads the account page only when the web view exists, and share sends the
	 * title and URL stored by setAppShareData. Home calls the framework back behaviour directly,
	 * bypassing the debounce and handleBackPress.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			super.onBackPressed();
		} else if (itemId == R.id.action_user) {
			if (MainFragment.webView != null) {
				SmartWebView.setConsecutiveGoToHomes(0);
				MainFragment.loadHtml(AppConfig.accountPage());
			}
		} else if (itemId == R.id.action_share) {
			DorvetiaApp.share(AppLinks.pendingTitle, AppLinks.pendingUrl, "Share");
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Flushes cookies to storage on API 21 or later, stops the legacy sync manager, then records
	 * that the app left the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().flush();
		}
		CookieSyncManager.createInstance(this).stopSync();
		DorvetiaApp.onAppPaused();
		networkReceiver.updateConnectionState();
		DorvetiaApp.isInForeground = false;
	}

	/**
	 * Applies the static visibility flags and the badge state every time the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (shareMenuItem != null) {
			shareMenuItem.setVisible(shareMenuVisible);
		}
		if (userMenuItem != null) {
			userMenuItem.setVisible(userMenuVisible);
		}
		refreshUserMenuBadge();
		return true;
	}

	/**
	 * Code 9 is the notification request from requestNotificationPermission. The first result
	 * decides the setting, and an empty result, for example from an interrupted request, changes
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 9: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						enableNotifications();
					} else {
						disableNotifications();
					}
				}
			}
		}
	}

	/**
	 * Resumes any in-app update, re-enables cookies, and locks the drawer on every tab but HOME.
	 * When an apps fragment exists and the main container is visible, it restores the button icon
	 * with the same fallbacks as loadFabIcon, then reloads the current page through the network
	 * receiver.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		InAppUpdateManager.INSTANCE.resumeUpdate();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieSyncManager.createInstance(this).startSync();
		setDrawerLocked(currentTab != Tab.HOME);
		Fragment appsFrag = getSupportFragmentManager().findFragmentByTag(getString(R.string.apps_fragment_text));
		if (mainFragmentContainer.getVisibility() == View.VISIBLE) {
			if (appsFrag != null) {
				if (AppsFragment.peekAppsIcon() != null) {
					setFabIcon(AppsFragment.peekAppsIcon());
				} else if (AppsFragment.peekCachedIcon() != null) {
					setFabIcon(AppsFragment.peekCachedIcon());
				} else {
					setFabIcon(DialogUtils.INSTANCE.createIconBitmap(getBaseContext()));
				}
			}
		}
		networkReceiver.reloadCurrentPage();
	}

	/**
	 * Saves the URL with a timestamp, which onCreate uses to drop state older than 30 minutes.
	 * Nothing is saved when there is no web view.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (MainFragment.webView == null) {
			return;
		}
		try {
			outState.putString("state_browser_url", MainFragment.webView.getCurrentUrl());
			outState.putLong("state_browser_time", System.currentTimeMillis());
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		DorvetiaApp.getTracker().trackScreen(this, "MainActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager.createInstance(this).sync();
		}
		DorvetiaApp.getTracker().trackScreen(this, "MainActivity");
	}

	/**
	 * Three cases, decided by the stored apps domain. With replace set or a different domain, the
	 * current page URL is cached under the old domain, the icon and share title are cleared, the
	 * old fragment is popped and a new one added. With no stored domain, a new fragment is added.
	 * With the same domain, the existing fragment is shown.
	 */
	public void openAppsFragment(String title, String appUrl, String appsDomain, String appsIcon,
								 boolean replace) {
		Bundle arguments = new Bundle();
		AppsFragment appsFrag = (AppsFragment) fragmentManager
			.findFragmentByTag(getString(R.string.apps_fragment_text));
		if (replace || (AppsFragment.peekAppsDomain() != null &&
							!appsDomain.equals(AppsFragment.peekAppsDomain()))) {
			if(appsFrag!= null) {
				String appsHistoryUrl = appsFrag.getCurrentUrl();
				if (StringUtils.isNotEmpty(appsHistoryUrl)) {
					AppsFragment.peekPageCache().put(AppsFragment.peekAppsDomain(), appsHistoryUrl);
				}
			}
			AppsFragment.setAppsIconStatic(null);
			AppsFragment.setShareTitleStatic("");
			// popBackStack is queued and runs together with the add below when the pending
			// transactions execute.
			fragmentManager.popBackStack();
		}  else if (AppsFragment.peekAppsDomain() == null || !appsDomain.equals(AppsFragment.peekAppsDomain())) {
			arguments.putString("Apps Title", title);
			arguments.putString("Apps Url", appUrl);
			arguments.putString("Apps Domain", appsDomain);
			arguments.putString("Apps Icon", appsIcon);
			appsFrag = new AppsFragment();
			appsFrag.setArguments(arguments);
			fragmentManager.beginTransaction()
				.add(R.id.mainFragmentContainer, appsFrag, getString(R.string.apps_fragment_text))
				.addToBackStack(getString(R.string.apps_fragment_text))
				.commit();
			fragmentManager.executePendingTransactions();
			showTab(Tab.APPS);
			return;
		} else {
			showTab(Tab.APPS);
			return;
		}
			arguments.putString("Apps Title", title);
			arguments.putString("Apps Url", appUrl);
			arguments.putString("Apps Domain", appsDomain);
			arguments.putString("Apps Icon", appsIcon);
			appsFrag = new AppsFragment();
			appsFrag.setArguments(arguments);
			fragmentManager.beginTransaction()
				.add(R.id.mainFragmentContainer, appsFrag, getString(R.string.apps_fragment_text))
				.addToBackStack(getString(R.string.apps_fragment_text))
				.commit();
			fragmentManager.executePendingTransactions();
		showTab(Tab.APPS);
	}

	public void openMediaViewer(String[] imageUrlList, int startingPosition, String productName,
								boolean removePadding) {
		// Replaces whatever the media container holds and names the back-stack entry so
		// closeMediaViewer can pop it. The drawer layout stays hidden while the viewer shows.
		Fragment mediaViewerFragment = new MediaViewerFragment();
		Bundle args = new Bundle();
		args.putStringArray(getString(R.string.media_viewer_image_list), imageUrlList);
		args.putInt(getString(R.string.current_media_viewer_position), startingPosition);
		args.putString(getString(R.string.media_viewer_product_name), productName);
		args.putBoolean(getString(R.string.media_viewer_remove_padding), removePadding);
		mediaViewerFragment.setArguments(args);
		fragmentManager.beginTransaction()
			.replace(R.id.mediaViewContainer, mediaViewerFragment,
					getString(R.string.media_viewer_fragment_text))
			.addToBackStack(getString(R.string.media_viewer_fragment_text))
			.commit();
		drawerLayout.setVisibility(View.GONE);
		mediaViewContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing without the drawer fragment; otherwise loads the account page and opens the
	 * drawer with a refresh.
	 */
	public void openUserPage() {
		if (navigationDrawerFragment == null) {
			return;
		}
		MainFragment.loadHtml(AppConfig.accountPage());
		navigationDrawerFragment.openDrawerAndRefresh();
	}

	@Override
	public void setDrawerLocked(boolean isLocked) {
		if (navigationDrawerFragment == null) {
			Logger.d("NavigationDrawerFragment instance null");
			return;
		}
		navigationDrawerFragment.applyDrawerLockMode(isLocked);
	}

	/**
	 * Pops the search entry and everything above it, then shows HOME.
	 */
	public void closeSearch() {
		fragmentManager.popBackStack(getString(R.string.search_page_title), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		showTab(Tab.HOME);
	}

	/**
	 * Any previousTab other than HOME returns to SEARCH; otherwise it returns to HOME.
	 */
	public void closeApps() {
		setFabVisible(Boolean.FALSE);
		fragmentManager.popBackStack(getString(R.string.apps_fragment_text), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		showTab(previousTab != Tab.HOME ? Tab.SEARCH : Tab.HOME);
	}

	/**
	 * Undoes openMediaViewer: pops the viewer entry and restores both containers' visibility.
	 */
	public void closeMediaViewer() {
		fragmentManager.popBackStack(getString(R.string.media_viewer_fragment_text), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		drawerLayout.setVisibility(View.VISIBLE);
		mediaViewContainer.setVisibility(View.GONE);
	}

}

package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvetia.main.MainActivity;
import com.dorvetia.main.R;
import com.dorvetia.main.apps.SmartAppsWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * The apps tab: a partner site shown in a SmartAppsWebView inside a swipe-refresh layout. Static state
 * (icon, domain, URL, share title, last page per domain) is read and written by MainActivity and BaseWebView.
 */
public class AppsFragment extends Fragment {
	public static final Companion Companion = new Companion();
	private static final Map<String, String> pageCache = new HashMap<>();
	private static SwipeRefreshLayout swipeLayout;
	private static String appsIcon;
	private static String cachedIcon;
	private static String appsDomain;
	private static String appsUrl;
	private static String shareTitle = "";

	private SmartAppsWebView webView;
	private SwipeRefreshLayout swipeRefresh;

	public static final class Companion {
		/** BaseWebView allows the pull to refresh only while the page is scrolled to its edge. */
		public void setSwipeEnabled(boolean enabled) {
			if (swipeLayout != null) swipeLayout.setEnabled(enabled);
		}
	}

	public static String peekAppsIcon() {
		return appsIcon;
	}

	/** The last icon shown, kept after the current one is cleared. */
	public static String peekCachedIcon() {
		return cachedIcon;
	}

	public static String peekAppsDomain() {
		return appsDomain;
	}

	/** Domain -> last URL seen, so reopening a domain resumes there. */
	public static Map<String, String> peekPageCache() {
		return pageCache;
	}

	public static void setAppsIconStatic(String icon) {
		appsIcon = icon;
		if (icon != null) cachedIcon = icon;
	}

	public static void setShareTitleStatic(String title) {
		shareTitle = title;
	}

	public static void setAppsDomainStatic(String domain) {
		appsDomain = domain;
	}

	public static void setAppsUrlStatic(String url) {
		appsUrl = url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = requireArguments();
		String domain = args.getString("Apps Domain");
		String lastUrl = domain == null || domain.equals(appsDomain) ? null : pageCache.get(domain);
		appsDomain = domain;
		shareTitle = args.getString("Apps Title", "");
		setAppsIconStatic(args.getString("Apps Icon"));
		appsUrl = StringUtils.isNotEmpty(lastUrl) ? lastUrl : args.getString("Apps Url");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_apps, container, false);
		swipeRefresh = view.findViewById(R.id.apps_swipe_refresh);
		webView = view.findViewById(R.id.apps_web_view);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		swipeRefresh.setOnRefreshListener(() -> {
			webView.reload();
			swipeRefresh.setRefreshing(false);
		});
		swipeLayout = swipeRefresh;
		if (StringUtils.isNotEmpty(appsUrl)) webView.loadUrl(appsUrl);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (swipeLayout == swipeRefresh) swipeLayout = null;
	}

	public String getCurrentUrl() {
		return webView != null && webView.getUrl() != null ? webView.getUrl() : appsUrl;
	}

	/** Back in the tab's history, else leaves the tab. */
	public void handleBack() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return;
		}
		appsDomain = null;
		appsUrl = null;
		if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).closeApps();
	}
}

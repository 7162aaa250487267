package unnamed;

// Told by SmartWebView when it starts a navigation (MainFragment).
public interface NavigationCallback {
	void onNavigate();
}

package unnamed;

// Shows the web view or the no-internet view after a load (MainFragment, for SmartWebViewClient).
public interface ConnectionStateListener {
	void showNoInternet();

	void showWebView();
}

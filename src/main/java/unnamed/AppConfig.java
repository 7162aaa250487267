package unnamed;

import android.net.Uri;
import android.util.Base64;

import com.dorvetia.main.AppLinks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

// The scripts the web view runs for the app's own pages (MainFragment.loadHtml).
public final class AppConfig {
	private AppConfig() {
	}

	private static String navigate(String url) {
		return "window.location.href=" + JSONObject.quote(url);
	}

	public static String accountPage() {
		return navigate(AppLinks.getBaseUrl() + "/u/me");
	}

	// Run when the drawer opens or closes: lets the page refresh its state, if it offers a hook.
	public static String refreshScript() {
		return "window.$smRefresh&&window.$smRefresh()";
	}

	// Stores the login token as the site's "utok" cookie, then opens the redirect URI.
	public static String loginScript(String token, String tokenType, String redirectUri) {
		return "document.cookie=" + JSONObject.quote("utok=" + token + ";path=/")
			+ ";document.cookie=" + JSONObject.quote("token_type=" + tokenType + ";path=/")
			+ ";" + navigate(redirectUri);
	}

	// The text of a data: URL (base64 or percent-encoded), or the script of a javascript: URL.
	public static String decode(String url) {
		if (url == null) {
			return "";
		}
		if (url.startsWith("javascript:")) {
			return url.substring("javascript:".length());
		}
		int comma = url.indexOf(',');
		if (!url.startsWith("data:") || comma < 0) {
			return "";
		}
		String payload = url.substring(comma + 1);
		if (url.substring(0, comma).endsWith(";base64")) {
			return new String(Base64.decode(payload, Base64.DEFAULT), StandardCharsets.UTF_8);
		}
		return Uri.decode(payload);
	}
}

package unnamed;

import com.dorvetia.main.DorvetiaApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Reads bundled JSON assets and optional JSON members.
public final class JsonUtils {
	private JsonUtils() {
	}

	// The asset's text, or "" when it cannot be read.
	public static String readAsset(String name) {
		try (InputStream in = DorvetiaApp.getAppContext().getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			Logger.e(e);
			return "";
		}
	}

	// An optional member that is missing reads as an empty array.
	public static JSONArray getJsonArray(JSONObject json, String key, boolean optional) throws JSONException {
		return optional && !json.has(key) ? new JSONArray() : json.getJSONArray(key);
	}

	// An optional member that is missing reads as an empty object.
	public static JSONObject getJsonObject(JSONObject json, String key, boolean optional) throws JSONException {
		return optional && !json.has(key) ? new JSONObject() : json.getJSONObject(key);
	}
}

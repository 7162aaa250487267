package unnamed;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/** The two-argument response callback of the API calls: the JSON answer or the Volley error. */
@FunctionalInterface
public interface Disposable {
   void invoke(JSONObject response, VolleyError error);
}

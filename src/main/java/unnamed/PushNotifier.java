/*
 * Builds and posts a notification from a JSON string with optional title and message, using the
 * app name when no title is given. The whole string travels in the tap intent's "com.parse.Data"
 * extra to MainActivity.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dorvetia.main.DorvetiaApp;
import com.dorvetia.main.MainActivity;
import com.dorvetia.main.R;

import org.json.JSONException;
import org.json.JSONObject;

/** Posts a notification from the JSON (title, message, url) that the page or a push sends; a tap opens the url. */
public class PushNotifier {

	public static void show(String params) throws JSONException {
		// Null or empty input posts nothing; malformed JSON throws JSONException to the caller.
		if (StringUtils.isEmpty(params)) return;
		JSONObject json = new JSONObject(params);
		Context context = DorvetiaApp.getAppContext();
		// The current time, truncated to int, serves as both notification id and PendingIntent
		// request code, so separate notifications keep separate intents. Two posted in the same
		// millisecond share one id.
		int id = (int) System.currentTimeMillis();
		Intent intent = new Intent(context, MainActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra("com.parse.Data", params);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "SMPX_NOTIFICATION_CHANNEL")
			.setSmallIcon(R.mipmap.ic_launcher)
			.setContentTitle(json.optString("title", context.getString(R.string.app_name)))
			.setContentText(json.optString("message"))
			.setContentIntent(pendingIntent)
			.setAutoCancel(true);
		NotificationManagerCompat.from(context).notify(id, builder.build());
	}
}

/*
 * Holds the fixed fields of one launcher shortcut. build() combines them with whatever intent the
 * caller passes, so the launch intent is not derived here from uri.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;

import com.dorvetia.main.DorvetiaApp;

// One dynamic launcher shortcut (AppLinks.createShortcuts); build() makes its ShortcutInfo.
public final class AppShortcut {
	private final String id;
	private final String shortLabel;
	private final String longLabel;
	private final Uri uri;
	private final Icon icon;
	private final int rank;

	public AppShortcut(String id, String shortLabel, String longLabel, Uri uri, Icon icon, int rank) {
		this.id = id;
		this.shortLabel = shortLabel;
		this.longLabel = longLabel;
		this.uri = uri;
		this.icon = icon;
		this.rank = rank;
	}

	public Uri getUri() {
		return uri;
	}

	public ShortcutInfo build(Intent intent) {
		// ShortcutInfo.Builder needs a context and an id unique among the app's shortcuts. setRank
		// orders the shortcuts, with lower ranks shown first.
		return new ShortcutInfo.Builder(DorvetiaApp.getAppContext(), id)
			.setShortLabel(shortLabel)
			.setLongLabel(longLabel)
			.setIcon(icon)
			.setRank(rank)
			.setIntent(intent)
			.build();
	}
}

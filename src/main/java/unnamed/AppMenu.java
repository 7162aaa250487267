/*
 * Marker interface that adds no members to the Android Menu interface.
 */
package unnamed;

import android.view.Menu;

public interface AppMenu extends Menu {}

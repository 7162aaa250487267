/*
 * Holds the fields parsed for one sidebar row and acts on a tap according to type, reading only
 * that type's fields. LINK passes url to MainFragment.loadUrl and collapses the drawer. CATEGORY
 * hands title and child items to drawerData. JS runs js, OUTLINK opens externalUrl, UPDATE starts
 * an in-app update and SHARE opens the share dialog.
 */
package unnamed;

import com.dorvetia.main.DorvetiaApp;
import com.dorvetia.main.MainActivity;
import com.dorvetia.main.MainFragment;

import org.json.JSONObject;

import java.util.ArrayList;

// One row of the left sidebar, as SidebarFragment.parseItem reads it; onClick() acts on a tap.
public class SidebarItem {
	public enum SidebarItemType { LINK, CATEGORY, JS, OUTLINK, UPDATE, SHARE, DIVIDER }

	public SidebarItemType type;
	public String title = "";
	public String url;
	public ArrayList<SidebarItem> items = new ArrayList<>();
	public String js;
	public String externalUrl;
	public UpdateType updateType;
	public JSONObject shareJson;
	public String icon = "";
	public boolean visible = true;
	// The drawer that shows a category's items; set by the adapter that binds the row.
	public DrawerAdapter.DrawerData drawerData;

	public void onClick() {
		// A row with no type does nothing on tap, and neither does a DIVIDER.
		if (type == null) {
			return;
		}
		switch (type) {
			case LINK:
				MainFragment.loadUrl(url, true);
				MainActivity mainActivity = DorvetiaApp.getMainActivity();
				if (mainActivity != null) {
					mainActivity.collapseDrawer();
				}
				break;
			case CATEGORY:
				if (drawerData != null) {
					drawerData.onDataLoaded(title, items);
				}
				break;
			case JS:
				MainFragment.runScript(js);
				break;
			case OUTLINK:
				DorvetiaApp.openExternally(externalUrl);
				break;
			case UPDATE:
				// Any value other than UpdateType.IMMEDIATE, including null, gives a flexible
				// update.
				InAppUpdateManager.INSTANCE.startUpdate(updateType == UpdateType.IMMEDIATE);
				break;
			case SHARE:
				if (shareJson != null) {
					DorvetiaApp.openShareDialog(shareJson.optString("text"), shareJson.optString("title"), shareJson.optString("url"));
				}
				break;
			default:
				break;
		}
	}
}

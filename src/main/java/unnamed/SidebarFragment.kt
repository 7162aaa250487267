/*
 * Builds the left navigation drawer from a JSON sidebar description and keeps that description in
 * app settings. The fragment sets up a RecyclerView with a DrawerAdapter. loadSidebar then takes
 * the stored config, or the bundled sidebar.json asset when none is stored, and hands it to
 * loadSidebarConfig. That companion method turns each JSON entry into a SidebarItem through the
 * recursive parseItem, drops hidden entries, refills the shared adapter and writes the config and
 * its hash back to settings. A network fetch starts only while no sidebar hash is stored.
 */
package unnamed

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvetia.main.AppLinks
import com.dorvetia.main.DorvetiaApp
import org.json.JSONObject
import unnamed.SidebarItem.SidebarItemType

/**
 * The drawerData is passed to each new DrawerAdapter built in onViewCreated.
 */
class SidebarFragment(private val drawerData: DrawerAdapter.DrawerData) : Fragment() {

    private var binding: SidebarBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because binding is null outside
     * that span.
     */
    private val requireBinding get() = binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = SidebarBinding.inflate(inflater, container, false)
        return requireBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Replaces the companion's shared adapter, so loadSidebarConfig afterwards fills the list
        // of the most recently created view.
        drawerAdapter = DrawerAdapter(drawerData)
        requireBinding.recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = drawerAdapter
            isNestedScrollingEnabled = false
        }
        // Must run after the adapter is assigned, because loadSidebarConfig does nothing while
        // drawerAdapter is null.
        loadSidebar()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the adapter before the binding is dropped, so the RecyclerView no longer
        // references the adapter that outlives the view.
        requireBinding.recyclerView.adapter = null
        binding = null
    }

    private fun loadSidebar() {
        // Starts empty so that the branch which clears the settings falls through to the bundled
        // asset.
        var sidebarConfig = ""
        // discard sidebar settings saved by app versions older than 1.11.2
        if (StringUtils.compareVersions("1.11.2", DorvetiaApp.getSavedAppVersion()) > 0) {
            DorvetiaApp.saveSetting("sidebar_hash", "")
            DorvetiaApp.saveSetting("left_sidebar", "")
        } else {
            sidebarConfig = DorvetiaApp.getSetting("left_sidebar")
        }
        if (sidebarConfig.isEmpty()) {
            sidebarConfig = JsonUtils.readAsset("sidebar.json")
        }
        if (sidebarConfig.isNotEmpty()) {
            // Malformed text makes the JSONObject constructor throw JSONException.
            loadSidebarConfig(JSONObject(sidebarConfig))
        }
        // A hash saved by loadSidebarConfig, including one read from the bundled asset, skips the
        // fetch on later loads.
        if (StringUtils.isNotEmpty(DorvetiaApp.getSetting("sidebar_hash"))) {
            Logger.info("No need to request for sidebar config")
        } else {
            DorvetiaApi.INSTANCE.fetchLeftSidebarConfig()
        }

    }

    companion object {
        // This adapter is shared. All fragment instances of this class use this adapter
        private var drawerAdapter: DrawerAdapter? = null

        /**
         * Each recognised type sets its own fields, and unknown types become invisible items that
         * loadSidebarConfig filters out. Example: a LINK with link "/help" gets a url of
         * AppLinks.getBaseUrl() followed by "/help".
         */
        private fun parseItem(itemJson: JSONObject): SidebarItem {
            val item = SidebarItem()

            if (itemJson.optString("type") == SidebarItemType.LINK.toString()) {
                item.type = SidebarItemType.LINK
                item.title = itemJson.optString("title")
                item.url = AppLinks.getBaseUrl() + itemJson.optString("link")
            } else if (itemJson.optString("type") == SidebarItemType.CATEGORY.toString()) {
                item.type = SidebarItemType.CATEGORY
                item.title = itemJson.optString("title")
                val items = JsonUtils.getJsonArray(itemJson, "items", true)
                // Recurses for nested entries, and a non-object element in items throws
                // ClassCastException.
                item.items = Array(items.length()) { i ->
                    parseItem(items.get(i) as JSONObject)
                }.toCollection(ArrayList())
            } else if (itemJson.optString("type") == SidebarItemType.JS.toString()) {
                item.type = SidebarItemType.JS
                item.title = itemJson.optString("title")
                item.js = itemJson.optString("js")
            } else if (itemJson.optString("type") == SidebarItemType.OUTLINK.toString()) {
                item.type = SidebarItemType.OUTLINK
                item.title = itemJson.optString("title")
                item.externalUrl = itemJson.optString("link")
            } else if (itemJson.optString("type") == SidebarItemType.UPDATE.toString()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Logger.warning(
                            "App is running on pre-lollipop Android version,\n                                    cannot use `In App Update` feature"
                    )
                    // Below Lollipop an UPDATE entry is shown as an external link to the market
                    // URL, and returning here skips reading the icon and visible keys.
                    item.type = SidebarItemType.OUTLINK
                    item.title = itemJson.optString("title")
                    item.externalUrl = AppLinks.getMarketUrl()
                    return item
                } else {
                    item.type = SidebarItemType.UPDATE
                    item.title = itemJson.optString("title")
                    // Any updateType other than "immediate", including a missing one, gives
                    // FLEXIBLE.
                    item.updateType = if (itemJson.optString("updateType") == "immediate") {
                        UpdateType.IMMEDIATE
                    } else {
                        UpdateType.FLEXIBLE
                    }
                }
            } else if (itemJson.optString("type") == SidebarItemType.SHARE.toString()) {
                item.type = SidebarItemType.SHARE
                item.title = itemJson.optString("title")
                item.shareJson = JsonUtils.getJsonObject(itemJson, "shareJSON", true)
            } else if (itemJson.optString("type") == SidebarItemType.DIVIDER.toString()) {
                item.type = SidebarItemType.DIVIDER
            } else {
                item.visible = false
                Logger.warning("Unknown sidebar type: ${itemJson.optString("type")}")
                return item
            }
            // Only entries that reach this point get an icon and visibility; missing keys give ""
            // and true.
            item.icon = if (itemJson.has("icon")) {
                itemJson.optString("icon")
            } else {
                ""
            }
            item.visible = if (itemJson.has("visible")) {
                itemJson.optBoolean("visible")
            } else {
                true
            }
            return item
        }

        @JvmStatic
        fun loadSidebarConfig(sidebarConfig: JSONObject) {
            if (drawerAdapter == null) {
                Logger.info("Main Drawer Recycler Adapter null")
                return
            }

            val items: MutableList<SidebarItem> = ArrayList()
            val sidebar = sidebarConfig.getJSONArray("sidebar")
            val sidebarSize = sidebar.length()
            for (i in 0 until sidebarSize) {
                items.add(parseItem(sidebar.get(i) as JSONObject))
            }
            val visibleItems: MutableList<SidebarItem> = ArrayList()
            for (item in items) {
                if (item.visible) {
                    visibleItems.add(item)
                }
            }
            // The whole list is replaced, so items from an earlier config never remain.
            drawerAdapter?.let {
                it.clearItems()
                it.setItems(visibleItems)
                it.notifyDataSetChanged()
            }
            // save new sidebar config
            if (sidebarConfig.has("sidebar_hash")) {
                DorvetiaApp.saveSetting("sidebar_hash", sidebarConfig.optString("sidebar_hash"))
            }
            // The stored text is what loadSidebar reads first next time, so the asset is used only
            // until a config has been saved.
            DorvetiaApp.saveSetting("left_sidebar", sidebarConfig.toString())
        }
    }
}

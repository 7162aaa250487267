package unnamed

import org.json.JSONObject

// A search entry (query, target URL, category, icon) or a list heading (isHeading, title in query).
data class SearchItem(
    val query: String = "",
    val url: String = "",
    val categoryName: String = "",
    val categorySlug: String = "",
    val icon: Int = 0,
    val isHeading: Boolean = false
) {
    fun toJson(): JSONObject = JSONObject().put("query", query).put("absoluteUrl", url)
        .put("category", JSONObject().put("name", categoryName).put("slug", categorySlug))
}

package unnamed

import org.json.JSONObject

// A search entry (query, target URL, category, icon) or a list heading (isHeading, title in query).
// The icon only tells which list shows the entry, so it takes no part in equality.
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

    override fun equals(other: Any?) = other is SearchItem && query == other.query && url == other.url &&
        categoryName == other.categoryName && categorySlug == other.categorySlug && isHeading == other.isHeading

    override fun hashCode() = listOf(query, url, categoryName, categorySlug, isHeading).hashCode()
}

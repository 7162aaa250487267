package unnamed

// Suggestions list of the search tab (rows as in RecentSearchAdapter).
class SearchListAdapter(fragment: SearchFragment, items: MutableList<SearchItem>) : RecentSearchAdapter(fragment, items) {
    fun setItems(newItems: List<SearchItem>, query: String) = setItems(newItems)
}

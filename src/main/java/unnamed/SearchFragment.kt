/*
 * Runs a search screen with a text field, live suggestions, a recent-and-trending list, voice
 * input and toolbar quick links. Each keystroke is answered from an in-memory LRU cache or a
 * DorvetiaApi request, and showSuggestions merges matching recent searches with the returned items
 * into searchListAdapter. Submitting a search, by the keyboard search key, voice or performSearch,
 * moves the entry to the front of a persisted JSON list, rebuilds the recent/trending adapter from
 * storage, navigates MainFragment and closes the search. onAttach, onCreateView and onViewCreated
 * must run in that order, because later methods use the handler, binding and lateinit views they
 * set.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.util.LruCache
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorvetia.main.AppLinks
import com.dorvetia.main.MainActivity
import com.dorvetia.main.MainFragment
import com.dorvetia.main.R
import com.dorvetia.main.DorvetiaApp

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar

import java.util.LinkedList

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SearchFragment : Fragment() {
    /**
     * Non-null only between onCreateView and onDestroyView, so requireBinding throws if called
     * outside that window.
     */
    private var binding: SearchBinding? = null
    private lateinit var navigationDrawerHandler: NavigationDrawerHandler
    private lateinit var searchEditText: EditText
    private lateinit var recentSearchListAdapter: RecentSearchAdapter
    private lateinit var searchListAdapter: SearchListAdapter
    private lateinit var methodManager: InputMethodManager
    private lateinit var recognizer: SpeechRecognizer
    private lateinit var progressBarSearch: SmoothProgressBar
    /**
     * Holds raw suggestion responses for up to 30 distinct query strings, evicting the least
     * recently used. It lives only as long as this fragment instance.
     */
    private val suggestionCache = LruCache<String, JSONObject>(30)
    private fun requireBinding(): SearchBinding {
        return binding!!
    }

    /**
     * Reads storage afresh on every call, so the list shows whatever saveRecentSearch or a
     * successful trending fetch last left there.
     */
    private fun refreshRecentSearches() {
        recentSearchListAdapter.clear()
        recentSearchListAdapter.setItems(this.recentAndTrendingItems)
    }

    /**
     * The field must be focusable and focused before showSoftInput, otherwise the input method has
     * no target view.
     */
    private fun showKeyboard() {
        searchEditText.isFocusableInTouchMode = true
        searchEditText.requestFocus()
        methodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun setupRecentTrendingList(view: RecyclerView) {
        view.layoutManager = LinearLayoutManager(context)
        // Starts with the headings-plus-items list built from storage; refreshRecentSearches later
        // clears and reloads it.
        recentSearchListAdapter = RecentSearchAdapter(this, this.recentAndTrendingItems)
        view.adapter = recentSearchListAdapter
    }

    private fun setupSearchList(view: RecyclerView) {
        view.layoutManager = LinearLayoutManager(context)
        // Starts empty; showSuggestions fills it once text is typed.
        searchListAdapter = SearchListAdapter(this, LinkedList())
        view.adapter = searchListAdapter
    }

    /**
     * Keeps a move-to-front list of at most five entries. Example: stored [a,b,c,d,e] plus new f
     * gives [f,a,b,c,d], while re-saving c gives [c,a,b,d,e]. Whether an item counts as already
     * present depends on SearchItem's equality.
     */
    private fun saveRecentSearch(searchItem: SearchItem) {
        val recentSearches = loadSavedSearches("RECENT SEARCHES", 5)
        if (recentSearches.size < 5) {
            if (recentSearches.contains(searchItem)) {
                recentSearches.remove(searchItem)
                recentSearches.addFirst(searchItem)
            } else {
                recentSearches.addFirst(searchItem)
            }
        } else {
            if (recentSearches.contains(searchItem)) {
                recentSearches.remove(searchItem)
                recentSearches.addFirst(searchItem)
            } else {
                recentSearches.removeLast()
                recentSearches.addFirst(searchItem)
            }
        }

        // Caps the list at five entries before writing it back.
        while (recentSearches.size > 5) recentSearches.removeLast()
        // Stored as a JSON array string. loadSavedSearches later reads each object for query,
        // absoluteUrl and a category object with name and slug.
        DorvetiaApp.putString(
            "RECENT SEARCHES",
            serializeSearches(recentSearches)
        )
    }

    /**
     * A heading row (isHeading true) is added only for a section that has entries. Example: two
     * recent and seven trending give [RECENT heading, r1, r2, TRENDING heading, t1..t7], and the
     * list never exceeds 5 + 7 + 2 = 14 rows.
     */
    private val recentAndTrendingItems: LinkedList<SearchItem>
        get() {
            val items = LinkedList<SearchItem>()
            val recentItems = loadSavedSearches("RECENT SEARCHES", 5)
            if (recentItems.size > 0) {
                items.add(SearchItem(isHeading = true, query = "RECENT SEARCHES"))
                items.addAll(loadSavedSearches("RECENT SEARCHES", 5))
            }
            val trendingItems = loadSavedSearches("TRENDING SEARCHES", 7)
            if (trendingItems.size > 0) {
                items.add(SearchItem(isHeading = true, query = "TRENDING SEARCHES"))
                items.addAll(loadSavedSearches("TRENDING SEARCHES", 7))
            }
            return items
        }

    private fun setToolbarQuickLinkIcons() {
        val toolbarQuickLinks = requireBinding().toolbarQuickLinks
        // Glide.with(this) ties each load to the fragment's lifecycle, and all four icons share
        // the same request options.
        Glide.with(this).load(R.drawable.home_toolbar).apply(GlideOptions.defaultOptions())
            .into(toolbarQuickLinks.homeIcon)
        Glide.with(this).load(R.drawable.apps_toolbar).apply(GlideOptions.defaultOptions())
            .into(toolbarQuickLinks.appsIcon)
        Glide.with(this).load(R.drawable.deals_toolbar).apply(GlideOptions.defaultOptions())
            .into(toolbarQuickLinks.dealsIcon)
        Glide.with(this).load(R.drawable.news_toolbar).apply(GlideOptions.defaultOptions())
            .into(toolbarQuickLinks.newsIcon)
    }

    private fun setToolbarQuickLinkClicks() {
        val toolbarQuickLinks = requireBinding().toolbarQuickLinks
        // Only the home link passes clearFocus as true; the other three append a path to the base
        // URL.
        toolbarQuickLinks.homeButton.setOnClickListener { openUrl(AppLinks.getBaseUrl(), true) }
        toolbarQuickLinks.integratedAppsButton.setOnClickListener { openUrl(AppLinks.getBaseUrl() + "/integrated_apps", false) }
        toolbarQuickLinks.dealsButton.setOnClickListener { openUrl(AppLinks.getBaseUrl() + "/deals", false) }
        toolbarQuickLinks.bytesButton.setOnClickListener { openUrl(AppLinks.getBaseUrl() + "/bytes", false) }
    }

    private fun fetchTrendingSearches() {
        // Progress is shown before the request and hidden in the callback whatever the outcome.
        // The list is rebuilt only when the handler reports success.
        showProgress()
        DorvetiaApi.INSTANCE.fetchTrendingSearches { response, error ->
            hideProgress()
            val isSuccess = DorvetiaResponseHandler.INSTANCE.handleTrendingResponse(response, error)
            if (isSuccess) refreshRecentSearches()
        }
    }

    private fun maybeFetchTrendingSearches() {
        // When offline, nothing is fetched, so the next call made while online checks the
        // timestamp again.
        if (!DorvetiaApp.isOnline()) return
        // A missing timestamp reads as 0, which is always more than a day old, so the first check
        // fetches.
        val lastUpdated = DorvetiaApp.getLong("TRENDING_SEARCHES_TIME", 0L)
        // Trending searches are refreshed at most once a day
        if (lastUpdated > System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) return
        Logger.INSTANCE.info("Trending Searches Empty, sending API request")
        fetchTrendingSearches()
    }

    private fun serializeSearches(searchItems: LinkedList<SearchItem>): String {
        val jsonArray = JSONArray()
        for (searchItem in searchItems) {
            jsonArray.put(searchItem.toJson())
        }
        return jsonArray.toString()
    }

    private fun submitSearch(query: String?): Boolean {
        hideProgress()
        // A null query is stored with an empty query text. The entry is filed under the "All
        // Products" category with slug "products" and the recent icon.
        val recentSearchEntry = SearchItem(query ?: "", AppLinks.buildSearchUrl(query), "All Products", "products", R.drawable.recent_24dp)
        saveRecentSearch(recentSearchEntry)
        refreshRecentSearches()
        // Navigates to the same search URL that was saved with the entry.
        MainFragment.navigateTo(AppLinks.buildSearchUrl(query), false)
        val activity = activity
        // Closing is skipped when the host is not a MainActivity, but the search is still saved
        // and navigated.
        if (activity is MainActivity) {
            activity.closeSearch()
        }
        return true
    }

    private fun hideKeyboard() {
        methodManager.hideSoftInputFromWindow(searchEditText.windowToken, 0)
    }

    /**
     * Used by the quick-link buttons; the activity goes home before MainFragment navigates to the
     * link.
     */
    private fun openUrl(url: String, clearFocus: Boolean) {
        hideKeyboard()
        val activity = activity
        if (activity is MainActivity) {
            activity.goHome()
        }
        MainFragment.navigateTo(url, clearFocus)
    }

    /**
     * Returns an empty list when nothing is stored under the key. The icon depends on the key, and
     * at most maxItems entries are read: ten stored with maxItems 7 yields the first seven.
     */
    private fun loadSavedSearches(searchType: String, maxItems: Int): LinkedList<SearchItem> {
        val loadedSearches = LinkedList<SearchItem>()
        if (StringUtils.isEmpty(DorvetiaApp.getString(searchType))) {
            return loadedSearches
        }
        val iconId =
            if (searchType == "TRENDING SEARCHES") R.drawable.trending_24dp
            else if (searchType == "RECENT SEARCHES") R.drawable.recent_24dp
            else R.drawable.search_24dp

        // The catch sits outside the loop, so malformed JSON or a missing field stops parsing at
        // that entry and keeps the entries parsed before it.
        try {
            val array = JSONArray(DorvetiaApp.getString(searchType))
            val limit = min(array.length(), maxItems)

            var i = 0
            while (i < limit) {
                loadedSearches.add(parseSearchItem(array.getJSONObject(i), iconId))
                i++
            }
        } catch (e: JSONException) {
            Logger.INSTANCE.exception(e)
        }

        return loadedSearches
    }

    private fun parseSearchItem(entry: JSONObject, iconId: Int): SearchItem {
        // getJSONObject and getString throw JSONException when a key is missing; callers catch it.
        val category = entry.getJSONObject("category")
        return SearchItem(
            entry.getString("query"),
            entry.getString("absoluteUrl"),
            category.getString("name"),
            category.getString("slug"),
            iconId
        )
    }

    /**
     * Recent searches whose query contains the typed text come first, then the API suggestions.
     * The match uses String.contains, so it is case-sensitive: "Shoe" does not match "shoes".
     */
    fun showSuggestions(query: String, response: JSONObject?) {
        searchListAdapter.clear()
        val allItems = LinkedList<SearchItem>()
        val recentSearches = loadSavedSearches("RECENT SEARCHES", 7)
        if (recentSearches.size > 0) {
            for (i in recentSearches.indices) {
                val recentItem = recentSearches[i]
                if (recentItem.query.contains(query)) {
                    allItems.add(recentItem)
                }
            }
        }
        // A null or unparsable response is only logged. The list then shows the recent matches and
        // any suggestions added before the failure.
        try {
            val responseArray = ResponseParser.getArray(response)
            for (i in 0 until responseArray.length()) {
                allItems.add(parseSearchItem(responseArray.getJSONObject(i), R.drawable.search_24dp))
            }
        } catch (e: Exception) {
            Logger.INSTANCE.exception(e)
        }
        searchListAdapter.setItems(allItems, query)
        // Hidden only after the adapter has its items, so the cached path and the network path
        // both end with the bar hidden.
        hideProgress()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference to the destroyed view tree; the fragment itself can outlive its
        // views.
        binding = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Logger.INSTANCE.debug("onHiddenChanged SearchFragment")
        super.onHiddenChanged(hidden)
        // Hiding lowers the keyboard and re-enables the drawer; showing raises the keyboard and
        // disables the drawer while search is open.
        if (hidden) {
            Logger.INSTANCE.info("SearchFragment hidden")
            hideKeyboard()
            navigationDrawerHandler.setDrawerDisabled(false)
        } else {
            showKeyboard()
            navigationDrawerHandler.setDrawerDisabled(true)
        }
        // Uses the application's current activity rather than this fragment's own host.
        val currentActivity: Activity? = DorvetiaApp.getCurrentActivity()
        if (currentActivity is MainActivity) {
            currentActivity.updateToolbarVisibility()
        }
        // Clearing the text fires onTextChanged. When hidden, that listener returns early; when
        // shown, the empty text switches back to the recent/trending list.
        searchEditText.text.clear()
        maybeFetchTrendingSearches()
    }

    fun showProgress() {
        progressBarSearch.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressBarSearch.visibility = View.INVISIBLE
    }

    override fun onViewCreated(searchView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(searchView, savedInstanceState)
        // These fields are assigned before showKeyboard, which uses both searchEditText and
        // methodManager.
        searchEditText = requireBinding().searchToolbarActionbarLayout.toolbarSearchEditText
        progressBarSearch = requireBinding().progressBarSearch
        methodManager = searchEditText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        showKeyboard()
        // Captured once here; the clear-button and text-watcher closures below change its
        // visibility.
        val toolbarQuickLinksView: ConstraintLayout = requireBinding().toolbarQuickLinks.getRoot()
        setToolbarQuickLinkIcons()
        setToolbarQuickLinkClicks()
        progressBarSearch.interpolator =
            AccelerateInterpolator()
        progressBarSearch.visibility = View.INVISIBLE
        setupRecentTrendingList(requireBinding().recentTrendingRecyclerView)
        // Both adapters must exist before the text watcher is attached, because onTextChanged uses
        // searchListAdapter.
        setupSearchList(requireBinding().searchRecyclerView)
        maybeFetchTrendingSearches()
        val searchToolbarActionbarLayout = requireBinding().searchToolbarActionbarLayout
        searchToolbarActionbarLayout.clearButton.setOnClickListener {
            hideProgress()
            // Clearing also fires onTextChanged, which resets the lists and buttons; the lines
            // below set the same visibilities directly.
            searchEditText.text.clear()
            requireBinding().searchRecyclerView.visibility = View.GONE
            requireBinding().recentTrendingRecyclerView.visibility = View.VISIBLE
            toolbarQuickLinksView.visibility = View.VISIBLE
        }
        searchToolbarActionbarLayout.micButton.setOnClickListener {
            openSpeechRecognizer()
        }
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(
                query: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Keeps a hidden fragment from showing views or sending requests, for example when
                // onHiddenChanged clears the text.
                if (!isVisible) {
                    Logger.INSTANCE.debug("Search Fragment not visible")
                    return
                }
                searchListAdapter.clear()
                if (query.toString().isEmpty()) {
                    requireBinding().searchRecyclerView.visibility = View.GONE
                    requireBinding().recentTrendingRecyclerView.visibility = View.VISIBLE
                    toolbarQuickLinksView.visibility = View.VISIBLE
                    searchToolbarActionbarLayout.clearButton.visibility = View.INVISIBLE
                    searchToolbarActionbarLayout.micButton.visibility = View.VISIBLE
                } else {
                    // When offline, the visible lists are not switched, but the cache lookup and
                    // the request below still run.
                    if (DorvetiaApp.isOnline()) {
                        requireBinding().searchRecyclerView.visibility = View.VISIBLE
                        toolbarQuickLinksView.visibility = View.GONE
                        requireBinding().recentTrendingRecyclerView.visibility = View.GONE
                    }
                    searchToolbarActionbarLayout.clearButton.visibility = View.VISIBLE
                    searchToolbarActionbarLayout.micButton.visibility = View.INVISIBLE
                    showProgress()
                    // Keyed by the exact text, so "Shoe" and "shoe" are cached separately.
                    val cachedSearchResult = suggestionCache[query.toString()]
                    if (cachedSearchResult != null) {
                        Logger.INSTANCE.debug("Populating query '$query' search suggestions from non-persistent cache")
                        // showSuggestions hides the bar as well, so it stays hidden either way.
                        hideProgress()
                        showSuggestions(query.toString(), cachedSearchResult)
                    } else {
                        Logger.INSTANCE.debug("Populating query '$query' search suggestions from API request")
                        // query is the edit text's own text and changes with typing, so the
                        // requested text is kept for the answer.
                        val requested = query.toString()
                        DorvetiaApi.INSTANCE.searchProducts(
                            requested,
                            { response, error ->
                                hideProgress()
                                val isValidResponse =
                                    DorvetiaResponseHandler.INSTANCE.isValidSuggestionsResponse(
                                        response,
                                        error
                                    )
                                if (isValidResponse) {
                                    // Caching happens even when the text has changed since, so
                                    // returning to that text later is served without a request.
                                    suggestionCache.put(requested, response)
                                    // An answer for text typed earlier changes no list.
                                    if (requested == searchEditText.text.toString()) showSuggestions(requested, response)
                                }
                            })
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        // Any editor action hides the keyboard. An empty search is consumed without navigating,
        // and other actions return false so the default handling still runs.
        searchEditText.setOnEditorActionListener(TextView.OnEditorActionListener { textView: TextView, actionId: Int, event: KeyEvent? ->
            hideKeyboard()
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val query = textView.text.toString()
                if (query.isEmpty()) return@OnEditorActionListener true
                showProgress()
                return@OnEditorActionListener submitSearch(query)
            }
            false
        })
        // Closes the search through the host activity and does not save or navigate.
        searchToolbarActionbarLayout.backButton.setOnClickListener {
            hideKeyboard()
            val activity = activity
            if (activity is MainActivity) {
                activity.closeSearch()
            }
        }
    }

    /**
     * Unlike submitSearch, navigates to the chosen item's own URL and saves that item unchanged.
     */
    fun performSearch(searchItem: SearchItem) {
        hideProgress()
        hideKeyboard()
        saveRecentSearch(searchItem)
        refreshRecentSearches()
        MainFragment.navigateTo(searchItem.url, false)
        val activity = activity
        if (activity is MainActivity) {
            activity.closeSearch()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Matches the request code passed to startActivityForResult in openSpeechRecognizer.
        if (requestCode == 0x2) {
            recognizer.stopListening()
            recognizer.destroy()
            if (resultCode == Activity.RESULT_OK) {
                var voiceQuery: String? = null
                if (data != null) {
                    // Only the first recognition result is used.
                    voiceQuery = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.get(0)
                }
                // An empty result ends here, while a missing one (null) goes on to submitSearch
                // and becomes an empty query.
                if (voiceQuery != null && voiceQuery.isEmpty()) return
                submitSearch(voiceQuery)
                val activity = activity
                if (activity is MainActivity) {
                    activity.closeSearch()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host context must implement NavigationDrawerHandler; a failed cast is only
            // logged, and onHiddenChanged reads this field.
            navigationDrawerHandler = context as NavigationDrawerHandler
        } catch (e: Exception) {
            Logger.INSTANCE.error("Exception on attach of MainFragment: %s", e.message)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated without attaching, since the fragment manager adds the returned root; the
        // container supplies layout parameters.
        binding = SearchBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    /**
     * The same intent both starts the SpeechRecognizer and launches the recognition activity.
     * onActivityResult stops and destroys the recognizer. Each call creates a new recognizer, and
     * any failure is only logged.
     */
    private fun openSpeechRecognizer() {
        Logger.INSTANCE.info("Inside openSpeechRecognizer")
        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context)
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            intent.putExtra(
                RecognizerIntent.EXTRA_PROMPT,
                "Search with ExampleShop"
            )
            intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            recognizer.startListening(intent)
            // The request code here must equal the one checked in onActivityResult, or the result
            // is passed straight to super.
            startActivityForResult(intent, 0x2)
        } catch (e: Exception) {
            Logger.INSTANCE.error("Error while opening speech recognizer")
        }
    }
}

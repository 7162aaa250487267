/*
 * Shows a mutable list of SearchItem rows in a RecyclerView, with view type 0 for headings and 1
 * for entries, each using its own row layout. clear and setItems edit the list passed in, in
 * place, then redraw everything. Binding an entry wires a tap to the fragment's performSearch.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.main.R

// Search list rows: headings and search items; tapping an item runs the fragment's search.
open class RecentSearchAdapter(private val fragment: SearchFragment, private val items: MutableList<SearchItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun setItems(newItems: List<SearchItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = if (items[position].isHeading) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 0) R.layout.search_heading_row else R.layout.search_item_row
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // An anonymous holder is enough because onBindViewHolder looks the views up on every bind.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val view: View = holder.itemView
        view.findViewById<TextView>(R.id.search_text).text = item.query
        // Headings only set their text; entry rows also need search_category and search_icon in
        // their layout.
        if (item.isHeading) return
        view.findViewById<TextView>(R.id.search_category).text = item.categoryName
        view.findViewById<ImageView>(R.id.search_icon).setImageResource(item.icon)
        view.setOnClickListener { fragment.performSearch(item) }
    }
}

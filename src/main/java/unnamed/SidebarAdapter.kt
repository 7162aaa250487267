/*
 * Supplies an ExpandableListView with a two-level sidebar: each entry in sidebarItems is a group
 * row, and that entry's items list gives its child rows. Group and child rows inflate the same
 * LeftSidebarItemBinding and keep it in the view's tag, so recycled views reuse it without
 * inflating again. Groups of type CATEGORY show an expand or collapse arrow and are made
 * non-clickable. Other groups, and every child, send their clicks through onSidebarItemClick to
 * the item's own onClick. Callers change the contents through addItems and clearItems.
 */
package unnamed

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.dorvetia.main.R
import com.dorvetia.main.databinding.LeftSidebarItemBinding
import unnamed.SidebarItem.SidebarItemType

/**
 * sidebarItems is the backing list, and a group position is an index into it. A new empty list is
 * used when none is passed in.
 */
class SidebarAdapter(
    private val sidebarItems: ArrayList<SidebarItem> = arrayListOf()
) : BaseExpandableListAdapter() {

    /**
     * Appends after the existing groups, so their positions stay the same, and duplicates are
     * kept.
     */
    fun addItems(items: ArrayList<SidebarItem>) {
        sidebarItems.addAll(items)
    }

    fun clearItems() {
        sidebarItems.clear()
    }

    override fun getChild(groupPosition: Int, childPosition: Int): SidebarItem {
        return sidebarItems[groupPosition].items[childPosition]
    }

    /**
     * Ids are plain positions, which matches hasStableIds returning false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        // A convertView passed in is expected to be a view inflated here, because its tag is cast
        // to the binding.
        var v = convertView
        val binding: LeftSidebarItemBinding
        if (v == null) {
            binding = LeftSidebarItemBinding.inflate(
                LayoutInflater.from(
                    parent?.context
                ), parent, false
            )
            v = binding.root
            v.tag = binding
        } else {
            binding = v.tag as LeftSidebarItemBinding
        }

        // Background color
        v.setBackgroundColor(ContextCompat.getColor(v.context, R.color.light_gray))

        val childItem: SidebarItem = sidebarItems[groupPosition].items[childPosition]

        // GONE drops the icon's space, so child titles start at the left edge.
        binding.icon.setVisibility(View.GONE)

        // Setting Textview values
        val tv: TextView = binding.title
        tv.typeface = DialogUtils.INSTANCE.loadManropeTypeface()
        tv.text = childItem.title
        tv.textSize = 14f

        // The listener is set on every bind, which replaces the one left from the view's previous
        // child.
        v.setOnClickListener { onSidebarItemClick(childItem) }

        return v
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return sidebarItems[groupPosition].items.size
    }

    override fun getGroup(groupPosition: Int): SidebarItem {
        return sidebarItems[groupPosition]
    }

    override fun getGroupCount(): Int {
        return sidebarItems.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        var v = convertView
        val binding: LeftSidebarItemBinding
        if (v == null) {
            binding = LeftSidebarItemBinding.inflate(
                LayoutInflater.from(
                    parent?.context
                ), parent, false
            )
            v = binding.root
            v.tag = binding
        } else {
            binding = v.tag as LeftSidebarItemBinding
        }
        Logger.INSTANCE.log("Title: " + sidebarItems[groupPosition].title)
        // The title view is looked up by id here instead of through the binding.
        val tv: TextView = v.findViewById(R.id.drawer_item_title)

        // Padding
        v.setPadding(8, 16, 8, 16)
        tv.text = sidebarItems[groupPosition].title

        // Image view
        val url: String? = sidebarItems[groupPosition].icon
        if (StringUtils.isNotNullOrEmpty(url)) {
            // A recycled view may have had its icon hidden
            binding.icon.setVisibility(View.VISIBLE)
            Glide.with(v.context).load(url)
                .apply(GlideOptions.iconOptions())
                .into(binding.icon)
        } else {
            // INVISIBLE keeps the icon's space, so group titles stay lined up whether or not they
            // have an icon.
            binding.icon.setVisibility(View.INVISIBLE)
        }
        if (sidebarItems[groupPosition].type === SidebarItemType.CATEGORY) {
            // Make the view non clickable and non-focusable
            v.setClickable(false)
            v.setFocusable(false)

            // Change item values if the SidebarView is Expanded or Collapsed
            if (isExpanded) {
                val arrow: ImageView = binding.arrow
                arrow.setImageDrawable(
                    ContextCompat.getDrawable(
                        v.context,
                        R.drawable.ic_expand_less_black_24dp
                    )
                )
                arrow.setVisibility(View.VISIBLE)
                tv.setTypeface(null, Typeface.BOLD)
            } else {
                val arrow: ImageView = binding.arrow
                arrow.setImageDrawable(
                    ContextCompat.getDrawable(
                        v.context,
                        R.drawable.ic_expand_more_black_24dp
                    )
                )
                arrow.setVisibility(View.VISIBLE)
                tv.setTypeface(null, Typeface.NORMAL)
            }
        } else {
            v.setClickable(true)
            v.setFocusable(true)
            // The listener captures groupPosition at bind time. The item is looked up only when
            // clicked, so it is whatever sits at that index in sidebarItems at that moment.
            v.setOnClickListener(View.OnClickListener { view ->
                onChildItemClick(
                    this@SidebarAdapter,
                    groupPosition,
                    view
                )
            })
            binding.arrow.setVisibility(View.GONE)
            // Resets the typeface, since a recycled view may still carry the bold style from a
            // category row.
            tv.setTypeface(DialogUtils.INSTANCE.loadManropeTypeface())
        }
        return v
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Children return true so that their rows can be selected and clicked.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    private fun onChildItemClick(adapter: SidebarAdapter, position: Int, view: View) {
        // Resolves the group at click time, for example position 2 gives sidebarItems[2].
        adapter.onSidebarItemClick(adapter.sidebarItems[position])
    }

    private fun onSidebarItemClick(sidebarItem: SidebarItem) {
        // Group and child clicks both end here, and the item's own onClick decides what happens.
        sidebarItem.onClick()
    }
}

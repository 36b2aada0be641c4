/*
 * Shows the side menu in an ExpandableListView, with one group per NavigationItemsModel and that
 * model's items as the group's children. The adapter registers itself as an Observer on every
 * model when it is built, and redraws on any change, so onStop must be called to detach it. Each
 * model draws and labels its own group header. Child rows are inflated here and filled from the
 * item's JSON: title, icon and badge.
 */
package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.more.setLaunchItemIcon
import com.pelnenix.bearing.client.view.util.ColorSetter
import org.json.JSONObject
import java.util.Observable
import java.util.Observer

/**
 * The side menu: one group per section model (its header from the model), the section's items as
 * children. Redraws whenever a model reports a change (items loaded, badges updated).
 */
class EventExtrasAdapter(context: Context, val models: List<NavigationItemsModel>) : BaseExpandableListAdapter(), Observer {
    private val inflater = LayoutInflater.from(context)
    private val colorSetter = ColorSetter(context)
    /**
     * Keeps the distinct header layouts in order of first use, and a group's index in this list is
     * its view type. For example, models with layouts A, B, A give [A, B] and group types 0, 1, 0.
     * The list then hands a recycled A header only to a model whose header also uses A.
     */
    private val headerLayouts = models.map { it.headerViewLayoutRes }.distinct()

    init {
        // Registering in init means the adapter is observed as soon as it exists, and it stays
        // observed until onStop.
        models.forEach { it.addObserver(this) }
    }

    /**
     * A change in any model redraws every group and child. The observable and its argument are
     * ignored.
     */
    override fun update(o: Observable?, arg: Any?) = notifyDataSetChanged()

    /** Stops the models' observers and work; the adapter is not used afterwards. */
    fun onStop() = models.forEach {
        // The observer is removed before the model stops, so a change the model reports while
        // stopping no longer reaches this adapter.
        it.deleteObserver(this)
        it.onStop()
    }

    override fun getGroupCount() = models.size

    override fun getChildrenCount(groupPosition: Int) = models[groupPosition].count

    override fun getGroup(groupPosition: Int) = models[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): JSONObject? = models[groupPosition].getItem(childPosition)

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    /**
     * Child ids are only positions within a group, so they repeat across groups. hasStableIds
     * returns false, so the list does not rely on them.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun hasStableIds() = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupTypeCount() = headerLayouts.size

    override fun getGroupType(groupPosition: Int) = headerLayouts.indexOf(models[groupPosition].headerViewLayoutRes)

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val model = models[groupPosition]
        return model.bindHeaderView(inflater, convertView, parent, colorSetter, isExpanded).also {
            // Accessibility info is set on the view the model returned, after binding, using the
            // same expanded state.
            model.setAccessibilityInfo(isExpanded, it)
        }
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        // Every child row uses the same layout, so any recycled view can be reused as is.
        val view = convertView ?: inflater.inflate(R.layout.list_item_event_extras, parent, false)
        // When the model has no item at this position, the view is returned without being bound.
        val item = getChild(groupPosition, childPosition) ?: return view
        view.findViewById<TextView>(R.id.list_item_title).text = item.optString("title")
        val icon = view.findViewById<ImageView>(R.id.list_item_icon)
        if (item.optBoolean("launch_item")) {
            // A launch item's icon is looked up by its image name, with a fallback image. Other
            // items use their "res_id" drawable, or ic_launch_item_default when that key is
            // missing.
            setLaunchItemIcon(icon, item.optString("image_name"), item.optString("fallback_image"))
        } else {
            icon.setImageDrawable(ResourcesCompat.getDrawable(icon.resources, item.optInt("res_id", R.drawable.ic_launch_item_default), null))
        }
        colorSetter.setSelectorBackground(view)
        val badge = view.findViewById<TextView>(R.id.list_item_badge)
        val badgeText = item.optString("badge_text")
        badge.text = badgeText
        // optString gives "" when "badge_text" is absent, which hides the badge. Any non-empty
        // text shows it.
        badge.visibility = if (badgeText.isEmpty()) View.GONE else View.VISIBLE
        return view
    }
}

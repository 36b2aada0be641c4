package com.pelnenix.view

import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.pelnenix.bearing.R
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * The elements of a list's empty state (layout view_empty_list, included in the list's layout):
 * icon, title, description and action button. What is shown is kept in an [EmptyListItem], so it
 * can be saved and shown again after the view is recreated.
 */
class EmptyListViewHolder @JvmOverloads constructor(view: View?, private val item: EmptyListItem = EmptyListItem()) {

    /**
     * With no view, or an id missing from the layout, the field is null and only the item records
     * the change.
     */
    private val icon: ImageView? = view?.findViewById(R.id.empty_list_icon)
    private val title: TextView? = view?.findViewById(R.id.empty_list_title)
    private val description: TextView? = view?.findViewById(R.id.empty_list_description)
    private val actionButton: Button? = view?.findViewById(R.id.empty_list_action)

    init {
        // Shows an item passed in, e.g. one restored from saved state, as soon as the holder
        // exists.
        show()
    }

    /**
     * The live item, not a copy: changing it directly shows nothing until the next setter runs.
     */
    fun getEmptyListItem(): EmptyListItem = item

    fun hideAllElements() {
        item.iconRes = 0
        item.title = null
        item.description = null
        item.actionText = null
        item.onAction = null
        show()
    }

    /** 0 hides the icon. */
    fun setIconDrawableRes(iconRes: Int) {
        item.iconRes = iconRes
        show()
    }

    fun setTitleText(text: String) {
        item.title = text
        show()
    }

    fun setDescriptionText(text: String?) {
        item.description = text
        show()
    }

    fun setActionButtonText(text: String) {
        item.actionText = text
        show()
    }

    fun setActionButtonOnClickListener(listener: (View) -> Unit) {
        item.onAction = listener
        show()
    }

    private fun show() {
        icon?.apply {
            // Resource 0 is never loaded; it only hides the icon.
            if (item.iconRes != 0) setImageResource(item.iconRes)
            visibility = if (item.iconRes != 0) View.VISIBLE else View.GONE
        }
        title.showText(item.title)
        description.showText(item.description)
        actionButton?.showText(item.actionText)
        // A null action clears the listener, so a cleared item leaves no old click handler behind.
        actionButton?.setOnClickListener(item.onAction?.let { action -> View.OnClickListener { action(it) } })
    }

    private fun TextView?.showText(text: String?) {
        this ?: return
        this.text = text
        // Null and empty text both hide the view.
        visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** What the empty state shows; the action's listener is not kept across a state save. */
    @Parcelize
    class EmptyListItem(
        var iconRes: Int = 0,
        var title: String? = null,
        var description: String? = null,
        var actionText: String? = null,
    ) : Parcelable {
        /**
         * A lambda cannot be parcelled, so after a restore the button does nothing until a
         * listener is set again.
         */
        @IgnoredOnParcel
        var onAction: ((View) -> Unit)? = null
    }
}

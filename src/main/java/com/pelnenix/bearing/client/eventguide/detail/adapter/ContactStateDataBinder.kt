/*
 * Supplies a single row with nothing bound to it, showing a contact-state message on a detail
 * page; the layout is picked once from a feature flag and the profile's visibility.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder

class ContactStateDataBinder(
        dataBindAdapter: RecyclerViewDataBindAdapter,
        isProfileVisible: Boolean
): RecyclerViewDataBinder<ContactStateDataBinder.ViewHolder>(dataBindAdapter) {

    /**
     * Chosen at construction. With the attendee_privacy_setting_update flag on, a visible profile
     * gets the not-connected layout and a hidden profile gets the hidden layout. With the flag
     * off, the private layout is used whatever the visibility. Later flag changes do not affect a
     * binder that already exists.
     */
    @LayoutRes
    private val layoutId: Int = if (ApplicationSettings.isFeatureEnabled("attendee_privacy_setting_update")) {
        if (isProfileVisible) {
            R.layout.view_detail_not_connected_state
        } else {
            R.layout.view_detail_hidden_state
        }
    } else {
        R.layout.view_detail_private_state
    }

    override fun newViewHolder(parent: ViewGroup) : ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(layoutId, parent, false)
        return ViewHolder(view)
    }

    override fun bindViewHolder(holder: ViewHolder, position: Int) {
        // No-op: Nothing to bind to.
    }

    override fun getItemCount(): Int {
        return 1
    }

    class ViewHolder(view : View) : RecyclerView.ViewHolder(view)
}

/*
 * Shows the name and detail of a MeHeaderViewModel in the header on each bind.
 */
package com.pelnenix.bearing.databinding

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeHeaderViewModel

/**
 * Binding of view_me_header (variable viewModel: a MeHeaderViewModel): the user's name and detail
 * in the header toolbar.
 */
class ViewMeHeaderBinding(root: View) : HandBinding(root, intArrayOf(BR.viewModel)) {
    /**
     * The field is nullable because findViewById returns null when the inflated layout has no
     * cc_user_toolbar.
     */
    val ccUserToolbar: Toolbar? = root.findViewById(R.id.cc_user_toolbar)
    private val name: TextView = root.findViewById(R.id.me_header_name)
    private val detail: TextView = root.findViewById(R.id.me_header_detail)

    var viewModel: MeHeaderViewModel?
        get() = this[BR.viewModel] as MeHeaderViewModel?
        set(value) {
            setVariable(BR.viewModel, value)
        }

    override fun bind(dirty: Long) {
        // A null view model clears both texts rather than leaving the old ones.
        name.text = viewModel?.name
        detail.text = viewModel?.detail
    }
}

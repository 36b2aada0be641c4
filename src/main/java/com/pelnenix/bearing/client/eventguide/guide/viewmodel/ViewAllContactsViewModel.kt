package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/**
 * The "view all" tile that ends the contacts card's strip; it opens the contacts list.
 */
class ViewAllContactsViewModel : PersonViewModel() {
    init {
        // Only the display name is set, and the other person fields keep their defaults.
        displayName = getString(R.string.card_view_all_contacts)
    }

    override fun navigateToDetailPage(view: View) {
        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, "nx://contacts"))
    }
}

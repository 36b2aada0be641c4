package com.pelnenix.bearing.client.eventguide.me.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui.AttendeeOptionsDialog
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.client.navigation.access.NavigationHelper

/**
 * The Me screen's list: the user's own screens that the selected event offers, whether the user
 * shows on the attendee list (signed in only) and the way back to the events. The screens open
 * through the access handler, so those that need a sign-in ask for it.
 */
class MeListFragment : Fragment() {

    /**
     * A null nxUrl marks the attendee-visibility item, which opens a dialog instead of a link.
     */
    private class Item(@StringRes val title: Int, val nxUrl: String?)

    private lateinit var listView: ListView
    private var items: List<Item> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(inflater.context).apply {
            // Starts below the header toolbar that MeActivity lays over the content.
            setPadding(0, resources.getDimensionPixelSize(R.dimen.me_header_height), 0, 0)
            // Lets the rows scroll up under the header instead of being cut off at the padding.
            clipToPadding = false
            // position indexes items. This works only while the adapter is built from that same
            // list, as in onResume.
            setOnItemClickListener { _, _, position, _ -> open(items[position]) }
            listView = this
        }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume, so sign-in and event settings changed on other screens show on
        // return.
        items = items()
        listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, items.map { getString(it.title) })
    }

    private fun items(): List<Item> {
        // With no selected event the list is empty, including the way back to the events.
        val event = Event.getSelectedEvent() ?: return emptyList()
        // Items whose takeIf check fails are dropped. The order written here is the order shown.
        return listOfNotNull(
            Item(R.string.me_list_my_schedule, "nx://mySchedule").takeIf { event.isMyScheduleEnabled },
            Item(R.string.me_list_my_appointments, "nx://invitations").takeIf { NavigationHelper.showMyAppointments(event) },
            Item(R.string.me_list_my_notes, "nx://myNotes"),
            Item(R.string.me_list_contacts, "nx://contacts"),
            Item(R.string.me_list_inbox, "nx://inbox").takeIf { event.isMessagingEnabled },
            Item(R.string.me_list_travel, "nx://travelData").takeIf { NavigationHelper.showMyTravel(event) },
            Item(R.string.me_list_attendee_visibility, null).takeIf { AuthenticationHelper.isAuthenticated() },
            Item(R.string.settings_menu_back_to_events, "nx://eventDirectory")
        )
    }

    private fun open(item: Item) {
        if (item.nxUrl == null) {
            // Shown without a tag.
            AttendeeOptionsDialog().show(parentFragmentManager, null)
        } else {
            // Throws if the activity has no access handler.
            NavigationHelper.navigateToProfileListItem(AccessHandler.get(requireActivity())!!, item.nxUrl)
        }
    }

    companion object {
        const val ME_LIST_FRAGMENT_TAG = "me_list_fragment"
    }
}

/*
 * Hosts the attendee picker fragment in a simple toolbar screen and ends it with a "Done" action.
 * The intent's extras, as built by buildAttendeePickerBundle, become the fragment's arguments. On
 * Done, a MESSAGE picker opens the conversation with the first picked attendee's messaging id; any
 * other type hands the picked attendees back as the activity result. Both paths finish the
 * activity.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.widget.BaseToolbarActivity

/**
 * Picks attendees (for an appointment or a message) with [AttendeePickerFragment]; "Done" returns
 * the picked ones as the result, under [AttendeePickerViewModel.SELECTED_ATTENDEES], or for a
 * message opens the conversation with the first one picked, by their messaging id.
 */
class AttendeePickerActivity : BaseToolbarActivity() {

    override fun specifyContentViewId(): Int = R.layout.view_simple_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment manager restores the fragment itself after recreation; adding it again
        // would put a second picker in the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, AttendeePickerFragment().apply { arguments = intent.extras })
                .commit()
        }
        showUpButton()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Done is added on every menu creation and always shown in the toolbar, whatever has been
        // picked.
        menu.add(Menu.NONE, R.id.attendee_picker_done, Menu.NONE, R.string.attendee_picker_done)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.attendee_picker_done) return super.onOptionsItemSelected(item)
        // This is the fragment onCreate placed in the container; its view model and picked list
        // are what Done acts on.
        val fragment = supportFragmentManager.findFragmentById(R.id.container) as AttendeePickerFragment
        if (intent.getSerializableExtra(AttendeePickerViewModel.TYPE) == AttendeePickerViewModel.Type.MESSAGE) {
            // With no messaging id, no conversation opens, but the picker still finishes below. Id
            // and name are URL-encoded so spaces or '&' in them can't break the nx URL's query.
            fragment.viewModel.getAttendeeMessagingIds().firstOrNull()?.let { id ->
                val url = "nx://sendMessage?oid=${Uri.encode(id)}&name=${Uri.encode(fragment.getSelectedAttendees()[0].name)}"
                startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(this, url))
            }
        } else {
            // The caller reads the picked list from the result under the same SELECTED_ATTENDEES
            // key the bundle used to pass the previous picks in.
            setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(AttendeePickerViewModel.SELECTED_ATTENDEES, fragment.getSelectedAttendees()))
        }
        finish()
        return true
    }

    companion object {
        /** The picker's arguments: who is already fixed on the item and who was picked before. */
        @JvmStatic
        fun buildAttendeePickerBundle(
            type: AttendeePickerViewModel.Type, immutableAttendees: Array<Attendee>, selectedAttendees: ArrayList<Attendee>
        ) = Bundle().apply {
            // The keys here are the ones the activity and fragment read back, TYPE among them for
            // the Done branch.
            putSerializable(AttendeePickerViewModel.TYPE, type)
            putParcelableArray(AttendeePickerViewModel.IMMUTABLE_ATTENDEES, immutableAttendees)
            putParcelableArrayList(AttendeePickerViewModel.SELECTED_ATTENDEES, selectedAttendees)
        }
    }
}

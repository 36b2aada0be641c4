/*
 * Tests the attendee picker as the custom schedule item form uses it and tests its limit on
 * invitees. The form test stores the user's event profile and five attendees, opens the form for
 * the selected event, taps its invitees field and starts the picker from the intent the form asked
 * a result for. It then searches and picks an attendee, and hands the picker's result back to the
 * form. The second test drives AttendeePickerViewModel directly to check the cap on selected
 * attendees.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view

import android.app.Activity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.eventguide.myschedule.EditCustomScheduleItemActivity
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemFragment
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentRequirements
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.User
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AttendeePickerTest {

    private fun AttendeePickerActivity.found(): List<String> {
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        // Measuring with unspecified sizes and laying out 1000 by 4000 pixels binds a view holder
        // for every adapter position, so none of the lookups below returns null.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.attendee_name).text.toString()
        }
    }

    @Test
    fun pickedAttendeesFoundBySearchGoBackToTheForm() {
        // Native appointment mode is switched on for the selected event, and it is saved so the
        // form opens the attendee picker.
        select(-2.0, 72.0).apply { put("appointment_mode", "native"); save() }
        // The user is "user-ada" for event "ev1", so Ada is never offered in search results.
        User.getInstance().saveEventProfile("ev1", JSONObject().put("ident", "user-ada")
            .put("access_token_info", AccessTokenInfo(JSONObject().put("access_token", "token-ada")).toString()))
        // Rows marked "1" or "t" count as visible and the row marked "0" does not. For "an", Alan
        // and Annie match, Anna is hidden, Ada is the user and Karen has no "an".
        insert("attendees", "oid" to "att-ada", "ident" to "user-ada", "first_name" to "Ada", "last_name" to "Lovelace", "visible_on_attendee_list" to "1")
        insert("attendees", "oid" to "att-alan", "ident" to "user-alan", "first_name" to "Alan", "last_name" to "Turing", "visible_on_attendee_list" to "1")
        insert("attendees", "oid" to "att-annie", "ident" to "user-annie", "first_name" to "Annie", "last_name" to "Easley", "visible_on_attendee_list" to "t")
        insert("attendees", "oid" to "att-hidden", "ident" to "user-hidden", "first_name" to "Anna", "last_name" to "Hidden", "visible_on_attendee_list" to "0")
        insert("attendees", "oid" to "att-karen", "ident" to "user-karen", "first_name" to "Karen", "last_name" to "Jones", "visible_on_attendee_list" to "1")

        val app = RuntimeEnvironment.getApplication()
        val form = Robolectric.buildActivity(EditCustomScheduleItemActivity::class.java,
            AppointmentRequirements.formIntent(app, com.pelnenix.bearing.client.model.Event.getSelectedEvent()!!)).setup().get()
        // Idling the main looper runs the work the form posted, before its field is tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        form.findViewById<TextView>(R.id.schedule_item_invitees).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The form starts the picker for a result, so the same request intent is used to build the
        // picker and later to return its result.
        val request = shadowOf(form).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(AttendeePickerActivity::class.java, request.intent).setup().get()

        // One letter searches nothing; two find visible attendees by first, last or full name, never the user
        picker.findViewById<EditText>(R.id.search_field).setText("a")
        waitFor { picker.found().isEmpty() }
        picker.findViewById<EditText>(R.id.search_field).setText("an")
        waitFor { picker.found() == listOf("Alan Turing", "Annie Easley") }
        // "ie ea" spans the end of the first name and the start of the last, so it only matches on
        // the full name "Annie Easley".
        picker.findViewById<EditText>(R.id.search_field).setText("ie ea")
        waitFor { picker.found() == listOf("Annie Easley") }

        val list = picker.findViewById<RecyclerView>(R.id.recycler_view)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Picking a result clears the search field, and the attendees field is then expected to
        // hold two child views.
        waitFor { picker.findViewById<EditText>(R.id.search_field).text.isEmpty() }
        assertEquals(2, picker.findViewById<ViewGroup>(R.id.attendees_field).childCount)

        val picked = shadowOf(picker).optionsMenu.findItem(R.id.attendee_picker_done)
        shadowOf(picker).clickMenuItem(picked.itemId)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Robolectric does not deliver the result by itself, so the picker's result intent is
        // passed back to the form by hand.
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Annie Easley", form.findViewById<TextView>(R.id.schedule_item_invitees).text.toString())
        // The form's view model is expected to hold only the picked attendee, by ident.
        assertEquals(listOf("user-annie"), (form.supportFragmentManager.findFragmentById(R.id.container) as EditCustomScheduleItemFragment)
            .viewModel.selectedAttendees!!.map { it.ident })
    }

    @Test
    fun pickingStopsAtNineInvitees() {
        select(-2.0, 72.0)
        // The model starts with seven attendees. The first add raises no toast, the second brings
        // the count to nine and shows the limit toast, and the third is dropped, so two additions
        // remain selected.
        val model = AttendeePickerViewModel(Array(7) { Attendee() })
        model.addAttendee(Attendee())
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        model.addAttendee(Attendee())
        assertEquals("You can invite up to 9 attendees", ShadowToast.getTextOfLatestToast())
        model.addAttendee(Attendee())
        assertEquals(2, model.selectedAttendees.size)
    }
}

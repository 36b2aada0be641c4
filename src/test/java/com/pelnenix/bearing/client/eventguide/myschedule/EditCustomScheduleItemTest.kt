package com.pelnenix.bearing.client.eventguide.myschedule

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.shows
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.started
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.tap
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemFragment
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel
import com.pelnenix.bearing.client.eventguide.schedule.view.ScheduleActivity
import com.pelnenix.bearing.client.eventguide.schedule.view.showDayOf
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.Reminder
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.stubs.server.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class EditCustomScheduleItemTest {
    private lateinit var server: StandInServer
    private val deviceZone = TimeZone.getDefault()

    @Before
    fun start() {
        server = StandInServer.startForApp("stubs/server/data.json")
        // ev1 is appended last to the server's events array; the first test finds it again as the
        // array's last entry.
        synchronized(server.data()) { server.data().getJSONArray("events").put(JSONObject().put("oid", "ev1")) }
        GuideTestEvent.select(-2.0, 72.0).apply { put("appointment_mode", "native"); save() }
    }

    @After
    fun stop() {
        server.stop()
        TimeZone.setDefault(deviceZone)
    }

    /**
     * Saves an event profile with a token, so the user counts as signed in; blocked sets
     * blocked_from_event for the refusal test.
     */
    private fun signIn(blocked: Boolean = false) = User.getInstance().saveEventProfile("ev1", JSONObject()
        .put("ident", "user-ada").put("blocked_from_event", blocked)
        .put("access_token_info", AccessTokenInfo(JSONObject().put("access_token", "token-ada")).toString()))

    /** My schedule's add button, as the user reaches the form. */
    private fun openForm(): EditCustomScheduleItemActivity {
        val schedule = Robolectric.buildActivity(ScheduleActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("bearing://mySchedule"))).setup().get()
        schedule.findViewById<android.view.View>(R.id.schedule_add).performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(EditCustomScheduleItemActivity::class.java, intent).setup().get()
    }

    /**
     * Reaches the form's view model through the fragment placed in the container.
     */
    private fun EditCustomScheduleItemActivity.model() =
        (supportFragmentManager.findFragmentById(R.id.container) as EditCustomScheduleItemFragment).viewModel

    /**
     * Idles the main looper before the click so queued UI work is done, and after it so toasts,
     * dialogs and started activities the click causes can be read at once.
     */
    private fun EditCustomScheduleItemActivity.click(id: Int) {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        findViewById<TextView>(id).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun newItemIsSavedWithItsReminderLocallyAndOnTheServerThenEditedAndDeletedFromItsPage() {
        signIn()
        val form = openForm()
        val model = form.model()
        // The model fills in a default start asynchronously; setting a start before that could be
        // overwritten.
        waitFor { model.startDateTime != null }
        // 26 hours ahead, in milliseconds; the item later shows under showDayOf(26.0) on My
        // schedule.
        val start = java.util.Date(System.currentTimeMillis() + 26 * 3_600_000L)
        model.setStartDateTime(start)
        form.findViewById<EditText>(R.id.schedule_item_title).setText("Design review")
        form.findViewById<EditText>(R.id.schedule_item_location).setText("Dock Room")
        // Selects position 2 of the form's spinner through the model's listener; the assertions
        // below expect a 15-minute reminder.
        model.onItemSelected(null, null, 2, 0)
        form.click(R.id.schedule_item_save)

        waitFor { form.isFinishing }
        val item = SyncObject.findFirstByCriteria(ScheduleItem::class.java, "name = ?", "Design review")!!
        assertEquals("Dock Room", item.location)
        // Compared in whole minutes: the saved end is the start plus 60 minutes, so if the start
        // is at minute 1000 the end is at minute 1060.
        assertEquals(start.time / 60_000 + 60, item.endDatetime!!.time / 60_000)
        // The reminder fires 15 minutes before the start, measured from the item's stored start.
        assertEquals(15, (item.startDatetime!!.time - Reminder.reminderForOid(item.oid)!!.fireDate!!.time) / 60_000)
        val ev1 = synchronized(server.data()) { server.data().getJSONArray("events").let { it.getJSONObject(it.length() - 1) } }
        waitFor { synchronized(server.data()) { ev1.has("schedule_items") } }
        // sent is the server's stored entry; the edit check later polls this same object, so the
        // update must land in that entry.
        val sent = synchronized(server.data()) { ev1.getJSONArray("schedule_items").getJSONObject(0) }
        assertEquals(item.oid, sent.getString("oid"))
        // The signed-in user's ident becomes the item's organizer on the server.
        assertEquals("user-ada", sent.getString("organizer_oid"))
        waitFor { ShadowToast.getTextOfLatestToast() == "Appointment added to your schedule" }

        val page = DetailScreen.open("nx://detail?tableName=schedule_items&oid=${item.oid}")
        page.tap("Edit")
        val edit = Robolectric.buildActivity(EditCustomScheduleItemActivity::class.java, page.started()).setup().get()
        waitFor { edit.findViewById<EditText>(R.id.schedule_item_title).text.toString() == "Design review" }
        edit.findViewById<EditText>(R.id.schedule_item_title).setText("Design review, moved")
        edit.click(R.id.schedule_item_save)
        waitFor { synchronized(server.data()) { sent.getString("name") == "Design review, moved" } }
        assertTrue(DetailScreen.open("nx://detail?tableName=schedule_items&oid=${item.oid}").shows("Design review, moved"))
        val mine = Robolectric.buildActivity(ScheduleActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("bearing://mySchedule"))).setup().get()
        mine.showDayOf(26.0, listOf("Design review, moved"))
        page.tap("Delete")
        // Deleting removes the item from the server, while the local row stays with status
        // "deleted".
        waitFor { synchronized(server.data()) { ev1.getJSONArray("schedule_items").length() == 0 } }
        assertEquals("deleted", SyncObject.findFirstByOid(ScheduleItem::class.java, item.oid)!!.status)
    }

    @Test
    fun formRefusesWhatItChecks() {
        signIn()
        val form = openForm()
        // The profile is cleared after the form opens, so the invitee check below sees a
        // signed-out user while the form is already showing.
        User.getInstance().clearEventProfile("ev1")
        // With an empty title the save is refused with a toast and the form stays open.
        form.click(R.id.schedule_item_save)
        assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast())
        assertFalse(form.isFinishing)

        form.click(R.id.schedule_item_invitees)
        assertEquals("Log in to invite attendees", ShadowToast.getTextOfLatestToast())

        signIn(blocked = true)
        // A blocked user gets the removed-from-event dialog instead of the picker.
        form.click(R.id.schedule_item_invitees)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(form.getString(R.string.schedule_removed_from_event_message), dialog.findViewById<TextView>(android.R.id.message)!!.text)

        signIn()
        // Nine invitees already present is over the limit: the click gives a toast and starts
        // nothing.
        form.model().immutableAttendees = Array(9) { Attendee() }
        form.click(R.id.schedule_item_invitees)
        assertEquals("You have reached the maximum number of invitees", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(form).nextStartedActivity)

        form.model().immutableAttendees = emptyArray()
        assertEquals(android.view.View.VISIBLE, form.findViewById<android.view.View>(R.id.schedule_item_invitees_section).visibility)
        form.click(R.id.schedule_item_invitees)
        // With no invitees and a signed-in, unblocked user, the picker is started for a result.
        assertEquals(AttendeePickerActivity::class.java.name, shadowOf(form).nextStartedActivityForResult.intent.component!!.className)

        // the form, recreated (a rotation), keeps its up button
        val rotated = Robolectric.buildActivity(EditCustomScheduleItemActivity::class.java, form.intent).setup().recreate().get()
        assertTrue(rotated.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
    }

    @Test
    fun pickedTimeIsTheOneShownWhenTheUserShowsTimesInAnotherZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        StorageManager.getInstance().getEventDatabase("ev1")
            .insert("settings", null, ContentValues().apply { put("name", "time_zone_display"); put("value", "device") })
        signIn()
        val form = openForm()
        val model = form.model()
        waitFor { model.startDateTime != null }

        // Picks 14:30 through the start time listener as the time dialog would, bypassing the
        // dialog.
        model.getOnTimeSetListener(EditCustomScheduleItemViewModel.ScheduleDate.DATE_START, model.startDateTime!!).onTimeSet(null, 14, 30)

        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("2:30 PM", form.findViewById<TextView>(R.id.schedule_item_start_time).text.toString())
        // The model stores 14:30 in the device zone, the same time the form shows as "2:30 PM".
        assertEquals("14:30", SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("America/New_York") }.format(model.startDateTime!!))
        assertTrue(model.getTimeZoneHeaderText()!!.startsWith("Eastern"))
    }
}

package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.at
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation
import com.pelnenix.bearing.client.eventguide.invitations.view.InvitationsActivity
import com.pelnenix.bearing.client.eventguide.myschedule.EditCustomScheduleItemActivity
import com.pelnenix.bearing.client.eventguide.schedule.ExternalAppointmentWebViewActivity
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.AppSetting
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.stubs.server.StandInServer
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class AppointmentsFragmentTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Config installs PostingWebView so the web view's postUrl call can be read back later in the
     * test.
     */
    @Test
    @Config(shadows = [PostingWebView::class])
    fun appointmentsListTheUsersInvitationsAndRequestANewOne() {
        // The event window runs from two hours ago to 72 hours ahead, and appointment_mode is
        // native. Saving stores the changed mode along with the event.
        select(-2.0, 72.0).apply { put("appointment_mode", "native"); save() }
        // The ident must match the invitee rows below; the token later shows up in the cookie for
        // the form URL.
        User.getInstance().saveEventProfile("ev1", JSONObject().put("ident", "user-ada")
            .put("access_token_info", AccessTokenInfo(JSONObject().put("access_token", "token-ada")).toString()))
        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(context, "nx://invitations")
        // With none yet, the empty state offers the request the hidden add button makes
        val empty = Robolectric.buildActivity(InvitationsActivity::class.java, intent).setup().get()
        val request = empty.findViewById<Button>(R.id.empty_list_action)
        // Compared as pairs: the empty state's button text, and the floating add button being
        // GONE.
        assertEquals("Request an appointment" to View.GONE, request.text.toString() to empty.findViewById<View>(R.id.list_floating_action_button).visibility)
        request.performClick()
        assertEquals(EditCustomScheduleItemActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        // The attendee's first name, last name and suffix produce the requester text checked
        // below, "Alan Turing, Jr.".
        insert("attendees", "oid" to "att-alan", "ident" to "user-alan", "first_name" to "Alan", "last_name" to "Turing", "suffix" to "Jr.", "visible_on_attendee_list" to 1)
        insert("schedule_items", "oid" to "s1", "name" to "Portfolio review", "appointment_type" to "native", "start_datetime" to at(25.0), "end_datetime" to at(26.0))
        // The accepted organizer of s1 is the person shown as requester on the first row.
        insert("schedule_item_invitees", "oid" to "o1", "schedule_item_oid" to "s1", "ident" to "user-alan", "state" to "accepted", "is_organizer" to 1)
        insert("schedule_item_invitees", "oid" to "i1", "schedule_item_oid" to "s1", "ident" to "user-ada", "state" to "pending", "is_organizer" to 0, "created_at" to "2026-01-02T10:00:00Z")
        insert("schedule_items", "oid" to "s2", "name" to "Vendor call", "appointment_type" to "external", "start_datetime" to at(30.0), "end_datetime" to at(31.0))
        // Both the native s1 and the external s2 have a pending invite for the user, which gives
        // the badge count of 2 below.
        insert("schedule_item_invitees", "oid" to "i2", "schedule_item_oid" to "s2", "ident" to "user-ada", "state" to "pending", "is_organizer" to 0, "created_at" to "2026-01-01T10:00:00Z")

        assertEquals(2, Invitation.getBadgeCount())

        assertEquals(InvitationsActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        val screen = Robolectric.buildActivity(InvitationsActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.adapter!!.itemCount == 2 }
        // RecyclerView creates view holders only during layout, so without this measure and layout
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Portfolio review", first.findViewById<TextView>(R.id.invitation_name).text.toString())
        assertEquals("Alan Turing, Jr.", first.findViewById<TextView>(R.id.invitation_requesters).text.toString())
        assertEquals("pending", first.findViewById<TextView>(R.id.invitation_state).text.toString())

        first.performClick()
        assertEquals("bearing://detail?tableName=schedule_items&oid=s1", shadowOf(screen).nextStartedActivity.dataString)

        // The list is still open. The next tap reads the new external mode, so the mode is checked
        // at click time.
        select(-2.0, 72.0).apply { put("appointment_mode", "external"); save() }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val external = shadowOf(screen).nextStartedActivity
        assertEquals(ExternalAppointmentWebViewActivity::class.java.name, external.component!!.className)
        assertEquals("s2", external.getStringExtra("oid"))
        // The stand-in's form of the appointment the app names, with the app's links and the user's token
        val server = StandInServer.startForApp("stubs/server/data.json")
        // Adds event ev1 and a schedule_items table holding s2, which the server needs to render
        // that appointment's page.
        server.data().getJSONArray("events").put(JSONObject().put("oid", "ev1"))
        server.data().getJSONObject("event_content").put("ev1", JSONObject("""{"tables": {"schedule_items": [{"oid": "s2", "name": "Vendor call"}]}}"""))
        Robolectric.buildActivity(ExternalAppointmentWebViewActivity::class.java, external).setup()
        // The activity posts its form asynchronously; waitFor polls until the shadow has recorded
        // it.
        waitFor { PostingWebView.posted != null }
        val (formUrl, form) = PostingWebView.posted!!
        // Writes the body as a POST. The response is read only when the caller asks for the input
        // stream or the response code.
        fun post(body: String) = (URL(formUrl).openConnection() as HttpURLConnection).apply { doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
        val page = post(String(form)).inputStream.bufferedReader().readText()
        assertTrue(page, page.contains("<h1>Vendor call</h1>") && page.contains("\"nx://done/succeeded?action=accept\"") && page.contains("\"nx://done/cancelled\""))
        assertTrue(CookieManager.getInstance().getCookie(formUrl).contains("token-ada"))
        // Changing the oid in the form body to an unknown value must give a 404 from the server.
        assertEquals(404, post(String(form).replace("oid=s2", "oid=gone")).responseCode)
        server.stop()

        val button = screen.findViewById<View>(R.id.list_floating_action_button)
        // The add button, hidden on the empty screen, becomes visible once invitations exist.
        waitFor { button.visibility == View.VISIBLE }
        button.performClick()
        assertEquals(EditCustomScheduleItemActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)

        // External invitations count only where they can be answered in the app
        AppSetting.saveSettingValueForName("false", "appt_integ_accept_decline")
        assertEquals(1, Invitation.getBadgeCount())
    }
}

/** WebView as Robolectric has it, keeping what the app posts (Robolectric's drops it). */
@Implements(WebView::class)
class PostingWebView : ShadowWebView() {
    /**
     * Replaces WebView.postUrl and stores the URL and body instead of loading anything.
     */
    @Implementation
    fun postUrl(url: String, postData: ByteArray) {
        posted = url to postData
    }

    companion object {
        /**
         * Kept in the companion so the test can read it without the shadow instance. It holds the
         * last post until a later one replaces it.
         */
        var posted: Pair<String, ByteArray>? = null
    }
}

/*
 * Checks that ticking "show me on the attendee list" in AttendeeOptionsDialog reaches the
 * StandInServer, updates the locally stored Attendee and closes the dialog. The server is started
 * fresh before the test and stopped after it. The test stores a token, the selected event and a
 * hidden attendee first, then shows the dialog in a themed activity and pumps the main looper
 * until the dialog is gone.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui

import android.os.Looper
import android.widget.CheckBox
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.stubs.server.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AttendeeOptionsDialogTest {

    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        // A fresh server for each test, loaded from the same data file.
        server = StandInServer.startForApp("stubs/server/data.json")
    }

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun showingMeOnTheListReachesTheServerAndUpdatesTheLocalAttendee() {
        User.getInstance().setAppAccessTokenInfo(AccessTokenInfo(JSONObject().put("access_token", "token-ada")))
        PreferencesHelper.setSelectedEventOid("ev-harbour-summit")
        Attendee().apply {
            setOid("att-ada")
            put("ident", "user-ada")
            // The attendee starts hidden, so the click turns visibility on.
            setVisibleOnAttendeeList(false)
            save()
        }
        // The theme is set on the activity before setup, so the dialog inflates with GuideTheme.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).also { it.get().setTheme(R.style.GuideTheme) }.setup().get()
        val dialog = AttendeeOptionsDialog()
        dialog.showNow(activity.supportFragmentManager, null)

        dialog.requireDialog().findViewById<CheckBox>(R.id.attendee_options_show_on_list).performClick()
        // Polls for at most 5000 ms, idling the main looper so callbacks posted by the request can
        // run, and stops as soon as the dialog removes itself.
        val until = System.currentTimeMillis() + 5000
        while (dialog.isAdded && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        // The server records the new visibility as true under the attendee's ident, in the first
        // event's attendee_visibility object.
        assertTrue(server.data().getJSONArray("events").getJSONObject(0).getJSONObject("attendee_visibility").getBoolean("user-ada"))
        val stored = SyncObject.findFirstByField(Attendee::class.java, "ident", "user-ada")!!
        // Locally the flag is stored as "1".
        assertEquals("1", stored.contentValues.getAsString("visible_on_attendee_list"))
        // The dialog dismissed itself after the update; if the loop ran out of time, this fails.
        assertTrue(!dialog.isAdded)
    }
}

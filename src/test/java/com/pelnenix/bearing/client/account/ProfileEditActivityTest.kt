package com.pelnenix.bearing.client.account

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.stubs.server.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileEditActivityTest {
    /**
     * Started when the test class is created, so each test instance gets its own server;
     * stopServer stops it.
     */
    private val server = StandInServer.startForApp("stubs/server/data.json")

    @After
    fun stopServer() = server.stop()

    @Test
    fun theProfileFormIsKeptByTheServerAndAnEmptyNameIsRefused() {
        Event.setSelectedEvent(Event.fromJSON(JSONObject().put("oid", "ev-harbour-summit")).apply { save() })
        // Saved with an access token, so the profile belongs to the selected event.
        User.getInstance().saveEventProfile("ev-harbour-summit", JSONObject().put("first_name", "Ada").put("last_name", "Lovelace")
            .put("access_token_info", JSONObject().put("access_token", "token-ada").toString()))
        val form = Robolectric.buildActivity(ProfileEditActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("bearing://userEdit?url=profile"))).setup().get()
        val lastName = form.findViewById<EditText>(R.id.profile_last_name)
        val error = form.findViewById<TextView>(R.id.profile_error)
        assertEquals("Lovelace", lastName.text.toString())

        // An empty last name is expected to be refused before anything is kept.
        lastName.setText("")
        form.findViewById<Button>(R.id.profile_save).performClick()
        waitFor { error.isShown }
        assertEquals("First and last name are required", error.text)

        form.findViewById<EditText>(R.id.profile_first_name).setText("Augusta Ada")
        lastName.setText("King")
        form.findViewById<Button>(R.id.profile_save).performClick()
        waitFor { form.isFinishing }
        // The server keeps the first name, and the local user keeps the last name.
        assertEquals("Augusta Ada", server.data().getJSONArray("users").getJSONObject(0).getString("first_name"))
        assertEquals("King", User.getInstance().lastName)
    }
}

/*
 * Fills the form from the current User, then on save sends first name, last name and email,
 * wrapped in a "profile" object, for the selected event on the IO dispatcher. The profile in the
 * answer is saved inside that same IO block, before control returns to the main thread. The
 * userUpdated broadcast sent afterwards therefore reaches screens that already read the new
 * values. Success shows a toast and closes the form. An error re-enables the button and shows the
 * message.
 */
package com.pelnenix.bearing.client.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.bearing.widget.BaseToolbarActivity
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The profile form (nx://userEdit, IntentBuilder.showProfileSettings): the signed-in user's names
 * and email in the selected event, sent to the server (PUT events/{event}/profile); the profile it
 * answers with is kept as the user's event profile. A refusal shows the server's message.
 */
class ProfileEditActivity : BaseToolbarActivity() {

    private lateinit var firstName: EditText
    private lateinit var lastName: EditText
    private lateinit var email: EditText
    private lateinit var save: Button
    private lateinit var error: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        setTitle(R.string.profile_edit_title)
        layoutInflater.inflate(R.layout.view_profile_form, findViewById<FrameLayout>(R.id.container), true)
        firstName = findViewById(R.id.profile_first_name)
        lastName = findViewById(R.id.profile_last_name)
        email = findViewById(R.id.profile_email)
        save = findViewById(R.id.profile_save)
        error = findViewById(R.id.profile_error)
        // Filled only on a fresh start, so after recreation the restored EditText state keeps the
        // user's unsaved edits.
        if (savedInstanceState == null) {
            val user = User.getInstance()
            firstName.setText(user.firstName)
            lastName.setText(user.lastName)
            email.setText(user.registrationEmail)
        }
        save.setOnClickListener { save() }
    }

    private fun save() {
        // With no selected event the tap does nothing.
        val eventOid = Event.getSelectedEventOid() ?: return
        val profile = JSONObject().put("first_name", firstName.text.toString()).put("last_name", lastName.text.toString())
            .put("email", email.text.toString())
        error.visibility = View.GONE
        save.isEnabled = false
        showProgressBarIndeterminateOnActionBar()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // The path is the v3 event base with the event oid and "profile" appended, e.g.
                // .../{eventOid}/profile.
                val url = CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid).appendPath("profile").toString()
                CompassHttpClient.getInstance().put(url, JSONObject().put("profile", profile), null).waitForResponse().also {
                    // Only an answer carrying a "profile" object is stored. A JSON answer without
                    // one still counts as success below, and the kept profile stays as it was.
                    if (it is JsonHttpResult) it.json?.optJSONObject("profile")?.let { saved -> User.getInstance().saveEventProfile(eventOid, saved) }
                }
            }
            hideProgressBarIndeterminateOnActionBar()
            save.isEnabled = true
            // Any other result type only re-enables the button, with no message.
            when (result) {
                is JsonHttpResult -> {
                    // this@ProfileEditActivity is needed because inside launch `this` is the
                    // CoroutineScope.
                    LocalBroadcastManager.getInstance(this@ProfileEditActivity).sendBroadcast(Intent("com.pelnenix.userUpdated"))
                    Toast.makeText(this@ProfileEditActivity, R.string.profile_saved, Toast.LENGTH_SHORT).show()
                    finish()
                }
                is ErrorHttpResult -> {
                    error.text = result.error.hubErrorMessage
                    error.visibility = View.VISIBLE
                }
            }
        }
    }
}

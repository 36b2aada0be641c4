/*
 * Posts the typed credentials to the URL the activity was started with, on the IO dispatcher, and
 * stores the answer as the event's profile. The button stays disabled while a request is in
 * flight. Afterwards the form is re-enabled and the result picks the path: a JSON answer runs
 * onSignedIn, and an error shows its message. onSignedIn saves the profile, notifies screens, logs
 * analytics, starts the expiry check, then routes to next, the event, or nowhere, and finishes.
 */
package com.pelnenix.bearing.client.account

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.client.navigation.access.downloadEventIntent
import com.pelnenix.bearing.client.navigation.access.openEventIntent
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.bearing.widget.BaseToolbarActivity
import com.pelnenix.util.analytics.TrackedParameterValue
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.view.util.preventScreenShots
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The login page that [AuthenticationHelper.redirectToLoginPage] opens, its URL (with event_oid,
 * short_code and next) as the intent's data: signs in with email and password there, keeps the
 * token and the profile in the user's event profile, then goes on to "next" or to the event.
 * A refusal shows the server's message.
 */
class LoginActivity : BaseToolbarActivity() {

    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var signIn: Button
    private lateinit var error: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.preventScreenShots()
        showUpButton()
        setTitle(R.string.secure_login_prompt_action)
        // Inflates into the toolbar activity's container and attaches, so the findViewById calls
        // below can find the form's views.
        layoutInflater.inflate(R.layout.view_login_form, findViewById<FrameLayout>(R.id.container), true)
        email = findViewById(R.id.login_email)
        password = findViewById(R.id.login_password)
        signIn = findViewById(R.id.login_sign_in)
        error = findViewById(R.id.login_error)
        signIn.setOnClickListener { signIn() }
    }

    private fun signIn() {
        // Without the login URL from the intent there is nowhere to post, so the tap does nothing.
        val loginUrl = intent.data ?: return
        // The email is trimmed but the password is sent as typed, so surrounding spaces stay part
        // of it.
        val body = JSONObject().put("email", email.text.toString().trim()).put("password", password.text.toString())
        error.visibility = View.GONE
        // Disabled until the answer arrives, so a second tap cannot start a parallel request.
        signIn.isEnabled = false
        showProgressBarIndeterminateOnActionBar()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // waitForResponse blocks, which is why this runs on the IO dispatcher and not on
                // the main thread.
                CompassHttpClient.getInstance().post(loginUrl.toString(), body, null).waitForResponse()
            }
            hideProgressBarIndeterminateOnActionBar()
            signIn.isEnabled = true
            // Any result type other than these two only re-enables the form, with no message
            // shown.
            when (result) {
                is JsonHttpResult -> onSignedIn(loginUrl, result.json ?: JSONObject())
                is ErrorHttpResult -> {
                    error.text = result.error.hubErrorMessage
                    error.visibility = View.VISIBLE
                }
            }
        }
    }

    private suspend fun onSignedIn(loginUrl: Uri, token: JSONObject) {
        // A login URL without event_oid leaves the answer unsaved.
        val eventOid = loginUrl.getQueryParameter("event_oid") ?: return
        // remove() takes "profile" out of the token itself, so the token stored below no longer
        // contains it. For example, {"access_token":"a","profile":{"first_name":"A"}} becomes the
        // profile {"first_name":"A","access_token_info":"{\"access_token\":\"a\"}"}.
        val profile = token.remove("profile") as? JSONObject ?: JSONObject()
        val isDownloaded = withContext(Dispatchers.IO) {
            User.getInstance().saveEventProfile(eventOid, profile.put("access_token_info", token.toString()))
            SyncObject.findFirstByField(Event::class.java, "oid", eventOid)?.isDownloaded == true
        }
        // Sent after the IO block has saved the profile, so receivers that read User already see
        // the new token.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.pelnenix.userUpdated"))
        AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_SIGN_IN)
        CheckAccessTokenExpiry.checkWhileOnline()
        val nextUrl = loginUrl.getQueryParameter("next")
        val event = intent.getParcelableExtra<LightWeightEvent>(EXTRA_EVENT)
        // next wins over the event. A downloaded event is opened, and one not yet downloaded is
        // downloaded with the URL's short code. With neither next nor an event, the activity just
        // finishes.
        when {
            // When AccessHandler.get gives null, nothing is opened before finish.
            nextUrl != null -> AccessHandler.get(this)?.handleAccessToView(nextUrl, null)
            event != null && isDownloaded -> startActivity(openEventIntent(this, event, null))
            event != null -> startActivity(downloadEventIntent(this, event, loginUrl.getQueryParameter("short_code"), "", null))
        }
        finish()
    }

    companion object {
        /** The directory's event (LightWeightEvent) to open or download once signed in. */
        const val EXTRA_EVENT = "com.pelnenix.loginEvent"
    }
}

package com.pelnenix.bearing.client.account

import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.DirectoryScreen
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.model.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LoginActivityTest {
    /**
     * Built with each test instance and closed in tearDown, which also stops its server.
     */
    private val screen = DirectoryScreen("stubs/server/data.json")

    @After
    fun tearDown() = screen.close()

    /**
     * Waits until the app starts an activity, checks that it is LoginActivity, and builds it from
     * that intent.
     */
    private fun loginPage(): LoginActivity {
        var intent: android.content.Intent? = null
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null }
        assertEquals(LoginActivity::class.java.name, intent!!.component?.className)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    private fun LoginActivity.signIn(email: String, password: String) {
        findViewById<EditText>(R.id.login_email).setText(email)
        findViewById<EditText>(R.id.login_password).setText(password)
        findViewById<Button>(R.id.login_sign_in).performClick()
    }

    @Test
    fun aLoginRequiredEventSignsInThroughTheLoginPageAndThenDownloads() {
        screen.start()
        waitFor { "Partner Day" in screen.names(screen.current) }
        screen.row(screen.current, "Partner Day").itemView.performClick()
        // Waits for the secure login prompt, which clicking a login-required event is expected to
        // show.
        waitFor { screen.activity.supportFragmentManager.findFragmentByTag(SecureLoginPromptFragment.TAG) != null }
        val prompt = screen.activity.supportFragmentManager.findFragmentByTag(SecureLoginPromptFragment.TAG) as SecureLoginPromptFragment
        (prompt.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val login = loginPage()
        login.signIn("ada@example.com", "lovelace-1815")
        var download: android.content.Intent? = null
        // After a correct sign-in, the login page is expected to start the download and finish.
        waitFor { shadowOf(login).nextStartedActivity?.also { download = it } != null }

        assertEquals(EventDownloadingActivity::class.java.name, download!!.component?.className)
        // The download request passed in the intent names the event that was clicked.
        assertEquals("ev-partner-day", download!!.getParcelableExtra<EventDownloadRequest>(EventDownloadingActivity.EXTRA_DOWNLOAD_REQUEST)!!.eventOid)
        assertTrue(login.isFinishing)
        assertTrue(User.getInstance().isAuthenticatedInEvent("ev-partner-day"))
    }

    @Test
    fun aWrongPasswordIsRefusedWithTheServersMessage() {
        AuthenticationHelper.redirectToLoginPage("ev-harbour-summit", null, false)
        val login = loginPage()
        // The login window has FLAG_SECURE set.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, login.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        login.signIn("ada@example.com", "babbage")

        val error = login.findViewById<TextView>(R.id.login_error)
        waitFor { error.isShown }
        // The message shown is the one the server returned.
        assertEquals("The email or password is not correct", error.text)
        assertFalse(login.isFinishing)
        assertFalse(User.getInstance().isAuthenticatedInEvent("ev-harbour-summit"))
    }
}

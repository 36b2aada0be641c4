package com.pelnenix.bearing.widget

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.util.analytics.TrackedParameterValue

/**
 * A screen of the selected event (its intent may carry the event as "com.pelnenix.activeEvent"),
 * with the user's sign-in, sign-out and profile settings.
 */
open class GuideActivity : BaseToolbarActivity() {

    /**
     * Read on every access; the activity keeps no copy.
     */
    val isTablet: Boolean
        get() = ApplicationDelegate.isTablet()

    fun showProfileSettings() {
        IntentBuilder().showProfileSettings(null, null, this)
    }

    fun logIn() {
        // With no selected event there is nothing to sign in to, so nothing happens.
        val event = Event.getSelectedEvent() ?: return
        AuthenticationHelper.redirectToLoginPage(event.oid, null, null, event.isLoginRequired)
    }

    /** Signs the user out of the selected event; the screens that show the user hear "userUpdated" and "userChanged". */
    fun logOut() {
        AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_LOGOUT)
        AuthenticationHelper().logOutOfEvent(Event.getSelectedEventOid())
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.pelnenix.userChanged"))
        // Rebuilds the options menu so it reflects the signed-out user.
        invalidateOptionsMenu()
    }
}

package com.pelnenix.bearing.client.account

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.User

/**
 * Signing the user in: whether they are, and the way to the login page.
 */
class AuthenticationHelper {

    /** Signs the user out of [eventOid], dropping its profile and token, and tells the screens. */
    fun logOutOfEvent(eventOid: String?) {
        // A null oid skips clearing, but the broadcast below is still sent.
        eventOid?.let { User.getInstance().clearEventProfile(it) }
        // Receivers listen for this exact action string; LoginActivity and ProfileEditActivity
        // send the same one.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(Intent("com.pelnenix.userUpdated"))
    }

    /**
     * redirectActivityToLoginPage throws if no event is selected, because of the !!.
     */
    companion object {
        /** Sends the user from [context] to the selected event's login page, then on to [nextUrl]. */
        @JvmStatic
        fun redirectActivityToLoginPage(context: Context, nextUrl: String) =
            redirectToLoginPage(Event.getSelectedEventOid()!!, null, nextUrl, false, context)

        /** The user holds an access token, for the selected event or for the app. */
        @JvmStatic
        fun isAuthenticated(): Boolean = User.getInstance().accessToken != null

        /**
         * Uses the application context, with no next URL and no directory event.
         */
        @JvmStatic
        fun redirectToLoginPage(eventOid: String, shortCode: String?, isLoginRequired: Boolean) =
            redirectToLoginPage(eventOid, shortCode, null, isLoginRequired)

        /**
         * Opens the login page for [eventOid] (LoginActivity, with the page's URL on the event's
         * data center), passing on the event code the user gave and, if any, the URL to go on to
         * after signing in, or the directory's [lightWeightEvent] to open then.
         */
        @JvmStatic
        fun redirectToLoginPage(
            eventOid: String, shortCode: String?, nextUrl: String? = null, isLoginRequired: Boolean,
            context: Context = ApplicationDelegate.getContext(), lightWeightEvent: LightWeightEvent? = null
        ) {
            // The URL is built on the event's own data center. LoginActivity reads event_oid,
            // short_code and next back from this URI, so the parameter names must match there.
            val loginUrl = HostProviderManager.usingDataCenter(PreferencesHelper.getEventDataCenter(eventOid)) {
                CompassUriBuilder(null, eventOid).appendEncodedPath("login")
                    .appendQueryParameter("event_oid", eventOid)
                    .appendQueryParameter("login_required", isLoginRequired.toString())
                    .apply { shortCode?.let { appendQueryParameter("short_code", it) } }
                    .apply { nextUrl?.let { appendQueryParameter("next", it) } }
                    .build()
            }
            // FLAG_ACTIVITY_NEW_TASK is needed because the default context is the application
            // context, not an activity. A null lightWeightEvent means nothing is opened after
            // sign-in unless next is given.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, loginUrl, context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(LoginActivity.EXTRA_EVENT, lightWeightEvent)
            )
        }
    }
}

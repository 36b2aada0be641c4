package com.pelnenix.bearing.client.navigation

import android.net.Uri
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.model.Event

/**
 * Decides whether a link may be opened now or the user must sign in first: the screens of the
 * user's own data always need a sign-in, every screen does in an event that requires login.
 */
object NavigationAccessController {

    enum class AuthenticationAction { PROCEED_TO_CONTENT, REQUIRE_LOGIN }

    private val userScreens = setOf(
        "mySchedule", "myNotes", "contacts", "contactExport", "inbox", "sendMessage",
        "userEdit", "invitations", "travelData"
    )

    @JvmStatic
    fun authenticationActionFor(url: String?): AuthenticationAction {
        // A null URL parses as empty. With no scheme it never needs a login.
        val uri = Uri.parse(url.orEmpty())
        // Only nx links can need a login. eventDirectory never does, even in an event that
        // requires login.
        val needsLogin = uri.scheme == "nx" && uri.host != "eventDirectory"
                && (uri.host in userScreens || Event.getSelectedEvent()?.isLoginRequired == true)
        // A signed-in user always proceeds.
        return if (needsLogin && !AuthenticationHelper.isAuthenticated()) {
            AuthenticationAction.REQUIRE_LOGIN
        } else {
            AuthenticationAction.PROCEED_TO_CONTENT
        }
    }
}

package com.pelnenix.bearing.client.eventguide.me.viewmodel

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.model.User

/**
 * The Me screen's header: the signed-in [user]'s name and email, or that no one is signed in.
 */
class MeHeaderViewModel(user: User) {

    /**
     * Sign-in is read once when the model is built. A change of sign-in needs a new model.
     */
    private val isSignedIn = AuthenticationHelper.isAuthenticated()

    val name: String = if (isSignedIn) {
        // Example: firstName "Ann" with no lastName gives "Ann". No names at all gives the email,
        // or "" when there is no email either.
        listOfNotNull(user.firstName, user.lastName).joinToString(" ").ifBlank { user.registrationEmail.orEmpty() }
    } else {
        ApplicationDelegate.getContext().getString(R.string.me_header_signed_out)
    }

    val detail: String? = if (isSignedIn) user.registrationEmail else ApplicationDelegate.getContext().getString(R.string.me_header_sign_in_hint)
}

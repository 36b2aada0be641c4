package com.pelnenix.bearing.client.eventguide.bookmark

import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.bearing.client.navigation.access.AccessHandler

/**
 * Asks a signed-out user to sign in (the login dialog, going on to [nextUrl]) when [showDialog];
 * [reason] names what the sign-in is for. True when the user was asked.
 */
fun AccessHandler.redirectToLoginPage(showDialog: Boolean, reason: String, nextUrl: String?, launchItem: LaunchItem?): Boolean {
    // A signed-in user, or no dialog wanted, gets nothing, and false lets the caller go on.
    if (!showDialog || AuthenticationHelper.isAuthenticated()) return false
    // With no activity to show the dialog in, nothing is saved and false is returned.
    val fragmentManager = getActivity()?.supportFragmentManager ?: return false
    // Saved before the dialog is shown.
    saveLastItem(nextUrl, launchItem)
    getLoginDialog(nextUrl.orEmpty()).build()?.show(fragmentManager, reason)
    return true
}

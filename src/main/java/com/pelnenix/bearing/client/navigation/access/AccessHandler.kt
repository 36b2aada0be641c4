package com.pelnenix.bearing.client.navigation.access

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.bearing.client.navigation.DynamicLinkHelper
import com.pelnenix.bearing.client.navigation.NavigationAccessController
import com.pelnenix.bearing.client.navigation.NavigationAccessController.AuthenticationAction
import com.pelnenix.bearing.client.navigation.NavigationType

/**
 * Opens links from a screen ([context]): those behind a sign-in ask for it first, through the
 * login dialog. Remembers the last link asked for until it is opened.
 */
class AccessHandler private constructor(val context: Context) {

    /**
     * Null when the context is not a FragmentActivity; then no dialog can be shown.
     */
    fun getActivity(): FragmentActivity? = context as? FragmentActivity

    /**
     * Opens [url] (the menu's [launchItem], if it came from one) or asks for the sign-in first;
     * null when the link can't be opened.
     */
    fun handleAccessToView(url: String?, launchItem: LaunchItem?): AuthenticationAction? {
        // A link that can't be parsed is still opened when the menu item carries a dynamic url.
        if (NavigationType.typeForUrl(url) == NavigationType.INVALID && launchItem?.dynamicUrl.isNullOrEmpty()) {
            showGenericErrorToast()
            return null
        }
        val action = NavigationAccessController.authenticationActionFor(url)
        if (action == AuthenticationAction.REQUIRE_LOGIN) {
            // Without a FragmentActivity no dialog is shown and null is returned.
            val fragmentManager = getActivity()?.supportFragmentManager ?: return null
            getLoginDialog(url!!).build()?.show(fragmentManager, "alertDialog")
            return action
        }
        val dynamicUrl = launchItem?.dynamicUrl
        when {
            // A dynamic url wins over [url].
            !dynamicUrl.isNullOrEmpty() -> DynamicLinkHelper.navigateToUrl(context, dynamicUrl)
            // Web links and nx links take different routes.
            NavigationType.isWebUrl(url) -> NavigationHelper.navigateToUrl(context, url!!)
            else -> context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url!!))
        }
        return action
    }

    fun getLoginDialog(url: String) = LoginDialogBuilder(url)

    fun saveLastItem(url: String?, launchItem: LaunchItem?) {
        // These are stored in the companion, so every instance shares them.
        lastUrl = url
        lastLaunchItem = launchItem
    }

    /**
     * Call once the remembered link has been opened.
     */
    fun clear() = saveLastItem(null, null)

    class LoginDialogBuilder(private val url: String) {
        // The url travels in the arguments, so it survives the dialog being recreated.
        fun build(): DialogFragment? = LoginDialog().apply { arguments = Bundle().apply { putString("url", url) } }
    }

    /** Asks the user to sign in to the selected event, going on to the url afterwards. */
    class LoginDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.login_required_title)
                .setMessage(R.string.login_required_message)
                .setPositiveButton(R.string.secure_login_prompt_action) { _, _ ->
                    val event = Event.getSelectedEvent() ?: return@setPositiveButton
                    // The event is read when the button is tapped; with no selected event, nothing
                    // happens.
                    AuthenticationHelper.redirectToLoginPage(event.oid, null, requireArguments().getString("url"), event.isLoginRequired)
                }
                .setNegativeButton(R.string.universal_cancel, null)
                .create()
    }

    companion object {
        /** The link last asked for and not yet opened (kept across screens). */
        private var lastUrl: String? = null
        private var lastLaunchItem: LaunchItem? = null

        /**
         * A new instance on each call; null only for a null context.
         */
        @JvmStatic
        fun get(context: Context?): AccessHandler? = context?.let { AccessHandler(it) }

        @JvmStatic
        fun showGenericErrorToast() {
            // Uses the application context, so it works without a screen.
            Toast.makeText(ApplicationDelegate.getContext(), R.string.generic_error_message, Toast.LENGTH_SHORT).show()
        }
    }
}

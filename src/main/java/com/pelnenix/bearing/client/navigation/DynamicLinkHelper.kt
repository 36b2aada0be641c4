/*
 * Fills user placeholders in web URLs and opens the result, or asks for login first. decorateUrl
 * swaps fixed tokens for User values, then custom-field tokens for the user's custom fields,
 * URI-encoding each, and returns null if any value is missing. navigateToUrl decorates only for
 * authenticated users and shows an error toast on null.
 */
package com.pelnenix.bearing.client.navigation

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.client.navigation.access.NavigationHelper

object DynamicLinkHelper {
  /**
   * Group 1 is the field name; names with characters outside \w, such as hyphens, never match and
   * stay in the URL.
   */
  private val customFieldsRegex = Regex("<custom_field:([\\w\\d]+)>")

  private val keys = listOf(
    "<attendee_id>",
    "<first_name>",
    "<last_name>",
    "<email>",
  )

  @JvmStatic
  fun decorateUrl(url: String): String? {
    // Non-web URLs give null, which navigateToUrl reports as an error.
    if (!NavigationType.isWebUrl(url)) {
      return null
    }
    val user = User.getInstance()
    val customFields = user.customFieldsMap
    var decoratedUrl = url
    keys.asSequence()
      .filter { url.contains(it) }
      .forEach {
        val replacement = when (it) {
          "<email>" -> user.registrationEmail
          "<first_name>" -> user.firstName
          "<last_name>" -> user.lastName
          "<attendee_id>" -> user.invitationExtRef
          else -> null // don't need to handle default case
        }
        // A placeholder present without a user value aborts the whole decoration.
        if (replacement.isNullOrEmpty()) {
          return null
        }
        // Encoding keeps values from breaking the URL, e.g. "a b&c" becomes "a%20b%26c".
        val encodedReplacement = Uri.encode(replacement)
        decoratedUrl = decoratedUrl.replace(it, encodedReplacement)
      }
    customFieldsRegex
      .findAll(decoratedUrl)
      .forEach {
        // A custom-field placeholder with no fields map, or a name missing from it, also yields
        // null.
        if (customFields.isNullOrEmpty()) {
          return null
        }
        val replacement = customFields[it.groupValues[1]]
        if (replacement == null) {
          return null
        }
        val placeholder = it.value
        val encodedReplacement = Uri.encode(replacement)
        decoratedUrl = decoratedUrl.replace(placeholder, encodedReplacement)
      }
    return decoratedUrl
  }

  /**
   * If the user is authenticated, placeholder urls are resolved before navigating;
   * otherwise a login dialog is shown.
   */
  @JvmStatic
  fun navigateToUrl(context: Context, url: String) {
    if (TextUtils.isEmpty(url)) {
      return
    }
    val accessHandler = AccessHandler.get(context)
    val activity = accessHandler?.getActivity()
    if (!AuthenticationHelper.isAuthenticated()) {
      val builder = accessHandler?.getLoginDialog("nx://home")
      val fragmentManager = activity?.supportFragmentManager
      if (fragmentManager != null && builder != null) {
        val dialog = builder.build()
        dialog?.show(fragmentManager, "alertDialog")
      }
    } else {
      val resolvedUrl = decorateUrl(url)
      if (resolvedUrl.isNullOrEmpty()) {
        AccessHandler.showGenericErrorToast()
      } else if (activity != null) {
        NavigationHelper.navigateToUrl(activity, resolvedUrl)
      }
    }
  }
}

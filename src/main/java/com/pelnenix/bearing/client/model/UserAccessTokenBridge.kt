package com.pelnenix.bearing.client.model

import android.webkit.JavascriptInterface

/**
 * Exposes the current user's access token to JavaScript running in web views.
 */
class UserAccessTokenBridge {
  @Suppress("unused")
  @JavascriptInterface
  fun getAccessToken(): String? {
    // Read on every call, so scripts get whichever token the user holds at that moment.
    return User.getInstance().accessToken
  }
}

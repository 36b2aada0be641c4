/*
 * Writes the current user's access token into the web cookie store for a base URL, so web content
 * for an event can read it. The secure_login_flow feature flag selects the cookie's name and
 * format.
 */
package com.pelnenix.bearing.client.model

import android.webkit.CookieManager
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.util.CCLogger
import java.net.URLEncoder
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

class UserExtensions {
  companion object {
    private val TAG: String? = UserExtensions::class.simpleName

    @JvmStatic
    fun addAccessTokenToCookies(eventOid: String?, baseUrl: String?) {
      // A null or empty event oid or base URL leaves cookies untouched.
      if (eventOid.isNullOrEmpty() || baseUrl.isNullOrEmpty())
        return
      try {
        if (ApplicationSettings.isFeatureEnabled("secure_login_flow")) {
          val json = JSONObject()
          json.put("accessToken", User.getInstance().accessToken)
          // URL-encoding makes the JSON's quotes and braces legal in a cookie value.
          val encoded = URLEncoder.encode(json.toString(), Charset.defaultCharset().name())
          CookieManager.getInstance().setCookie(baseUrl, "${eventOid}_tokens=$encoded")
          // Only this branch flushes, persisting the cookie store at once.
          CookieManager.getInstance().flush()
        } else {
          val json = JSONObject()
          json.put(eventOid, User.getInstance().accessToken)
          // Here one shared cookie name holds unencoded JSON mapping the event oid to the token.
          CookieManager.getInstance().setCookie(baseUrl, "user_tokens=$json")
        }
      } catch (e: JSONException) {
        CCLogger.error(TAG, "onStartup", "Error setting cookie", e)
      }
    }
  }
}

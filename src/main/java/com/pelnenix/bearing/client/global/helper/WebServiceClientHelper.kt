package com.pelnenix.bearing.client.global.helper

import android.content.Context
import android.os.Build
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import java.util.UUID

/**
 * What the app tells the web API about itself: its user agent and this install's device id.
 */
class WebServiceClientHelper private constructor() {

  fun userAgent(): String {
    val context = ApplicationDelegate.getContext()
    // versionName may be null; "0" keeps the agent in the form "App/1.2 (Android 14; ModelX)".
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
    return "${context.getString(R.string.app_name)}/$version (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
  }

  /** An id made on first use and kept for the install. */
  val deviceUdid: String?
    get() {
      val prefs = ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
      // Kept in "web_service_client", a separate file and key from PreferencesHelper's device id;
      // the two ids are made independently.
      return prefs.getString(KEY_UDID, null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString(KEY_UDID, it).apply()
      }
    }

  companion object {
    private const val PREFERENCES = "web_service_client"
    private const val KEY_UDID = "device_udid"
    /**
     * Created eagerly; every caller shares this one instance.
     */
    private val instance = WebServiceClientHelper()

    @JvmStatic
    fun getInstance() = instance
  }
}

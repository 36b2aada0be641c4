package com.pelnenix.bearing.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.pelnenix.bearing.client.ApplicationDelegate

/**
 * Whether the device has a network, from the system's active network.
 */
object NetworkAvailabilityCheck {

  /**
   * NetworkInfo is deprecated in the platform, hence the suppressions.
   */
  @Suppress("DEPRECATION")
  private val activeNetwork: NetworkInfo?
    get() = (ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

  /** A network is there, connected or not yet. */
  @Suppress("DEPRECATION")
  @JvmStatic
  fun isNetworkAvailable(): Boolean = activeNetwork?.isAvailable == true

  /** A network is connected and can carry requests. */
  @Suppress("DEPRECATION")
  @JvmStatic
  fun isOnline(): Boolean = activeNetwork?.isConnected == true
}

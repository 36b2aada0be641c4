package com.pelnenix.bearing.client.global.service

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.net.httpclient.CertificateTransparencyUtil

/**
 * The web API's host for each data center. The data centers are R.array.data_centers; the host of
 * each is the entry at the same place in the environment's host list (R.array.host_<environment>,
 * for R.string.cc_environment). Requests go to [dataCenter], or to the first data center when none
 * is chosen.
 */
object HostProviderManager {

  /** The port of the web API: R.integer.cc_api_port, unless the system property "bearing.api.port" gives another. */
  private const val PORT_PROPERTY = "bearing.api.port"

  /**
   * The default for every thread, unless usingDataCenter sets its own.
   */
  @JvmStatic
  var dataCenter: String? = null

  /**
   * Per thread, so a block pointing at another data center does not redirect requests built on
   * other threads.
   */
  private val blockDataCenter = ThreadLocal<String?>()

  /** Runs [block] with the URLs it builds on this thread going to [dataCenter]'s host (null: the usual one). */
  @JvmStatic
  fun <T> usingDataCenter(dataCenter: String?, block: () -> T): T {
    // The previous value is restored in finally, so nested calls and exceptions leave the outer
    // setting in place.
    val previous = blockDataCenter.get()
    blockDataCenter.set(dataCenter)
    try {
      return block()
    } finally {
      blockDataCenter.set(previous)
    }
  }

  /** Scheme, host and port of the web API for the data center in use, e.g. "http://127.0.0.1:8080". */
  @JvmStatic
  fun baseUrl(): String {
    val resources = ApplicationDelegate.getContext().resources
    val dataCenters = resources.getStringArray(R.array.data_centers)
    val hosts = CertificateTransparencyUtil.getHosts(resources.getString(R.string.cc_environment))
    // With data centers ["us","eu"], "eu" picks hosts[1]; an unknown or null name gives -1,
    // coerced to the first host. The host list needs at least as many entries as data_centers.
    val host = hosts[dataCenters.indexOf(blockDataCenter.get() ?: dataCenter).coerceAtLeast(0)]
    // A property that is not a number is ignored, and the resource port is used.
    val port = System.getProperty(PORT_PROPERTY)?.toIntOrNull() ?: resources.getInteger(R.integer.cc_api_port)
    return "${resources.getString(R.string.cc_api_scheme)}://$host:$port"
  }
}

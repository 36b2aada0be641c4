/*
 * Builds the host list that certificate transparency checks cover, read from string-array
 * resources. The array for the named environment (QA, staging, hotfix or production) comes first,
 * and the common hosts follow.
 */
package com.pelnenix.bearing.net.httpclient

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.util.Environment

object CertificateTransparencyUtil {
  fun getHosts(env: String): List<String> {
    val hosts =
      when (Environment.fromString(env)) {
        Environment.QA -> ApplicationDelegate.getContext().resources.getStringArray(R.array.host_qa)
        Environment.STAGING -> ApplicationDelegate.getContext().resources.getStringArray(R.array.host_staging)
        Environment.HOTFIX -> ApplicationDelegate.getContext().resources.getStringArray(R.array.host_hotfix)
        Environment.PRODUCTION -> ApplicationDelegate.getContext().resources.getStringArray(R.array.host_production)
        else -> emptyArray()
      }.toMutableList()

    // Common hosts are added in every case, so an unrecognised environment yields only the common
    // list; a host found in both arrays is listed twice.
    val commonHosts = ApplicationDelegate.getContext().resources.getStringArray(R.array.host_common)
    hosts.addAll(commonHosts)
    return hosts
  }
}

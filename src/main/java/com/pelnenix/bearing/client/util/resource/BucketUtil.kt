package com.pelnenix.bearing.client.util.resource

import com.pelnenix.bearing.client.global.service.HostProviderManager

/**
 * Theme assets name their storage bucket with a "bucket:" flag ("bucket:themes/a.png" or
 * "bucket://themes/a.png"): the flag stands for the bucket folder of the web API's host.
 */
object BucketUtil {
    private const val BUCKET_FLAG = "bucket:"

    @JvmStatic
    fun parseBucketFlag(uri: String): String {
        if (!uri.startsWith(BUCKET_FLAG)) return uri
        return HostProviderManager.baseUrl().trimEnd('/') + "/bucket/" + uri.removePrefix(BUCKET_FLAG).trimStart('/')
    }
}

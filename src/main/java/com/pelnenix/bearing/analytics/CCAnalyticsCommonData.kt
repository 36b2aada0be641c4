package com.pelnenix.bearing.analytics

/**
 * The item or context part of a core analytics fact; fields left null are not sent.
 */
data class CCAnalyticsCommonData(
        val contextArea: String? = null,
        val type: String? = null,
        val ref: String? = null,
        val extRef: String? = null,
        val extSource: String? = null
)

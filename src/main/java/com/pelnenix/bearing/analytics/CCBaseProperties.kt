package com.pelnenix.bearing.analytics

/**
 * The properties the core analytics client sends with every fact.
 */
data class CCBaseProperties(
        val environment: String,
        val applicationOid: String,
        val appVersion: String
)

package com.pelnenix.bearing.analytics.facts

/**
 * What a directory action acts on, e.g. type "event" and ref the event's oid.
 */
data class CCDirectoryActionItem(
        val type: String,
        val ref: String?
)

package com.pelnenix.bearing.client.util

/**
 * The text of a count badge: nothing for none, "99+" past 99.
 */
object BadgeCounter {
    @JvmStatic
    fun getCountString(count: Int): String? = when {
        // Returns an empty string, not null, so the badge text is cleared.
        count <= 0 -> ""
        count > 99 -> "99+"
        else -> count.toString()
    }
}

package com.pelnenix.bearing.client.util

/**
 * A person's name for display: the display name when given, else "first last".
 */
class FullName(private val first: String?, private val last: String?, private val display: String?) {
    override fun toString(): String =
        display?.trim()?.ifEmpty { null }
            ?: listOf(first, last).filterNot { it.isNullOrBlank() }.joinToString(" ") { it!!.trim() }
}

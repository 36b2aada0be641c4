package com.pelnenix.bearing.client.util

/**
 * A person's name for display: the display name when given, else "first last" (with the middle
 * name between, and ", suffix" after, when given).
 */
class FullName(private val first: String?, private val last: String?, private val display: String?) {
    private var middle: String? = null
    private var suffix: String? = null

    /**
     * No display name, so toString always builds the name from the parts.
     */
    constructor(first: String?, last: String?, middle: String?, suffix: String?) : this(first, last, null) {
        this.middle = middle
        this.suffix = suffix
    }

    /**
     * A blank display name falls through. First " Ann ", last "Lee", suffix "Jr" gives "Ann Lee,
     * Jr"; with no parts, "".
     */
    override fun toString(): String =
        display?.trim()?.ifEmpty { null }
            ?: listOf(listOf(first, middle, last).filterNot { it.isNullOrBlank() }.joinToString(" ") { it!!.trim() }, suffix?.trim())
                .filterNot { it.isNullOrEmpty() }.joinToString(", ")
}

package com.pelnenix.util

/**
 * Trimming first keeps leading whitespace from producing an empty first word.
 */
object StringUtility {
    /**
     * Counts the runs of non-whitespace characters, so "a  b\nc" has 3 words and null or blank text
     * has none.
     */
    @JvmStatic
    fun getWordCount(text: String?): Int =
        text?.trim()?.takeIf { it.isNotEmpty() }?.split(Regex("\\s+"))?.size ?: 0
}

package com.pelnenix.bearing.client.model

import java.util.Date
import java.util.UUID

/**
 * A contact the user exchanged details with (table "contacts"), e.g. by scanning a badge's MECARD.
 */
class Contact : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    /** The exchange's state, stored in "status". */
    @Suppress("EnumEntryName")
    enum class Status { pending, accepted, declined }

    fun getDisplayEmail(): String? = getAsString("display_email")

    /**
     * "First Last, Suffix", leaving out missing parts.
     */
    fun fullNameWithSuffix(): String =
        listOf(
            listOf(getAsString("first_name"), getAsString("last_name")).filterNot { it.isNullOrEmpty() }.joinToString(" "),
            getAsString("suffix").orEmpty()
        ).filter { it.isNotEmpty() }.joinToString(", ")

    /**
     * A new contact gets a local oid and is dated now.
     */
    override fun save(): Long {
        // A new contact gets a random local oid.
        if (oid.isNullOrEmpty()) oid = UUID.randomUUID().toString()
        // Set only when empty, so a contact saved again keeps its date.
        if (getAsString("updated_at").isNullOrEmpty()) put("updated_at", SyncDateHelper.toZulu(Date()))
        return super.save()
    }

    companion object {
        const val TABLE_NAME = "contacts"

        /** MECARD fields and the columns they fill. */
        private val MECARD_COLUMNS = mapOf(
            "TEL" to "phone", "EMAIL" to "display_email", "ORG" to "company", "TITLE" to "title",
            "URL" to "url", "ADR" to "address", "NOTE" to "note"
        )

        /**
         * The accepted contact a MECARD ("MECARD:N:Last,First;EMAIL:...;;") describes, or null when
         * the text is no MECARD or names nobody. "\" escapes ";", ":", "," and itself.
         */
        @JvmStatic
        fun fromMecard(mecard: String): Contact? {
            // The prefix is case-sensitive; other text gives null.
            if (!mecard.startsWith("MECARD:")) return null
            val contact = Contact()
            for (field in splitUnescaped(mecard.removePrefix("MECARD:"), ';')) {
                val colon = field.indexOf(':')
                // Fields with no colon, or with nothing before it, are skipped.
                if (colon <= 0) continue
                // Upper-cased, so "email:" matches as well as "EMAIL:".
                val key = field.substring(0, colon).uppercase()
                val value = field.substring(colon + 1)
                if (key == "N") {
                    // N is "Last,First" split on unescaped commas; further parts are ignored, and
                    // empty ones become null.
                    val names = splitUnescaped(value, ',').map(::unescape)
                    contact.put("last_name", names.getOrNull(0)?.ifEmpty { null })
                    contact.put("first_name", names.getOrNull(1)?.ifEmpty { null })
                } else {
                    // The first occurrence of a field wins; later repeats are ignored.
                    MECARD_COLUMNS[key]?.takeIf { contact.getAsString(it) == null }?.let { contact.put(it, unescape(value)) }
                }
            }
            // A card with neither a name nor an email gives null.
            if (contact.fullNameWithSuffix().isEmpty() && contact.getDisplayEmail().isNullOrEmpty()) return null
            contact.put(COL_STATUS, Status.accepted.name)
            return contact
        }

        private fun splitUnescaped(text: String, separator: Char): List<String> {
            val parts = mutableListOf<String>()
            val part = StringBuilder()
            var escaped = false
            for (c in text) {
                when {
                    // The backslash is kept, so a later split on ',' still sees the escape;
                    // unescape removes it. "A\;B;C" splits into "A\;B" and "C".
                    escaped -> { part.append('\\').append(c); escaped = false }
                    c == '\\' -> escaped = true
                    c == separator -> { parts += part.toString(); part.setLength(0) }
                    else -> part.append(c)
                }
            }
            parts += part.toString()
            // Empty fields are dropped, so the closing ";;" adds nothing.
            return parts.filter { it.isNotEmpty() }
        }

        /**
         * "\x" becomes "x" for any character x.
         */
        private fun unescape(text: String): String = text.replace(Regex("\\\\(.)"), "$1")
    }
}

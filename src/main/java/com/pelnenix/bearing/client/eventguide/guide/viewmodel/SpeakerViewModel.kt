/*
 * Fills a person view model from the speaker-prefixed columns of a cursor row and sorts speakers
 * by display name.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.database.Cursor

import com.pelnenix.bearing.client.eventguide.guide.util.ItemsRandomizer
import com.pelnenix.bearing.client.util.FullName
import com.pelnenix.util.getStringOrEmpty

class SpeakerViewModel(cursor: Cursor) : PersonViewModel(), ItemsRandomizer.Identifiable, Comparable<SpeakerViewModel> {
    override val id: String get() = oid

    init {
        oid =
            cursor.getStringOrEmpty("speaker_oid")
        tableName = "people"
        imageUrl =
            cursor.getStringOrEmpty("speaker_asset_url")
        firstName =
            cursor.getStringOrEmpty("speaker_first_name")
        lastName =
            cursor.getStringOrEmpty("speaker_last_name")
        displayName =
            cursor.getStringOrEmpty("speaker_display_name")
        // The raw display name read above is passed, with the first and last name, to FullName,
        // whose string replaces it.
        displayName = FullName(firstName, lastName, displayName).toString()
        title =
            cursor.getStringOrEmpty("speaker_title")
        organization =
            cursor.getStringOrEmpty("speaker_organization_name")
        // Joins only the non-empty parts, so a title alone gives just the title and two empty
        // parts give an empty string.
        description = listOf(title, organization).filter { it.isNotEmpty() }.joinToString(", ")
    }

    override fun compareTo(other: SpeakerViewModel): Int = displayName.compareTo(other.displayName)
}

/*
 * Loads the featured speakers of the selected event who still have a session that has not ended,
 * as one SpeakerViewModel per database row. The current time is formatted in the event's time zone
 * and passed as the single query parameter. The raw query joins each presenter to its person,
 * session, organization, main image and group visibility. The resulting cursor is read row by row
 * and then closed.
 */
package com.pelnenix.bearing.client.eventguide.guide.util

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SpeakerViewModel
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.util.CCLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FeaturedSpeakerHelper {
    fun getFeaturedSpeakers(): MutableList<SpeakerViewModel> {
        // The zero-padded pattern puts the largest unit first, so the formatted text sorts in time
        // order when compared as text with end values stored in the same layout.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        val selectedEvent = Event.getSelectedEvent()
        val timeZone = selectedEvent?.timeZone()
        // Without an event or a time zone the error is only logged and the query still runs, with
        // the formatter left on the device's default time zone.
        if (selectedEvent == null || timeZone == null) {
            CCLogger.error(
                "FeaturedSpeakerHelper",
                "getFeaturedSpeakers",
                "No timezone set for event ${selectedEvent?.oid}",
                Exception("Missing time zone for event ${selectedEvent?.oid}")
            )
        } else {
            dateFormat.timeZone = timeZone
        }
        val db = StorageManager.getInstance().databaseQueryHelper
        // Rows are kept only for featured people whose visibility is unrestricted or matched by a
        // restricting group present in user_groups, and only for sessions ending after now.
        // Grouping by speaker gives one row per speaker, ordered by that speaker's earliest
        // remaining start and then by name. A blank display name falls back to the first and last
        // name: for example, '' with Jo and Lee becomes Jo Lee.
        val cursor = db.cursorForRawQuery(
            "SELECT \n" +
                    "    p.oid AS speaker_oid, \n" +
                    "    p.featured AS speaker_featured, \n" +
                    "    p.first_name AS speaker_first_name, \n" +
                    "    p.last_name AS speaker_last_name, \n" +
                    "    COALESCE(NULLIF(p.display_name, ''), p.first_name || ' ' || p.last_name) AS speaker_display_name, \n" +
                    "    p.title AS speaker_title, \n" +
                    "    COALESCE(NULLIF(p.organization_name, ''), NULLIF(o.organization_name, '')) AS speaker_organization_name, \n" +
                    "    assets.asset_url AS speaker_asset_url, \n" +
                    "    a.oid AS session_oid, \n" +
                    "    a.featured AS session_featured, \n" +
                    "    a.name AS session_name, \n" +
                    "    MIN(a.start_datetime) AS session_start_datetime, \n" +
                    "    a.end_datetime AS session_end_datetime \n" +
                    "FROM presenters s \n" +
                    "LEFT OUTER JOIN people p ON p.oid = s.person_oid \n" +
                    "LEFT OUTER JOIN activities a ON a.oid = s.activity_oid \n" +
                    "LEFT OUTER JOIN organizations o ON p.organization_oid = o.oid \n" +
                    "LEFT OUTER JOIN assets ON assets.entity_table_name = 'people' \n" +
                    "    AND assets.entity_record_oid = p.oid \n" +
                    "    AND assets.asset_type = 'IMAGE_MAIN' \n" +
                    "LEFT OUTER JOIN \n    (\n" +
                    "    SELECT entity_record_oid, COUNT(g.oid) > 0 AS accessible \n" +
                    "    FROM group_restrictions gr \n" +
                    "    LEFT JOIN user_groups g ON (gr.group_oid = g.oid) \n" +
                    "    WHERE entity_table_name = 'people' \n" +
                    "    GROUP BY gr.entity_record_oid \n" +
                    "    ) gr ON p.oid = gr.entity_record_oid \n" +
                    "WHERE (gr.accessible IS NULL OR gr.accessible = 1) AND p.featured = 1 AND a.end_datetime > ? \n" +
                    "GROUP BY speaker_oid \n" +
                    "ORDER BY session_start_datetime ASC, speaker_display_name ASC",
            arrayOf(dateFormat.format(Date()))
        )
        val featuredSpeakers = arrayListOf<SpeakerViewModel>()
        // A null cursor yields an empty list, and use closes the cursor after the last row.
        cursor?.use { c ->
            while (c.moveToNext()) {
                featuredSpeakers.add(SpeakerViewModel(c))
            }
        }
        return featuredSpeakers
    }
}

package com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider

import android.content.ContentResolver
import android.database.Cursor
import com.pelnenix.bearing.client.util.db.EventContentProvider

/**
 * The files attached to an event (table "attachments"), such as the user's travel data.
 */
object AttachmentsContentProvider {

    /** The event's attachments of [contentType]; deleted ones only if [includeDeleted]. */
    @JvmStatic
    fun defaultQuery(resolver: ContentResolver, eventOid: String, contentType: String, includeDeleted: Boolean): Cursor? =
        resolver.query(
            EventContentProvider.buildEntityUri(eventOid, "attachments").build(), null,
            if (includeDeleted) "content_type = ?" else "content_type = ? AND IFNULL(status, '') != ?",
            if (includeDeleted) arrayOf(contentType) else arrayOf(contentType, "deleted"), null
        )
}

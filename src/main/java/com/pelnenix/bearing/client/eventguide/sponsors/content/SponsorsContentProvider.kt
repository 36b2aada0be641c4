/*
 * Serves each organization of an event together with its IMAGE_MAIN asset URL. The rows come from
 * the event's own database, chosen by the first path segment of the URI.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.content

import android.net.Uri
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.client.util.db.TableContentProvider
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder

/**
 * The sponsors of a downloaded event: its organizations with their main image (asset_url), read
 * from content://AUTHORITY/eventOid/sponsors.
 */
class SponsorsContentProvider : TableContentProvider() {

    /**
     * Segment 0 is the event oid, as getUri builds it.
     */
    override fun databaseFor(uri: Uri): SQLiteDatabaseHolder = StorageManager.getInstance().getEventDatabase(uri.pathSegments[0])

    /**
     * The left join keeps organizations that have no main image; their asset_url is null.
     */
    override fun tableFor(uri: Uri): String =
        "(SELECT o.*, a.asset_url FROM organizations o LEFT JOIN assets a ON a.entity_table_name = 'organizations' " +
            "AND a.entity_record_oid = o.oid AND a.asset_type = 'IMAGE_MAIN')"

    /**
     * No oid is taken from the URI.
     */
    override fun oidFor(uri: Uri): String? = null

    companion object {
        const val AUTHORITY = "com.pelnenix.appfWcc7C3wLB.sponsors.provider"

        /** The selected event's sponsors. */
        @JvmStatic
        fun getUri(): Uri = Uri.Builder().scheme("content").authority(AUTHORITY)
            .appendPath(Event.getSelectedEventOid().orEmpty()).appendPath("sponsors").build()
    }
}

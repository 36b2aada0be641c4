package com.pelnenix.bearing.client.model.contentprovider

import android.net.Uri
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.client.util.db.TableContentProvider
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder

/**
 * The selected event's people tables for searching: content://AUTHORITY/table, queried under the
 * alias "a" (selections name "a.first_name", ...).
 */
class AttendeeContentProvider : TableContentProvider() {

    /**
     * Resolved on every request, so queries follow the currently selected event.
     */
    override fun databaseFor(uri: Uri): SQLiteDatabaseHolder = StorageManager.getInstance().getEventDatabase(Event.getSelectedEventOid())

    /**
     * The last path segment names the table. The alias "a" lets selections and getProjection's
     * columns resolve, e.g. ["first_name"] becomes ["a.first_name AS first_name"].
     */
    override fun tableFor(uri: Uri): String = "${uri.lastPathSegment} a"

    /**
     * Rows are never addressed by oid through this provider.
     */
    override fun oidFor(uri: Uri): String? = null

    companion object {
        const val AUTHORITY = "com.pelnenix.appfWcc7C3wLB.attendee.provider"

        @JvmStatic
        fun getUri(table: String): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(table).build()

        /** The columns read from the aliased table under their own names. */
        @JvmStatic
        fun getProjection(columns: Array<String>): Array<String> = columns.map { "a.$it AS $it" }.toTypedArray()
    }
}

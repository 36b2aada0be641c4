package com.pelnenix.bearing.client.navigation

import android.net.Uri
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import java.util.Hashtable

/**
 * Builds and reads nx:// links.
 */
object NavigatorUrl {

    /** The query parameters of [url], the first value of each (none for a null or opaque url). */
    @JvmStatic
    fun parseQueryParameters(url: String?): Hashtable<String, String> {
        // Hashtable rejects null keys and values, so parameters with no value are left out rather
        // than stored.
        val params = Hashtable<String, String>()
        // Opaque URIs such as "mailto:x" have no query, and asking for their parameter names would
        // throw.
        val uri = url?.let { Uri.parse(it) }
        if (uri != null && uri.isHierarchical) {
            for (name in uri.queryParameterNames) {
                // getQueryParameter gives the first value, so "a=1&a=2" yields a=1.
                uri.getQueryParameter(name)?.let { params[name] = it }
            }
        }
        return params
    }

    /** The detail page of a row, or null without a table or oid. */
    @JvmStatic
    fun detailUrlWithTableNameAndOid(tableName: String?, oid: String?): String? {
        if (tableName.isNullOrEmpty() || oid.isNullOrEmpty()) return null
        // appendQueryParameter encodes the values; encodedPath keeps the scheme and host text as
        // written.
        return CompassUriBuilder().encodedPath("nx://detail")
            .appendQueryParameter("tableName", tableName)
            .appendQueryParameter("oid", oid)
            .toString()
    }

    /** The map [mapOid] showing the location [locationOid]. */
    @JvmStatic
    fun detailMapUrlWithTableNameAndOid(mapOid: String, locationOid: String): String =
        CompassUriBuilder().encodedPath("nx://detail")
            .appendQueryParameter("tableName", "maps")
            .appendQueryParameter("oid", mapOid)
            .appendQueryParameter("locationOids", locationOid)
            .toString()

    /**
     * My schedule is a tab of the schedule screen (nx://activities), so a link to it opens that
     * tab; other links are kept.
     */
    @JvmStatic
    fun interceptScheduleRelatedUrl(url: String): String =
        if (Uri.parse(url).host == "mySchedule") {
            // The tab is named by the resource id of the my-schedule tab, written as decimal text.
            CompassUriBuilder().encodedPath("nx://activities")
                .appendQueryParameter("tab", R.id.my_schedule_tab.toString())
                .toString()
        } else {
            url
        }
}

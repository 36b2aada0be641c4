/*
 * Loads a place by oid and, when the place names a map, adds one button that opens that map with
 * the place's oid; the page has no action-bar buttons.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment

import android.widget.LinearLayout
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil.DetailButtonType
import com.pelnenix.bearing.client.model.Location
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.navigation.NavigatorUrl

/** A place's page (table "locations"), which opens the map it is on. */
class LocationDetailFragment : DetailFragment() {
    override val buttonTypes: List<DetailButtonType> = emptyList()

    private var mapOid: String? = null

    override fun loadRecord(oid: String): Record? = SyncObject.findFirstByOid(Location::class.java, oid)?.let {
        mapOid = it.mapOid
        Record(it.getAsString("name"))
    }

    override fun showMore(more: LinearLayout, record: Record) {
        // mapOid is set by loadRecord, which onResume runs before showMore; when it is null or
        // empty, no map button is added.
        val mapOid = mapOid?.ifEmpty { null } ?: return
        more.addButton(getString(R.string.detail_show_on_map)) { open(NavigatorUrl.detailMapUrlWithTableNameAndOid(mapOid, oid.orEmpty())) }
    }
}

package com.pelnenix.bearing.client.eventguide.detail.fragment

import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil.DetailButtonType
import com.pelnenix.bearing.client.util.db.StorageManager

/** A page of the event's own text (table "pages"): its name and body. */
class PageDetailFragment : DetailFragment() {
    override val buttonTypes: List<DetailButtonType> = emptyList()

    override fun loadRecord(oid: String): Record? =
        StorageManager.getInstance().databaseQueryHelper.cursorForRawQuery("SELECT name, body FROM pages WHERE oid = ?", oid)?.use {
            // Only the first matching row counts; no row or a null cursor gives null, so the page
            // shows as not found.
            if (it.moveToFirst()) Record(it.getString(0), description = it.getString(1)) else null
        }
}

/*
 * Holds one sponsor organization from a cursor row as a grid cell. The cell reports a settable
 * column span and a row span that stays one, and it opens the organization's detail page when
 * clicked.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.database.Cursor
import android.view.View

import com.pelnenix.bearing.client.navigation.NavigatorUrl
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.util.getStringOrEmpty

class SponsorViewModel(cursor: Cursor) : GridCellViewModel() {
    private lateinit var oid: String
    lateinit var assetUrl: String
        private set
    lateinit var name: String
        private set
    private var gridColumnSpan: Int = 1
    private var gridRowSpan: Int = 1

    init {
        oid = cursor.getStringOrEmpty("oid")
        assetUrl = cursor.getStringOrEmpty("asset_url")
        name = cursor.getStringOrEmpty("organization_name")
    }

    /**
     * The span defaults to one column until set, and getColumnSpan returns the last value set
     * here.
     */
    fun setGridColumnSpan(gridColumnSpan: Int) {
        this.gridColumnSpan = gridColumnSpan
    }

    override fun getColumnSpan(): Int {
        return gridColumnSpan
    }

    override fun getRowSpan(): Int {
        return gridRowSpan
    }

    fun navigateToDetailPage(view: View) {
        val url = NavigatorUrl.detailUrlWithTableNameAndOid("organizations", oid)
        // The detail URL is asserted non-null, so a null from detailUrlWithTableNameAndOid throws
        // before any intent is built.
        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, url!!)
        view.context.startActivity(intent)
    }
}

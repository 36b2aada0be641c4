/*
 * Shows the event's map image and the names of the marked places in a vertical page built in code.
 * The oid and locationOids come from the extras or, failing that, from the link's query. The image
 * file and the places are read on Dispatchers.IO inside a coroutine bound to the activity's
 * lifecycle. The notification is shown before that read and dismissed after it, and only then are
 * the views added.
 */
package com.pelnenix.bearing.client.eventguide.map

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper
import com.pelnenix.bearing.client.model.Asset
import com.pelnenix.bearing.client.model.Location
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.navigation.NavigationType
import com.pelnenix.bearing.widget.GuideActivity
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * A map of the event (the link's "oid"; its image is the map's main asset) with the places
 * "locationOids" (comma-separated) marked on it by name; the map-preparation notification shows
 * while the map is read.
 */
class MapDispatchActivity : GuideActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        setTitle(R.string.detail_map)
        val padding = resources.getDimensionPixelSize(R.dimen.guide_card_padding)
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        findViewById<FrameLayout>(R.id.container).addView(page)
        val mapOid = intent.getStringExtra("oid") ?: intent.data?.getQueryParameter("oid")
        // Example: "a,,b" gives [a, b]; a missing value gives an empty list, because splitting ""
        // yields one empty item that the filter drops.
        val locationOids = (intent.getStringExtra("locationOids") ?: intent.data?.getQueryParameter("locationOids")).orEmpty()
            .split(",").filter { it.isNotEmpty() }
        lifecycleScope.launch {
            NotificationHelper(this@MapDispatchActivity).showMapNotification(0, 1, null as String?)
            val (image, places) = withContext(Dispatchers.IO) {
                // A missing asset, a path that is not a file, or a file BitmapFactory cannot
                // decode all leave image null.
                val path = Asset.mainAssetFor("maps", mapOid)?.assetPath
                val image = path?.takeIf { File(it).isFile }?.let { BitmapFactory.decodeFile(it) }
                // Each place found is logged as a navigation before its name is kept; mapNotNull
                // drops places with no name.
                image to SyncObject.findByCriteria(Location::class.java, SyncObject.COL_OID, locationOids).mapNotNull {
                    AnalyticsEngine.logEventLocationNavigated(NavigationType.IMAGE_MAP_DETAIL.name, it.oid, it.getAsString("name"))
                    it.getAsString("name")
                }
            }
            NotificationHelper.dismissMapNotification()
            // Without an image the page shows the unavailable text, but the place names are still
            // listed below it.
            if (image != null) {
                // adjustViewBounds lets the view resize to keep the bitmap's aspect ratio.
                page.addView(ImageView(this@MapDispatchActivity).apply { setImageBitmap(image); adjustViewBounds = true })
            } else {
                page.addView(TextView(this@MapDispatchActivity).apply { setText(R.string.detail_map_unavailable) })
            }
            places.forEach { page.addView(TextView(this@MapDispatchActivity).apply { text = getString(R.string.detail_map_marked, it) }) }
        }
    }
}

/*
 * Lists one session's photos. The page starts with a loading line, registers for the fetcher's
 * finish broadcast, then starts the fetch for its "oid" argument. When the broadcast arrives, the
 * list is emptied and refilled with one line per photo, or with a single failure or no-photos
 * line. The receiver is unregistered and the list dropped when the view goes away.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.detail.net.SessionUserPhotosFetcher
import com.pelnenix.bearing.client.model.Asset
import com.pelnenix.bearing.client.model.Session

/**
 * The photos attendees took at the session "oid": SessionUserPhotosFetcher fetches them and
 * broadcasts them, or its error, which this page lists.
 */
class SessionPhotosFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; a broadcast that arrives while it is null
     * is ignored.
     */
    private var list: LinearLayout? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val list = list ?: return
            list.removeAllViews()
            val error = intent.getStringExtra("com.pelnenix.fetchPhotosError")
            val assets = @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Asset>("com.pelnenix.fetchPhotosAssets")
            // An error string wins over any assets; missing assets or an empty list show the
            // no-photos line.
            val lines = when {
                error != null -> listOf(getString(R.string.detail_photos_failed))
                assets.isNullOrEmpty() -> listOf(getString(R.string.detail_photos_none))
                else -> assets.map {
                    AnalyticsEngine.logEventPhotoViewed(Session.TABLE_NAME, arguments?.getString("oid"), it.oid)
                    // Each photo shown is logged as viewed and shows its caption, or its URL when
                    // the caption is missing or empty.
                    it.caption?.ifEmpty { null } ?: it.assetUrl.orEmpty()
                }
            }
            lines.forEach { list.addView(TextView(context).apply { text = it }) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = resources.getDimensionPixelSize(R.dimen.guide_card_padding)
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply { setText(R.string.detail_photos_loading) })
            list = this
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.setTitle(R.string.detail_photos)
        // The receiver is registered before the fetch starts, so a result that comes back at once
        // is not missed.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, IntentFilter("com.pelnenix.fetchPhotosFinished"))
        SessionUserPhotosFetcher().fetchPhotosFor(arguments?.getString("oid"))
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        list = null
        super.onDestroyView()
    }
}

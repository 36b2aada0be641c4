/*
 * Shows no UI of its own. onCreate switches the app to the event named in the intent, hands off to
 * the guide through an app-scheme VIEW intent, and finishes. The order matters. The end of the
 * previously selected event's session is logged before the selection changes. The data center is
 * switched before the sync is started.
 */
package com.pelnenix.bearing.client.eventdirectory.controller

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions
import com.pelnenix.bearing.analytics.facts.CCSessionEndFact
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.sync.SyncService
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.SyncObject

/**
 * Opens a downloaded event: makes it the selected event (its data center the one requests go
 * to), starts its event session and its sync, and opens its guide (nx://home).
 */
class EventOpeningActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val eventOid = intent.getStringExtra(EXTRA_EVENT_OID)
        val event = SyncObject.findFirstByOid(Event::class.java, eventOid)
        // A session end is logged only when a different event was selected; reopening the same
        // event logs nothing here. This must run before setSelectedEvent, which replaces the oid
        // it reads.
        Event.getSelectedEventOid()?.takeIf { it != eventOid }?.let { CCSessionEndFact.logEventSessionEndDuration(it) }
        Event.setSelectedEvent(event)
        CCAnalyticsExtentions.updateEventOid(eventOid)
        // Unlike the directory, which applies a stored value only when one exists, this always
        // assigns whatever is stored for this event.
        HostProviderManager.dataCenter = PreferencesHelper.getEventDataCenter(eventOid)
        PreferencesHelper.setEventOpenedBefore(eventOid)
        CCSessionEndFact.setEventOpenedTimestamp(eventOid, System.currentTimeMillis())
        AnalyticsEngine.logEventSessionStarted(event)
        // Started only after the selected event and the data center have been switched.
        SyncService.startSync(this, null)

        // nx://home, as the app scheme's view
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cc_url_scheme) + "://home")).putExtra(EXTRA_ACTIVE_EVENT, event))
        // Finishing removes this screen, so Back from the guide does not return to it.
        finish()
    }

    companion object {
        const val EXTRA_EVENT_OID = "com.pelnenix.eventOid"
        const val EXTRA_EVENT_NAME = "com.pelnenix.eventName"
        const val EXTRA_EVENT_SECRET = "com.pelnenix.eventSecret"
        private const val EXTRA_ACTIVE_EVENT = "com.pelnenix.activeEvent"

        /**
         * The application's context is used when no context is given.
         */
        @JvmStatic
        fun buildEventOpeningIntent(context: Context?, eventOid: String, eventName: String?, eventSecret: String?): Intent =
            Intent(context ?: ApplicationDelegate.getContext(), EventOpeningActivity::class.java)
                .putExtra(EXTRA_EVENT_OID, eventOid)
                .putExtra(EXTRA_EVENT_NAME, eventName)
                .putExtra(EXTRA_EVENT_SECRET, eventSecret)
    }
}

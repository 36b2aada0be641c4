/*
 * Builds one analytics record per share. It copies three tracked parameters from string extras
 * keyed by each type's toString(), adds the chosen app's package name as TYPE, and logs a single
 * SHARE_ITEM action.
 */
package com.pelnenix.bearing.client.navigation

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType

/**
 * Told by the share chooser which app the user shared to; logs the share with the item's tracked
 * parameters (IntentBuilder.buildAppChooserIntent).
 */
class SocialSharingReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val params = TrackedParameterMap()
        for (type in listOf(TrackedParameterType.ENTITY_TABLE_NAME, TrackedParameterType.ENTITY_RECORD_OID, TrackedParameterType.ACTION_CONTEXT)) {
            params[type] = intent.getStringExtra(type.toString())
        }
        // EXTRA_CHOSEN_COMPONENT names the app picked in the chooser; when it is absent, TYPE is
        // set to null.
        params[TrackedParameterType.TYPE] = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)?.packageName
        AnalyticsEngine.logAction(TrackedActionType.SHARE_ITEM, params)
    }
}

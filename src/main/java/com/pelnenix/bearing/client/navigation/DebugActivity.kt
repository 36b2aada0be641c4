/*
 * Builds a read-only diagnostics screen: on create it reads the selected event, that event's
 * custom-time preference and the sign-in state, pairs each with a label, and adds one TextView
 * listing them as "label: value" lines into the activity's container.
 */
package com.pelnenix.bearing.client.navigation

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.widget.GuideActivity
import java.util.Date

/**
 * The diagnostic screen (nx://debug, reached by the guide toolbar's hidden gesture): the build,
 * the device and the selected event as the app sees them.
 */
class DebugActivity : GuideActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        setTitle(R.string.debug_title)
        val event = Event.getSelectedEvent()
        // A stored custom time of 0 counts as unset, so that line shows "-" instead of the 1970
        // epoch date.
        val customTime = PreferencesHelper.getUsingCustomTime(event?.oid)?.takeIf { it != 0L }
        val lines = listOf(
            "Release" to getString(R.string.cc_release_version),
            "Environment" to getString(R.string.cc_environment),
            "Application" to getString(R.string.cc_application_oid),
            "Device" to PreferencesHelper.getDeviceId(),
            "Event" to event?.let { "${it.name} (${it.oid})" },
            "Event time zone" to event?.timeZone()?.id,
            "Signed in" to AuthenticationHelper.isAuthenticated().toString(),
            "Custom time" to customTime?.let { Date(it).toString() }
        )
        findViewById<FrameLayout>(R.id.container).addView(TextView(this).apply {
            id = R.id.debug_info
            val padding = resources.getDimensionPixelSize(R.dimen.guide_card_padding)
            setPadding(padding, padding, padding, padding)
            // Any null value, such as no selected event or no custom time, prints as "-", so with
            // no event selected the line reads "Event: -".
            text = lines.joinToString("\n") { (name, value) -> "$name: ${value ?: "-"}" }
        })
    }
}

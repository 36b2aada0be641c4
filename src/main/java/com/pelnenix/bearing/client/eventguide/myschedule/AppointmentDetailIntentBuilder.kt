/*
 * Picks the screen for an appointment's detail view. When the core appointment detail feature is
 * enabled and an external appointment of a core-appointments event is opened while online, it
 * targets a web view form activity. Every other case builds a generic detail link for the
 * schedule_items table and converts it into a base activity intent flagged to start in a new task.
 */
package com.pelnenix.bearing.client.eventguide.myschedule

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.eventguide.schedule.ExternalAppointmentWebViewActivity
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.useCoreAppointments
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.net.NetworkAvailabilityCheck

class AppointmentDetailIntentBuilder(private val event: Event?,
                                     private val oid: String,
                                     private val title: String,
                                     private val appointmentType: String?) {

    fun build(context: Context): Intent {

        if (ApplicationSettings.isFeatureEnabled("core_appt_detail_view")) {

            // Every condition must hold; a null event, a different type or being offline falls
            // through to the generic detail link below.
            if (event != null && event.useCoreAppointments() &&
                    "external" == appointmentType &&
                    NetworkAvailabilityCheck.isOnline()) {

                // Online external appointments are opened in a web view form.
                val intent = Intent(context, ExternalAppointmentWebViewActivity::class.java)
                intent.putExtra("title", title)
                intent.putExtra("directive", "external_view_form")
                intent.putExtra("oid", oid)
                intent.putExtra("com.pelnenix.activeEvent", this.event)

                return intent
            }
        }

        val url = Uri.parse("nx://detail").buildUpon()
                .appendQueryParameter("tableName", "schedule_items")
                .appendQueryParameter("oid", oid)
                .toString()

        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        return intent
    }
}

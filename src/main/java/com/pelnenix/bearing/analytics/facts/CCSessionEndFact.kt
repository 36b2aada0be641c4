/*
 * Measures how long an event stayed open and reports it as a cc_session_end fact with a duration
 * in milliseconds and an event item. The open time is kept in preferences for each event oid:
 * setEventOpenedTimestamp stores it, and logEventSessionEndDuration reads it, sends the fact and
 * resets it to zero, so one opening produces at most one end fact. Both do nothing unless
 * core_analytics_integration is on.
 */
package com.pelnenix.bearing.analytics.facts

import android.text.TextUtils

import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

class CCSessionEndFact(duration: Long,
                       itemType: String,
                       ref: String?) : CoreAnalyticsFact(
        name = "cc_session_end",
        properties = mapOf(
                toProp("duration", duration),
                toProp("item", CCAnalyticsCommonData(type = itemType, ref = ref))
        )
) {
    companion object {
        @JvmStatic
        fun logEventSessionEndDuration(eventOid: String?) {
            if (ApplicationSettings.isFeatureEnabled("core_analytics_integration")) {
                val eventOpenedTime = PreferencesHelper.getEventOpenedTimestamp(eventOid)
                // An empty oid or a zero timestamp is skipped; zero is also the value written
                // after a report.
                if (!TextUtils.isEmpty(eventOid) && eventOpenedTime > 0) {
                    // For example, opened at 1_000_000 and ended at 1_090_000 gives 90_000 ms.
                    val durationInMillis = System.currentTimeMillis() - eventOpenedTime
                    CCAnalyticsExtentions.trackFact {
                        CCSessionEndFact(
                                duration = durationInMillis,
                                itemType = "event",
                                ref = eventOid
                        )
                    }
                    // Resetting here stops a second call for the same opening from reporting
                    // again.
                    setEventOpenedTimestamp(eventOid, 0)
                }
            }
        }

        @JvmStatic
        fun setEventOpenedTimestamp(eventOid: String?, timestamp: Long) {
            if (ApplicationSettings.isFeatureEnabled("core_analytics_integration")) {
                PreferencesHelper.setEventOpenedTimestamp(eventOid, timestamp)
            }
        }
    }
}

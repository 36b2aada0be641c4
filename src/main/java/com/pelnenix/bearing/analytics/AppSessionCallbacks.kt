package com.pelnenix.bearing.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.pelnenix.bearing.analytics.facts.CCSessionEndFact
import com.pelnenix.bearing.client.model.Event

/**
 * Ends the app session (and the open event's core-analytics session) when the app's last started activity stops (other than for a configuration
 * change) and begins a new one when an activity starts again; every start also reports the
 * orientation. The first session is started by the Application itself.
 */
class AppSessionCallbacks : Application.ActivityLifecycleCallbacks {
    /**
     * Activities between onStart and onStop; the session ends when this drops to zero.
     */
    private var startedActivities = 0
    /**
     * True only between a session end and the next start, so the first start after launch does not
     * start a second session over the Application's.
     */
    private var stopped = false

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        AnalyticsEngine.updateOrientation(activity.resources.configuration)
        if (stopped) {
            stopped = false
            AnalyticsEngine.startAnalytics()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // On a configuration change the old instance stops before the new one starts, so the count
        // touches zero briefly; isChangingConfigurations keeps that from ending the session.
        if (--startedActivities == 0 && !activity.isChangingConfigurations) {
            stopped = true
            // The session-end fact is logged before stopAnalytics.
            CCSessionEndFact.logEventSessionEndDuration(Event.getSelectedEventOid())
            AnalyticsEngine.stopAnalytics()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

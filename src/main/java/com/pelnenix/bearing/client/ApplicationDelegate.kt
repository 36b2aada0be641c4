/*
 * Runs the app's start-up once per process and keeps the application context in a static field for
 * code that has no Context. onCreate stores the context first, because the companion getters read
 * it and throw while it is unset. It then stores shipped feature switches, creates notification
 * channels, starts push registration, opens the first analytics session and registers the
 * callbacks that open later ones. The flag getters read boolean resources, so their answers follow
 * the build's resource set.
 */
package com.pelnenix.bearing.client

import android.app.Application
import android.content.Context
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.analytics.AppSessionCallbacks
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager
import com.pelnenix.bearing.client.notifications.push.sns.SnsPushProvider

/**
 * The app's Application: holds the application context for code that has no other, and the
 * flavour switches the resources set.
 */
open class ApplicationDelegate : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        ApplicationSettings.storeShipped(this)
        NotificationSyncHelper.createNotificationChannels(this)
        PushNotificationManager(SnsPushProvider(this), EventPushSubscription()).start()
        // AppSessionCallbacks restarts analytics only after a stop, so this startAnalytics call is
        // what opens the first session.
        AnalyticsEngine.instance.prepare()
        AnalyticsEngine.startAnalytics()
        CCAnalyticsExtentions.initialize(this)
        registerActivityLifecycleCallbacks(AppSessionCallbacks())
    }

    companion object {
        /**
         * lateinit, so any getter called before onCreate throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var context: Context

        @JvmStatic
        fun getContext(): Context = context

        @JvmStatic
        fun isTablet(): Boolean = context.resources.getBoolean(R.bool.is_tablet)

        /** The multi-event attendee hub app, as opposed to a single custom event app. */
        @JvmStatic
        fun isAttendeeHubApp(): Boolean = context.resources.getBoolean(R.bool.is_attendee_hub_app)

        /**
         * Any app that is not the attendee hub counts as custom; there is no third kind.
         */
        @JvmStatic
        fun isCustomApp(): Boolean = !isAttendeeHubApp()

        @JvmStatic
        fun isDataCenterSwitchEnabled(): Boolean = context.resources.getBoolean(R.bool.data_center_switch_enabled)

        @JvmStatic
        fun isGlobalEventSearchEnabled(): Boolean = context.resources.getBoolean(R.bool.global_event_search_enabled)
    }
}

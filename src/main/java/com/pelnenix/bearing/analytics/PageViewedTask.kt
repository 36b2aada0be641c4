/*
 * Holds the arguments of one page-view analytics event and hands them unchanged to
 * AnalyticsEngine.pageViewed whenever run is called.
 */
package com.pelnenix.bearing.analytics

import android.os.Bundle
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType

/**
 * The nullable arguments Bundle is passed on as is, null included.
 */
internal class PageViewedTask(private val actionType: TrackedActionType,
                     private val type: TrackedParameterType,
                     private val tableName: String,
                     private val arguments: Bundle?,
                     private val stringValues: TrackedParameterMap) {
    fun run() {
        // Each call reports again, with the values fixed at construction.
        AnalyticsEngine.pageViewed(
            actionType,
            type,
            tableName,
            arguments,
            stringValues
        )
    }
}

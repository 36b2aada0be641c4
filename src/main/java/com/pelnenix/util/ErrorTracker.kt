/*
 * Drops attributes with null values, then passes the rest, now non-null, to New Relic with the
 * exception.
 */
package com.pelnenix.util

import com.newrelic.agent.android.NewRelic

/** Reports handled exceptions to New Relic. */
object ErrorTracker {
    @JvmStatic
    fun logSilentException(exception: Exception, attributes: HashMap<String, Any?>) {
        NewRelic.recordHandledException(exception, attributes.filterValues { it != null }.mapValues { it.value!! })
    }
}

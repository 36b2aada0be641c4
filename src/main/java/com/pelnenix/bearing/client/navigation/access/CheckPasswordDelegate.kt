package com.pelnenix.bearing.client.navigation.access

import android.content.Intent
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.analytics.TrackedParameterContext

/**
 * What [checkEventPassword] reports to while it checks an event's code with the server.
 */
interface CheckPasswordDelegate {
    val metricContext: TrackedParameterContext?

    fun onError(response: ErrorHttpResult)

    /**
     * Bracket the server check of the code, for a wait indicator.
     */
    fun startProgress()

    fun stopProgress()

    /** The code was accepted: [intent] opens or downloads the event. */
    fun onSucess(intent: Intent)
}

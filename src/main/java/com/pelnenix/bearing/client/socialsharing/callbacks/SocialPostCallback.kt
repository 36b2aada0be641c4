/*
 * Receives the outcome of a post request through HttpClientResultCallback. didFinishRequest
 * handles success, didFinishWithError handles failure, and didStartRequest does nothing. The
 * hadPhoto flag, fixed at construction, picks both the analytics TYPE and the toast text. The
 * reload signal goes through LocalBroadcastManager, so only receivers registered in this process
 * get it.
 */
package com.pelnenix.bearing.client.socialsharing.callbacks

import android.content.Intent
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.bearing.net.httpclient.HttpHeaders
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType
import com.pelnenix.util.analytics.TrackedParameterValue

/**
 * The server's answer to a shared post: logs the share, tells the user and has the activity feed
 * ("com.pelnenix.activityfeed.posted") reload; on an error only tells the user.
 */
class SocialPostCallback(private val hadPhoto: Boolean) : HttpClientResultCallback<JsonHttpResult> {

    override fun didStartRequest() {
    }

    /**
     * Neither statusCode nor result is read here; reaching this method is enough to log, show the
     * toast and broadcast.
     */
    override fun didFinishRequest(statusCode: Int, headers: HttpHeaders?, result: JsonHttpResult?) {
        val params = TrackedParameterMap()
        params[TrackedParameterType.ACTION] = TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE.toString()
        // TYPE is set only for photo posts; text-only shares are logged with ACTION alone.
        if (hadPhoto) params[TrackedParameterType.TYPE] = TrackedParameterValue.SOCIAL_SHARE_PHOTO.toString()
        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, params)
        // Uses the application context, so the toast and the broadcast do not depend on a screen
        // still being open.
        val context = ApplicationDelegate.getContext()
        Toast.makeText(context, if (hadPhoto) R.string.share_photo_posted else R.string.share_posted, Toast.LENGTH_SHORT).show()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ACTION_POSTED))
    }

    /**
     * Nothing is logged or broadcast on failure.
     */
    override fun didFinishWithError(error: HubError?) {
        Toast.makeText(ApplicationDelegate.getContext(), R.string.share_post_failed, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Public, so receivers can register for this exact action string.
         */
        const val ACTION_POSTED = "com.pelnenix.activityfeed.posted"
    }
}

/*
 * Posts a CompassItem to the V3 shares URL. It requires both a login and a selected event. If
 * either is missing, it reports UNAUTHORIZED_REQUEST to shareCallback and logs, but only when an
 * item was given. On the success path, shareCallback only hears didStartRequest, and the outcome
 * goes to SharesHubHandlerCallback.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.util.CCLogger

import org.json.JSONObject

fun add(compassItem: CompassItem?, shareCallback: HttpClientResultCallback<Any>) {
    val selectedEventOid = Event.getSelectedEventOid()

    if (AuthenticationHelper.isAuthenticated() && null != selectedEventOid) {
        shareCallback.didStartRequest()
        val uri = CompassUriBuilder(CompassUriBuilder.UrlType.V3_SHARES_URL).toString()
        val context = JSONObject()
        // This is true only when the item's shareType equals the PHOTO name, and a null item gives
        // false. It is sent as request context so the callback can read it back.
        context.put("hadPhoto", CompassItem.ShareType.PHOTO.name == compassItem?.shareType)
        val request = CompassHttpClient.getInstance().post(uri, compassItem?.syncable, context)
        request.retryable(selectedEventOid)
        request.dispatch(SharesHubHandlerCallback::class.java)
    } else {
        if (null != compassItem) {
            val error = HubError()
            error.statusCode = HubError.HubErrorCode.UNAUTHORIZED_REQUEST
            shareCallback.didFinishWithError(error)
            CCLogger.warn("SharesHubHandler", "add", "could not add compass item.  user is not logged in! compassItem = $compassItem")
        }
    }
}

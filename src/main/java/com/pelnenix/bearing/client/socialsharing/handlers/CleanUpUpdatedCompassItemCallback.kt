/*
 * Handles errors from the CompassItem update request. Only ITEM_NOT_FOUND is acted on, by deleting
 * the local item the request named. Every other error is ignored.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.util.coroutines.work

class CleanUpUpdatedCompassItemCallback : HttpDispatch.Callback() {
    override fun onError(details: HttpRequestDetails, errorResult: ErrorHttpResult, retried: Boolean) {
        work("CleanUpUpdatedCompassItemCallback") {
            if (HubError.HubErrorCode.ITEM_NOT_FOUND == errorResult.error?.statusCode) {
                val jsonBody = details.body()
                // Only the body's first top-level key is read. For example, the body {"note":
                // {"oid": "a1"}} leads to deleting the local CompassItem with oid a1, if one
                // exists.
                jsonBody?.keys()?.asSequence()?.first()?.let { firstKey ->
                    jsonBody.optJSONObject(firstKey)?.optString("oid")?.let { oid ->
                        SyncObject.findFirstByOid(CompassItem::class.java, oid)?.delete()
                    }
                }
            }
        }
    }
}

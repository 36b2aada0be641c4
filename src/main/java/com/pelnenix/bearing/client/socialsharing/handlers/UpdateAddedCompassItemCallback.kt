/*
 * After a CompassItem post succeeds, merges the server's copy into the local record. The request
 * body and the response are both read under the request body's first key. The oid in the request
 * body finds the local item, which is then updated from the response object. If the response lacks
 * that key or no local item matches, nothing changes.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.update
import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.work

class UpdateAddedCompassItemCallback : HttpDispatch.Callback() {
    override fun onComplete(details: HttpRequestDetails, result: JsonHttpResult, retried: Boolean) {
        work("UpdateAddedCompassItemCallback") {
            val jsonBody = details.body()
            jsonBody?.keys()?.asSequence()?.first()?.let { firstKey ->
                result.json?.optJSONObject(firstKey)?.let { serverItemJson ->
                    jsonBody.optJSONObject(firstKey)?.optString("oid")?.let { oid ->
                        val item = SyncObject.findFirstByOid(CompassItem::class.java, oid)
                        item?.update(serverItemJson)
                    }
                }
            }
        }
    }
}

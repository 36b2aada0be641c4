/*
 * Sends CompassItem changes to the server through CompassHttpClient. add posts the item's syncable
 * form to the URL for its urlType. update puts the item to that URL with its oid appended, and
 * deleteItem sends a delete to that same oid URL. Each request is made retryable under the
 * selected event's oid before dispatch. add and update check authentication first and only log a
 * warning when the user is not logged in, while deleteItem dispatches without that check.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.urlType
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpRequest
import com.pelnenix.util.CCLogger

class NotesSharingHubHandler {
    companion object {
        val TAG: String = NotesSharingHubHandler::class.java.simpleName

        @JvmStatic
        fun add(compassItem: CompassItem) {
            if (AuthenticationHelper.isAuthenticated()) {
                val uri = CompassUriBuilder(compassItem.urlType).toString()
                val request: HttpRequest = CompassHttpClient.getInstance()
                    .post(uri, compassItem.syncable, null)
                request.retryable(Event.getSelectedEventOid())
                // The success callback merges the server's response into the local item.
                request.dispatch(UpdateAddedCompassItemCallback::class.java)
            } else {
                CCLogger.warn(TAG, "add", "could not add compass item.  user is not logged in! compassItem=$compassItem")
            }
        }

        @JvmStatic
        fun update(compassItem: CompassItem?) {
            if (AuthenticationHelper.isAuthenticated()) {
                if (compassItem != null) {
                    val uriBuilder = CompassUriBuilder(compassItem.urlType)
                    uriBuilder.appendEncodedPath(compassItem.oid)
                    val uri = uriBuilder.toString()
                    val request: HttpRequest = CompassHttpClient.getInstance()
                        .put(uri, compassItem.syncable, null)
                    request.retryable(Event.getSelectedEventOid())
                    // When the server answers ITEM_NOT_FOUND, this callback deletes the local copy
                    // of the item.
                    request.dispatch(CleanUpUpdatedCompassItemCallback::class.java)
                }
            } else if (compassItem != null) {
                CCLogger.warn(TAG, "update", "could not update compass item.  user is not logged in! compassItem=$compassItem")
            }
        }

        fun deleteItem(compassItem: CompassItem) {
            val uriBuilder = CompassUriBuilder(compassItem.urlType)
            uriBuilder.appendEncodedPath(compassItem.oid)
            val uri = uriBuilder.toString()
            val request: HttpRequest = CompassHttpClient.getInstance().delete(uri, null, null)
            request.retryable(Event.getSelectedEventOid())
            request.dispatch(null)
        }
    }
}

/*
 * Fetches the user photos attached to a session from the gallery endpoint and reports the outcome
 * as a local broadcast. fetchPhotosFor runs on its own IO-dispatched scope, builds the URL with
 * getUrlForOid and waits for the GET response. It hands a JSON result to parsePhotos, which
 * converts each entry with jsonToAsset. Success and failure both send the same fetchPhotosFinished
 * action, and receivers tell them apart by whether the assets extra or the error extra is present.
 */
package com.pelnenix.bearing.client.eventguide.detail.net

import android.content.Intent
import androidx.annotation.VisibleForTesting
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Asset
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.date.DateUtility
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

class SessionUserPhotosFetcher : CoroutineScope by CoroutineScope(Dispatchers.IO) + Job() + CoroutineName("SessionUserPhotosFetcher") {

    /**
     * Returns the launched Job so callers can wait for or cancel the request. A null or blank oid
     * is reported as an error without any network call.
     */
    fun fetchPhotosFor(sessionOid: String?): Job = launch {
        if (sessionOid.isNullOrBlank()) {
            notifyOfError("Failed to fetch photos - invalid session oid")
            return@launch
        }

        val client = CompassHttpClient.getInstance()
        val url = getUrlForOid(sessionOid)
        val request = client.get(url, null, null)
        val result = request.waitForResponse()

        when (result) {
            is JsonHttpResult -> {
                val json = result.json
                if (json != null) {
                    parsePhotos(json)
                }
            }
            is ErrorHttpResult -> {
                // Falls back to a generic message when the error or its hub message is absent, so
                // the error broadcast always carries text.
                val hubError = result.error?.hubErrorMessage ?: "Unexpected Error"
                CCLogger.error(TAG, "fetchPhotosFor", "Failed to fetch photos, hubError : $hubError")
                notifyOfError(hubError)
            }
        }
    }

    /**
     * Sends the parsed assets, possibly an empty list, as a parcelable list extra under the shared
     * finished action.
     */
    private fun notifyOfSuccess(assets: ArrayList<Asset>) {
        val intent = Intent()
        intent.action = "com.pelnenix.fetchPhotosFinished"
        intent.putParcelableArrayListExtra("com.pelnenix.fetchPhotosAssets", assets)

        val broadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
        broadcastManager.sendBroadcast(intent)
    }

    @VisibleForTesting
    internal fun notifyOfError(error: String) {
        val intent = Intent()
        intent.action = "com.pelnenix.fetchPhotosFinished"
        intent.putExtra("com.pelnenix.fetchPhotosError", error)

        val broadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
        broadcastManager.sendBroadcast(intent)
    }

    @VisibleForTesting
    internal fun parsePhotos(result: JSONObject) {
        // A missing or mistyped field in any photo throws JSONException, so one bad entry turns
        // the whole response into an error broadcast that includes the raw JSON.
        try {
            val photos = result.getJSONArray("photos")
            val assets = ArrayList<Asset>(photos.length())
            // lastIndex is -1 for an empty array, giving an empty range and broadcasting an empty
            // success list.
            val lastIndex = photos.length() - 1
            for (i in 0..lastIndex) {
                val photo = photos.getJSONObject(i)
                assets.add(jsonToAsset(photo))
            }
            notifyOfSuccess(assets)
        } catch (e: JSONException) {
            val message = "Unable to parse photos for result = $result"
            CCLogger.error(TAG, "parsePhotos", message, e)
            notifyOfError(message)
        }
    }

    @VisibleForTesting
    internal fun getUrlForOid(sessionOid: String): String {
        val builder = CompassUriBuilder(CompassUriBuilder.UrlType.V3_GALLERY_URL)
        builder.appendPath(sessionOid)
        return builder.build().toString()
    }

    /**
     * Every field is read with getString, so each key is required. assetType is always IMAGE_USER
     * for these user photos.
     */
    private fun jsonToAsset(photo: JSONObject): Asset {
        val asset = Asset()
        asset.oid = photo.getString("oid")
        asset.assetType = "IMAGE_USER"
        asset.assetUrl = photo.getString("asset_url")
        asset.assetPath = photo.getString("asset_path")
        asset.thumbnailUrl = photo.getString("asset_thumb_url")
        asset.thumbnailPath = photo.getString("asset_thumb_path")
        asset.caption = photo.getString("caption")
        asset.entityRecordOid = photo.getString("entity_oid")
        asset.entityTableName = photo.getString("entity_type")
        asset.createdAt = DateUtility.stringToDate(photo.getString("created_at"))
        asset.updatedAt = DateUtility.stringToDate(photo.getString("updated_at"))
        return asset
    }

    companion object {
        private const val TAG = "SessionUserPhotosFetcher"
    }
}

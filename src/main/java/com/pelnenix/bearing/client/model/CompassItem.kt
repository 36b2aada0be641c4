package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.socialsharing.handlers.NotesSharingHubHandler
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.work
import com.pelnenix.util.date.DateUtility
import java.text.ParseException
import kotlinx.coroutines.Job
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "CompassItemKt"

fun CompassItem.createOrUpdate() : Job {
    return work("createOrUpdate:$shareType:$oid") {
        //Save to CompassApp
        val isNew = oid.isNullOrEmpty()

        try {
            updatedBy = "C"
            save()
        } catch (ex: Exception) {
            CCLogger.error(TAG, "onSave",
                    "Error saving compass item to database. compassItem = $this. Error message = ${ex.localizedMessage}", ex)
        }

        //If network isn't available, let user know
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            // Offline only shows a toast. The add or update call is still made.
            SocialSharingHandler.showOfflineToast(this@createOrUpdate)
        }

        //Check to see if Item exists in server.  If not, create it, if it does, update it.
        if (isNew) {
            NotesSharingHubHandler.add(this@createOrUpdate)
        } else {
            NotesSharingHubHandler.update(this@createOrUpdate)
        }
    }
}

/**
 * Update Compass Item after json response from server.
 * Used on upsync success to store received data on local db obj.
 */
@Throws(JSONException::class, ParseException::class)
fun CompassItem.update(result: JSONObject) {
    // A missing oid is passed on as null.
    val oid = if (result.has("oid")) result.getString("oid") else null
    val dateParser = DateUtility.ZULU_DATE_FORMATTER
    if (result.has("created_at")) {
        // ParseException from a malformed date propagates to the caller.
        createdAt = dateParser.parse(result.getString("created_at"))
    }
    if (result.has("updated_at")) {
        updatedAt = dateParser.parse(result.getString("updated_at"))
    }

    updateWithNewOid(oid)
}

fun CompassItem.deleteWork() : Job {
    //Deletes from the local db on a background thread.
    return work("Delete:$oid") {
        val rowsDeleted = delete()
        CCLogger.log(TAG, "deleteItem", String.format("rowsDeleted = %s", rowsDeleted))
        // The server delete runs only if a local row was removed and the item is a note. A null or
        // unknown shareType throws here.
        if (rowsDeleted > 0) {
            if (CompassItem.ShareType.valueOf(shareType!!) == CompassItem.ShareType.NOTE) {
                NotesSharingHubHandler.deleteItem(this@deleteWork)
            }
        }
    }
}

val CompassItem.urlType: CompassUriBuilder.UrlType?
    get() = if (shareType == CompassItem.ShareType.NOTE.name) {
        // Types other than NOTE have no URL type and return null.
        CompassUriBuilder.UrlType.V3_NOTES_URL
    } else null

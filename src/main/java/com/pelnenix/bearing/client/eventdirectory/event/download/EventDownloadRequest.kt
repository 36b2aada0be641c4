/*
 * Holds the parameters of one event download as a Parcelable value, with the nullable JSONObject
 * field written and read through JSONParceler. Instances come from the primary constructor or from
 * Builder, whose setters check each optional string before build() copies every builder field into
 * a request.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download

import android.os.Parcelable

import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler

import org.json.JSONObject

@Parcelize
@TypeParceler<JSONObject?, JSONParceler>()
class EventDownloadRequest(val eventOid: String,
                           val packageEncryptionKey: String?,
                           val databaseUrl: String?,
                           val directoryInfoUrl: String?,
                           val isUserInitiated: Boolean,
                           val taskType: Int,
                           val eventJSON: JSONObject?,
): Parcelable {

    // Passes the seven builder fields by position, so their order must match the primary
    // constructor's parameters.
    private constructor(builder: Builder) : this(builder.eventOid,
                                                 builder.packageEncryptionKey,
                                                 builder.databaseUrl,
                                                 builder.directoryInfoUrl,
                                                 builder.isUserInitiated,
                                                 builder.taskType,
                                                 builder.eventJSON)

    // Starts from the one required value, and every other field keeps its default until its setter
    // runs: Builder("e1").databaseUrl("u").build() yields a null key and info URL, taskType 0,
    // isUserInitiated false and no JSON.
    class Builder(eventOid: String) {

        val eventOid: String
        var packageEncryptionKey: String? = null
        var databaseUrl: String? = null
        var directoryInfoUrl: String? = null
        // Only code inside Builder can change this value, and it defaults to false.
        var isUserInitiated: Boolean = false
            private set
        var taskType: Int = 0
        var eventJSON: JSONObject? = null

        // An empty eventOid throws IllegalArgumentException as soon as the builder is made, so no
        // builder-made request lacks an event id.
        init {
            this.eventOid = eventOid

            if (this.eventOid.length <= 0) {
                throw IllegalArgumentException("eventOid may not be blank")
            }
        }

        // Only a non-empty key is accepted, and a zero-length string throws
        // IllegalArgumentException. If this setter is never called the field stays null; the two
        // URL setters below follow the same rule.
        fun packageEncryptionKey(packageEncryptionKey: String): Builder {
            if (packageEncryptionKey.length <= 0) {
                throw IllegalArgumentException("packageEncryptionKey may not be blank")
            }

            this.packageEncryptionKey = packageEncryptionKey
            return this
        }

        fun databaseUrl(databaseUrl: String): Builder {
            if (databaseUrl.length <= 0) {
                throw IllegalArgumentException("databaseUrl may not be blank")
            }

            this.databaseUrl = databaseUrl
            return this
        }

        fun directoryInfoUrl(directoryInfoUrl: String): Builder {
            if (directoryInfoUrl.length <= 0) {
                throw IllegalArgumentException("directoryInfoUrl may not be blank")
            }

            this.directoryInfoUrl = directoryInfoUrl
            return this
        }

        fun taskType(taskType: Int): Builder {
            this.taskType = taskType
            return this
        }

        fun eventJSON(eventJSON: JSONObject?): Builder {
            this.eventJSON = eventJSON
            return this
        }

        fun build(): EventDownloadRequest {
            return EventDownloadRequest(this)
        }

    }

}

/*
 * Wraps one event's directory JSON and reads each property from it on every access, so a missing
 * key reads as an empty string or false. Identity rests on the oid alone, and a parcel carries the
 * whole JSON as text that is parsed again on the way back.
 */
package com.pelnenix.bearing.client.model

import android.os.Parcel
import android.os.Parcelable
import com.pelnenix.util.analytics.TrackedParameterValue
import org.json.JSONObject

/**
 * An event as listed by the event directory: a view over its directory JSON.
 */
class LightWeightEvent(val eventJson: JSONObject) : Parcelable {

    val oid: String
        get() = eventJson.optString("oid")

    val name: String
        get() = eventJson.optString("name")

    /** "public", "hidden" or "locked". */
    val type: String
        get() = eventJson.optString("type")

    /**
     * An absent or empty data_center reads as null.
     */
    val dataCenter: String?
        get() = eventJson.optString("data_center").ifEmpty { null }

    val isLoginRequired: Boolean
        get() = eventJson.optBoolean("is_login_required")

    val isPreview: Boolean
        get() = eventJson.optBoolean("is_preview")

    /** The directory URL the event downloads from. */
    val directoryInfoUrl: String
        get() = eventJson.optString("directory_info_url")

    /**
     * Any other type, an empty one included, counts as public.
     */
    val privacyLevelForMetric: TrackedParameterValue
        get() = when (type) {
            "hidden" -> TrackedParameterValue.EVENT_PRIVACY_LEVEL_HIDDEN
            "locked" -> TrackedParameterValue.EVENT_PRIVACY_LEVEL_LOCKED
            else -> TrackedParameterValue.EVENT_PRIVACY_LEVEL_PUBLIC
        }

    /**
     * Events with the same oid are equal whatever else their JSON holds, and hashCode follows the
     * same rule.
     */
    override fun equals(other: Any?) = other is LightWeightEvent && other.oid == oid

    override fun hashCode() = oid.hashCode()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(eventJson.toString())

    companion object CREATOR : Parcelable.Creator<LightWeightEvent> {
        // A null string parses as an empty object, whose oid then reads as empty.
        override fun createFromParcel(source: Parcel) = LightWeightEvent(JSONObject(source.readString() ?: "{}"))

        override fun newArray(size: Int) = arrayOfNulls<LightWeightEvent>(size)
    }
}

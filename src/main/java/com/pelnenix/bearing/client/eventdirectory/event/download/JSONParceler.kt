/*
 * A null object is written as a null string and read back as null; any other object is written as
 * its text and parsed again when read.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download

import android.os.Parcel
import kotlinx.parcelize.Parceler
import org.json.JSONObject

/** Parcels a JSONObject as its JSON text. */
object JSONParceler : Parceler<JSONObject?> {
    override fun create(parcel: Parcel): JSONObject? = parcel.readString()?.let { JSONObject(it) }

    override fun JSONObject?.write(parcel: Parcel, flags: Int) {
        parcel.writeString(this?.toString())
    }
}

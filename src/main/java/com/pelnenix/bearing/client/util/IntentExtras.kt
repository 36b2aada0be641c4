@file:JvmName("IntentExtras")

package com.pelnenix.bearing.client.util

import android.content.Intent
import android.os.Parcelable

/**
 * Safely retrieves a string extra from the supplied [Intent].  If the Intent is null, or the intended key isn't
 * found, this function will return a null. Otherwise it will return the requested string.
 *
 * @param intent: Intent - The [Intent] to search.
 * @param key: String - The name of the key to find.
 * @return String? - The discovered value, null if the key wasn't found.
 */
fun safeGetString(intent: Intent?, key: String): String? {
    // Returns null both when the intent is null and when the key is missing or holds another type.
    return intent?.getStringExtra(key)
}

/**
 * Safely retrieves a Parcelable extra from the supplied [Intent].  If the Intent is null, or the
 * intended key isn't found, this function will return a null. Otherwise it will return the requested Parcelable.
 *
 * @param intent Intent - The [Intent] to search.
 * @param key String - The name of the key to find.
 * @return Parcelable? - The discovered value, null if the key wasn't found.
 */
fun safeGetParcelable(intent: Intent?, key: String): Parcelable? {
    // Uses the untyped getParcelableExtra, so the caller must cast the result.
    return intent?.getParcelableExtra(key)
}

/*
 * Small extensions for reading Cursor rows, opening per-event preferences, comparing Ints,
 * single-quoting strings and reaching a Calendar's hour.
 */
package com.pelnenix.util

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Event
import java.util.Calendar

/**
 * Yields null when the column is absent, so an index of -1 never reaches getString.
 */
fun Cursor.getStringOrNull(columnName: String): String? = getColumnIndex(columnName).takeIf { it >= 0 }?.let(this::getString)
/**
 * Yields "" both for an absent column and for a SQL NULL value.
 */
fun Cursor.getStringOrEmpty(columnName: String): String = getColumnIndex(columnName).takeIf { it >= 0 && !isNull(it) }?.let(this::getString) ?: ""
/**
 * The file name combines the application OID string resource with the selected event OID, so each
 * event keeps its own preferences file.
 */
fun Context.getEventSharedPreferences(): SharedPreferences =
        getSharedPreferences(
                "pelnenix_app_preferences_app%s_event%s".format(
                        getString(R.string.cc_application_oid),
                        Event.getSelectedEventOid()), Context.MODE_PRIVATE)
/**
 * Every element is the same cursor moved to the next row, so read values inside the loop;
 * collected elements all refer to the cursor's final position. An empty cursor yields nothing.
 */
fun Cursor.asSequence() = sequence {
    if (moveToFirst()) {
        do {
            yield(this@asSequence)
        } while (moveToNext())
    }
}

infix fun Int.greaterThan(value: Int): Boolean = this > value
infix fun Int.greaterThanOrEqual(value: Int): Boolean = this >= value

val String.singleQuoted: String
    get() = "'" + this + "'"

/**
 * Columns absent from the cursor are stored as null values.
 */
fun Cursor.copySparseContentsTo(contents: ContentValues, vararg keys: String) {
    keys.forEach {
        contents.put(it, getStringOrNull(it))
    }
}

/**
 * Uses the 24-hour field; on a lenient Calendar, setting 25 rolls over into the next day.
 */
var Calendar.hourOfDay: Int
    get() = get(Calendar.HOUR_OF_DAY)
    set(value) = set(Calendar.HOUR_OF_DAY, value)

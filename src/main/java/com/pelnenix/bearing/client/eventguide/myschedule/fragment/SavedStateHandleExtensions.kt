package com.pelnenix.bearing.client.eventguide.myschedule.fragment

import androidx.lifecycle.SavedStateHandle
import kotlin.reflect.KProperty

/** The value under [key], storing [default] there first when the key is missing. */
@Suppress("UNCHECKED_CAST")
fun <T> SavedStateHandle.getOrPut(key: String, default: T): T =
    if (contains(key)) get<T>(key) as T else default.also { set(key, it) }

/** A property kept in the saved state under its own name. */
@Suppress("UNCHECKED_CAST")
operator fun <T> SavedStateHandle.getValue(thisRef: Any?, property: KProperty<*>): T = get<T>(property.name) as T

/**
 * Writes under the property's name, the key getValue reads. A key never set reads as null, cast
 * unchecked to T.
 */
operator fun <T> SavedStateHandle.setValue(thisRef: Any?, property: KProperty<*>, value: T) = set(property.name, value)

package com.pelnenix.util

import java.lang.ref.WeakReference
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** A property that holds [value] weakly: it reads null once the value has been collected. */
fun <T> weakReference(value: T): ReadOnlyProperty<Any?, T?> {
    // Only the weak reference is captured, so the delegate never keeps the value alive.
    val reference = WeakReference(value)
    return ReadOnlyProperty { _, _: KProperty<*> -> reference.get() }
}

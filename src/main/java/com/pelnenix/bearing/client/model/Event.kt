/*
 * Adds Event extensions that keep boolean preferences per event through PreferencesHelper, keyed
 * by the event's oid, and read date fields as raw strings through getAsString.
 */
package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.global.helper.PreferencesHelper

fun Event.setBooleanPreference(key: String, value: Boolean) {
  PreferencesHelper.setBooleanPreferenceForEvent(oid, key, value)
}

fun Event.getBooleanPreference(key: String): Boolean {
  return PreferencesHelper.getBooleanPreferenceForEvent(oid, key)
}

/**
 * A null receiver, or any mode other than exactly "external", yields false.
 */
fun Event?.useCoreAppointments(): Boolean {
  return "external" == this?.appointmentMode
}

val Event.startDateString: String?
  get() = this.getAsString("start_date")

val Event.endDateString: String?
  get() = this.getAsString("end_date")

val Event.startDateTimeString: String?
  get() = this.getAsString("start_datetime")

val Event.endDateTimeString: String?
  get() = this.getAsString("end_datetime")

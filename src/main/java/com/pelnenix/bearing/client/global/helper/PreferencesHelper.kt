package com.pelnenix.bearing.client.global.helper

import android.content.Context
import android.content.SharedPreferences
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import java.util.UUID

/**
 * The app's shared preferences, and those kept per event (one file per event, the file
 * Context.getEventSharedPreferences() opens for the selected event).
 */
object PreferencesHelper {
    /**
     * SELECTED_EVENT_OID, IS_FIRST_LOAD, DEVICE_ID and SCREENSHOT_ENABLED live in the app file;
     * the other keys live in each event's own file.
     */
    private const val SELECTED_EVENT_OID = "selectedEventOid"
    private const val IS_FIRST_LOAD = "isFirstLoad"
    private const val DEVICE_ID = "deviceId"
    private const val EVENT_OPENED_TIMESTAMP = "eventOpenedTimestamp"
    private const val EVENT_OPENED_BEFORE = "eventOpenedBefore"
    private const val EVENT_DATA_CENTER = "eventDataCenter"
    private const val USING_CUSTOM_TIME = "usingCustomTime"
    /**
     * A prefix: the environment name is appended, so each environment keeps its own switch.
     */
    private const val SCREENSHOT_ENABLED = "screenshotEnabledOnSecureWindow_"

    /**
     * Looked up on every use rather than held, so this object can be touched before the
     * application context exists.
     */
    private val context: Context
        get() = ApplicationDelegate.getContext()

    private val appPreferences: SharedPreferences
        get() = context.getSharedPreferences("pelnenix_app_preferences", Context.MODE_PRIVATE)

    /**
     * For app oid "A1" and event "E9" this gives "pelnenix_app_preferences_appA1_eventE9"; a null
     * oid formats as "null", so all null callers share one file.
     */
    private fun eventPreferencesName(eventOid: String?) =
        "pelnenix_app_preferences_app%s_event%s".format(context.getString(R.string.cc_application_oid), eventOid)

    private fun eventPreferences(eventOid: String?): SharedPreferences =
        context.getSharedPreferences(eventPreferencesName(eventOid), Context.MODE_PRIVATE)

    @JvmStatic
    fun getSelectedEventOid(): String? = appPreferences.getString(SELECTED_EVENT_OID, null)

    @JvmStatic
    fun setSelectedEventOid(eventOid: String?) = appPreferences.edit().putString(SELECTED_EVENT_OID, eventOid).apply()

    /**
     * False for a key never written.
     */
    @JvmStatic
    fun getBooleanPreferenceForEvent(eventOid: String?, key: String): Boolean = eventPreferences(eventOid).getBoolean(key, false)

    @JvmStatic
    fun setBooleanPreferenceForEvent(eventOid: String?, key: String, value: Boolean) =
        eventPreferences(eventOid).edit().putBoolean(key, value).apply()

    /**
     * Removes every preference kept for the event.
     */
    @JvmStatic
    fun deleteLocalSharedPreferenceForEvent(eventOid: String) {
        // commit() empties the in-memory instance for this name at once, which the process may
        // still hand out after the file below is deleted.
        eventPreferences(eventOid).edit().clear().commit()
        context.deleteSharedPreferences(eventPreferencesName(eventOid))
    }

    @JvmStatic
    fun getEventDataCenter(eventOid: String?): String? = eventPreferences(eventOid).getString(EVENT_DATA_CENTER, null)

    @JvmStatic
    fun setEventDataCenter(eventOid: String?, dataCenter: String?) =
        eventPreferences(eventOid).edit().putString(EVENT_DATA_CENTER, dataCenter).apply()

    /**
     * Stays true once set; only deleting the event's preferences resets it.
     */
    @JvmStatic
    fun hasEventOpenedBefore(eventOid: String?): Boolean = eventPreferences(eventOid).getBoolean(EVENT_OPENED_BEFORE, false)

    /** Marks the event as opened once, after which a locked event no longer asks for its password. */
    @JvmStatic
    fun setEventOpenedBefore(eventOid: String?) = eventPreferences(eventOid).edit().putBoolean(EVENT_OPENED_BEFORE, true).apply()

    /**
     * 0 when the event was never opened.
     */
    @JvmStatic
    fun getEventOpenedTimestamp(eventOid: String?): Long = eventPreferences(eventOid).getLong(EVENT_OPENED_TIMESTAMP, 0)

    @JvmStatic
    fun setEventOpenedTimestamp(eventOid: String?, timestamp: Long) =
        eventPreferences(eventOid).edit().putLong(EVENT_OPENED_TIMESTAMP, timestamp).apply()

    /** The debug "now" set for the event, in ms, or null when the real time is used. */
    @JvmStatic
    fun getUsingCustomTime(eventOid: String?): Long? =
        eventPreferences(eventOid).takeIf { it.contains(USING_CUSTOM_TIME) }?.getLong(USING_CUSTOM_TIME, 0)

    /**
     * True on a fresh install until setIsFirstLoad(false) is called.
     */
    @JvmStatic
    fun getIsFirstLoad(): Boolean = appPreferences.getBoolean(IS_FIRST_LOAD, true)

    @JvmStatic
    fun setIsFirstLoad(isFirstLoad: Boolean) = appPreferences.edit().putBoolean(IS_FIRST_LOAD, isFirstLoad).apply()

    /** A random id made on first use and kept for this install. */
    @JvmStatic
    @Synchronized
    fun getDeviceId(): String? = appPreferences.getString(DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
        // Synchronized so two first calls cannot each store a different id; apply() makes the new
        // value readable at once, before it reaches disk.
        appPreferences.edit().putString(DEVICE_ID, it).apply()
    }

    /** A debug switch per server environment; screenshots of secure windows are off by default. */
    @JvmStatic
    fun getIsScreenshotEnabledOnSecureWindow(environment: String): Boolean =
        appPreferences.getBoolean(SCREENSHOT_ENABLED + environment, false)
}

package com.pelnenix.bearing.client.model

import org.json.JSONException
import org.json.JSONObject

/**
 * The selected event's theme (table "themes", one row): the JSON ThemeSync stores, with "theme" ->
 * "colors" (name -> {"value": "#RRGGBB"}) and "images" (name -> {"path", "uri", "custom"}).
 */
class Theme : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    /**
     * The JSON is only stored on this row. getThemeAsJson keeps its cached copy until
     * refreshCachedThemeJson runs or the selected event changes.
     */
    fun setColThemeJson(themeJson: String) = put(COL_THEME_JSON, themeJson)

    companion object {
        const val TABLE_NAME = "themes"
        const val COL_THEME_JSON = "theme_json"

        // Both fields change together under the class lock. A null result is cached too, so a
        // missing or malformed theme is not read again until the event changes or a refresh.
        private var cachedEventOid: String? = null
        private var cachedThemeJson: JSONObject? = null

        /** The stored theme of the selected event, or a new one to fill and save. */
        @JvmStatic
        fun getEventTheme(): Theme = findFirstByCriteria(Theme::class.java, null) ?: Theme()

        /** The selected event's theme JSON, read once per event until [refreshCachedThemeJson]. */
        @JvmStatic
        @Synchronized
        fun getThemeAsJson(): JSONObject? {
            val eventOid = Event.getSelectedEventOid()
            if (eventOid != cachedEventOid) {
                cachedEventOid = eventOid
                cachedThemeJson = readThemeJson(eventOid)
            }
            return cachedThemeJson
        }

        @JvmStatic
        @Synchronized
        fun refreshCachedThemeJson() {
            // Re-reads even when the selected event is unchanged, so a newly saved theme takes
            // effect.
            cachedEventOid = Event.getSelectedEventOid()
            cachedThemeJson = readThemeJson(cachedEventOid)
        }

        private fun readThemeJson(eventOid: String?): JSONObject? {
            // With no selected event there is no theme.
            eventOid ?: return null
            val json = findFirstByCriteria(Theme::class.java, null)?.getAsString(COL_THEME_JSON) ?: return null
            return try {
                JSONObject(json)
            } catch (e: JSONException) {
                null
            }
        }
    }
}

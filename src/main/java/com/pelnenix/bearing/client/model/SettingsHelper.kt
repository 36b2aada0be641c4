package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.util.db.StorageManager

/**
 * The selected event's named settings (table "settings" of the event database).
 */
object SettingsHelper {
    /**
     * Null when the setting is missing, its value is null, or there is no cursor. The enabled
     * check lowercases first, so "TRUE" and "T" count too; any other value, or no setting, is
     * false.
     */
    @JvmStatic
    fun settingValueForName(name: String): String? =
        StorageManager.getInstance().databaseQueryHelper.cursorForQuery(
            "settings", arrayOf("value"), "name = ?", arrayOf(name), null, null, null, DBContext.DBContextType.EVENT
        )?.use { if (it.moveToFirst()) it.getString(0) else null }

    /** True for the values "true", "t" and "1". */
    @JvmStatic
    fun settingEnabledForKey(name: String): Boolean =
        settingValueForName(name)?.lowercase() in setOf("true", "t", "1")
}

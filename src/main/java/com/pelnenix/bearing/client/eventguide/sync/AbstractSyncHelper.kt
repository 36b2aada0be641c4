package com.pelnenix.bearing.client.eventguide.sync

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.model.SettingsHelper
import com.pelnenix.bearing.client.model.SyncDateHelper
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder
import java.util.Date

/**
 * Base of the sync helpers: the sync dates kept in the event's settings, in the server's UTC form.
 */
abstract class AbstractSyncHelper {

    companion object {
        /** Stores [date] as the setting [name] of the selected event, or of [database]. */
        @JvmStatic
        @JvmOverloads
        fun persistSyncEventSetting(name: String, date: Date?, database: SQLiteDatabaseHolder? = null) {
            // A row that conflicts with a stored setting is replaced instead of failing the
            // insert. Without [database], the selected event's database is required.
            val values = ContentValues().apply {
                put("name", name)
                // A null date stores a null value, which reads back as null from syncEventSetting,
                // as if the event had never synced.
                put("value", date?.let { SyncDateHelper.toZulu(it) })
            }
            (database ?: StorageManager.getInstance().databaseQueryHelper.requireDatabase(DBContext.DBContextType.EVENT))
                .insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }

        /** The selected event's setting [name], as stored by [persistSyncEventSetting]. */
        @JvmStatic
        fun syncEventSetting(name: String): String? = SettingsHelper.settingValueForName(name)
    }
}

/*
 * Reads and writes named app-wide settings, kept as rows of the "app_settings" table with a "name"
 * and a "value" column. A missing row and a null value both read back as null.
 */
package com.pelnenix.bearing.client.model;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.annotation.DBContext;

/**
 * A named app-wide setting (table "app_settings" of the app database).
 */
@DBContext(DBContext.DBContextType.APP)
public class AppSetting extends SyncObject {
    @Override
    public String getTableName() {
        return "app_settings";
    }

    @Nullable
    public static String settingValueForName(String name) {
        AppSetting setting = findFirstByField(AppSetting.class, "name", name);
        return setting == null ? null : setting.getAsString("value");
    }

    /**
     * Sets the value on the first row found with that name. When there is no such row, it makes a
     * new row holding the name.
     */
    public static void saveSettingValueForName(@Nullable String value, String name) {
        AppSetting setting = findFirstByField(AppSetting.class, "name", name);
        if (setting == null) {
            setting = new AppSetting();
            setting.put("name", name);
        }
        setting.put("value", value);
        setting.save();
    }
}

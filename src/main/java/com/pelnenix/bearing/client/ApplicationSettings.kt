package com.pelnenix.bearing.client

import android.content.Context
import com.pelnenix.bearing.client.model.AppSetting
import java.util.Properties

/**
 * App-wide feature flags, stored as app settings named after the feature ("game",
 * "secure_login_flow", ...) with the value "true" when on.
 */
object ApplicationSettings {
    /**
     * Case-insensitive: "true", "t" and "1" turn a feature on; any other value, or no setting,
     * leaves it off. For example "TRUE" is on and "yes" is off.
     */
    @JvmStatic
    fun isFeatureEnabled(feature: String): Boolean =
        AppSetting.settingValueForName(feature)?.lowercase() in setOf("true", "t", "1")

    /** Stores each switch the app ships (assets/app_settings.properties) that has no setting yet. */
    fun storeShipped(context: Context) {
        // The asset must ship with the app; AssetManager.open throws IOException if it is missing.
        val shipped = Properties().apply { context.assets.open("app_settings.properties").use { load(it) } }
        // Only names with no stored value are written, so a value already set is never overwritten
        // by the shipped default.
        shipped.stringPropertyNames().filter { AppSetting.settingValueForName(it) == null }
            .forEach { AppSetting.saveSettingValueForName(shipped.getProperty(it), it) }
    }
}

/** Whether the feature flag named by this string is on. */
val String.enabled: Boolean
    get() = ApplicationSettings.isFeatureEnabled(this)

package com.pelnenix.bearing.client

import com.pelnenix.bearing.client.model.AppSetting

/**
 * App-wide feature flags, stored as app settings named after the feature ("game",
 * "secure_login_flow", ...) with the value "true" when on.
 */
object ApplicationSettings {
    @JvmStatic
    fun isFeatureEnabled(feature: String): Boolean =
        AppSetting.settingValueForName(feature)?.lowercase() in setOf("true", "t", "1")
}

/** Whether the feature flag named by this string is on. */
val String.enabled: Boolean
    get() = ApplicationSettings.isFeatureEnabled(this)

/*
 * Checks that ApplicationSettings.isFeatureEnabled follows stored AppSetting values: "false" is
 * off, "1" is on, a name this test does not store is off, and the String.enabled extension gives
 * the same answer.
 */
package com.pelnenix.bearing.client

import com.pelnenix.bearing.client.model.AppSetting
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationSettingsTest {
    @Test
    fun featureFlagsFollowTheStoredSettings() {
        AppSetting.saveSettingValueForName("false", "live_qa")

        assertFalse(ApplicationSettings.isFeatureEnabled("live_qa"))
        assertFalse(ApplicationSettings.isFeatureEnabled("ext_appts_option"))

        AppSetting.saveSettingValueForName("1", "live_qa")
        assertTrue("live_qa".enabled)
    }
}

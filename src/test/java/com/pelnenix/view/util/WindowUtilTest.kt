/*
 * Checks that preventScreenShots leaves FLAG_SECURE unset when the app's preferences allow
 * screenshots for the current environment.
 */
package com.pelnenix.view.util

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowUtilTest {
    /**
     * Builds a new activity, applies preventScreenShots to its window, and returns only the
     * FLAG_SECURE bit, which is 0 when unset.
     */
    private fun secureFlag(): Int {
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        window.preventScreenShots()
        return window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE
    }

    @Test
    fun noSecureWindowWhereTheEnvironmentAllowsScreenshots() {
        val context = ApplicationDelegate.getContext()
        // The key ends with the cc_environment string, so the allowance covers only that
        // environment; commit() writes synchronously, before the activity reads it.
        context.getSharedPreferences("pelnenix_app_preferences", Context.MODE_PRIVATE).edit()
            .putBoolean("screenshotEnabledOnSecureWindow_" + context.getString(R.string.cc_environment), true).commit()
        assertEquals(0, secureFlag())
    }
}

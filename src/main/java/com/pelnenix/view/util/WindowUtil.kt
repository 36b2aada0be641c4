/*
 * Marks a nullable window secure (FLAG_SECURE, which blocks screenshots) unless a preference read
 * for the current environment string allows screenshots.
 */
package com.pelnenix.view.util

import android.view.Window
import android.view.WindowManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.helper.PreferencesHelper

fun Window?.preventScreenShots() {
    // The preference is read before the null check; a null window gets no flag.
    if (!PreferencesHelper.getIsScreenshotEnabledOnSecureWindow(ApplicationDelegate.getContext().getString(R.string.cc_environment))
        && this != null
    ) {
        this.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}

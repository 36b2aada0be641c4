package com.pelnenix.bearing.client.model

import java.util.Locale

/**
 * The language the app shows dates and text in.
 */
object Language {
    /**
     * Read on each call, so a change of the device default shows at once.
     */
    @JvmStatic
    fun getDefaultLocale(): Locale = Locale.getDefault()
}

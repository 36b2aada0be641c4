package com.pelnenix.view

import android.graphics.drawable.Drawable

/**
 * A view painted from the event theme; StyleManager repaints it when the theme changes.
 */
interface IThemeable {
    /**
     * Runs at creation and again on every theme change.
     */
    fun refreshThemeValues()
    /**
     * Each view puts the image in its own slot.
     */
    fun setThemedImage(image: Drawable)
    fun getThemedImage(): Drawable?
}

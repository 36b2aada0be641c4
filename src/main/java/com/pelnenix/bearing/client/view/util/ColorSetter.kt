/*
 * Paints navigation rows with themed colours from ResourceProxy: a tint for icons and a row
 * background that shows only while pressed.
 */
package com.pelnenix.bearing.client.view.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.util.resource.ResourceProxy

/**
 * Paints navigation list rows with the event theme's icon label and selector colours.
 */
class ColorSetter(private val context: Context) {

    fun tintWithIconLabelColor(drawable: Drawable?) {
        // mutate() keeps the tint off other drawables that share this resource's state.
        drawable?.mutate()?.setTint(ResourceProxy.getColor(context, R.color.icon_label_color))
    }

    fun setSelectorBackground(view: View) {
        view.background = StateListDrawable().apply {
            // Pressed goes before the empty catch-all state because a StateListDrawable uses the
            // first state that matches.
            addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(ResourceProxy.getColor(context, R.color.list_selector_pressed)))
            addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
        }
    }
}

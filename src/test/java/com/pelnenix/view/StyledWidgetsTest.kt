/*
 * Checks that the styled widgets take their colours from the stored event theme. storeTheme writes
 * a theme before each widget is built, and the widget reads from it. When a theme value does not
 * parse as a colour, or the theme does not name the widget's colour, the packaged resource colour
 * is kept.
 */
package com.pelnenix.view

import android.graphics.Color
import android.view.ContextThemeWrapper
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.view.util.storeTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StyledWidgetsTest {
    private val context get() = ApplicationDelegate.getContext()

    @Test
    fun widgetsArePaintedWithTheEventThemeColours() {
        storeTheme("""{"colors": {"theme_primary": {"value": "#445566"}}}""")
        // Material views require a Material Components theme on their context, so the button is
        // built on this wrapper and not on the plain application context.
        val material = ContextThemeWrapper(context, com.google.android.material.R.style.Theme_MaterialComponents_Light)
        assertEquals(Color.parseColor("#445566"), StyledFloatingActionButton(material).backgroundTintList!!.defaultColor)

        // a colour the layout names instead of the default
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.themedTextColor, "@color/theme_primary").build()
        // The attribute names the colour resource theme_primary, and the widget resolves that name
        // through the stored theme, so the text takes the theme's value instead of the packaged
        // colour.
        assertEquals(Color.parseColor("#445566"), StyledTextView(context, attrs).currentTextColor)
    }

    @Test
    fun colourOutsideTheThemeOrMalformedKeepsThePackagedOne() {
        storeTheme("""{"colors": {"icon_label_color": {"value": "not a colour"}}}""")
        // "not a colour" fails to parse, so the packaged icon_label_color stays; the theme does
        // not set theme_on_primary at all, so the image tint below also stays packaged.
        assertEquals(context.getColor(R.color.icon_label_color), StyledTextView(context).currentTextColor)
        assertEquals(context.getColor(R.color.theme_on_primary), StyledTintableImageView(context).imageTintList!!.defaultColor)
    }
}

/*
 * Image button whose background tint and image tint come from layout attributes, and which
 * switches to fixed grey colors while disabled. The init block passes the
 * attribute-to-StyleConstants mapping to StyleManager.initializeStyle and keeps the result in
 * styleValues. refreshThemeValues reads styleValues to build two enabled/disabled ColorStateLists.
 * It runs once at the end of init and again after inflation finishes.
 */
package com.pelnenix.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.SparseArray
import androidx.appcompat.widget.AppCompatImageButton
import com.pelnenix.bearing.R
import com.pelnenix.view.util.StyleConstants
import com.pelnenix.view.util.StyleManager

/**
 * Image button tinted with the themed background and text colors
 */

class PdfStyledImageButton(context: Context, attributeSet: AttributeSet) : AppCompatImageButton(context, attributeSet), IThemeable {

    /**
     * Maps StyleConstants keys to color resource ids. It is null until init assigns it, and
     * refreshThemeValues falls back to defaults for a null map or a missing key.
     */
    var styleValues: SparseArray<Int>? = null

    /**
     * The layout's themedTextColor and themedTintColor attributes map to the text and tint styles.
     */
    init {
        val attributes = context.obtainStyledAttributes(attributeSet, R.styleable.PdfStyledImageButton)

        val customStyles = SparseArray<Int>()
        customStyles.put(R.styleable.PdfStyledImageButton_themedTextColor, StyleConstants.TEXT_COLOR)
        customStyles.put(R.styleable.PdfStyledImageButton_themedTintColor, StyleConstants.TINT_COLOR)

        styleValues = StyleManager.initializeStyle(context, attributes, this, customStyles)
        refreshThemeValues()

    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        refreshThemeValues()
    }

    override fun setThemedImage(image: Drawable) {
        setImageDrawable(image)
    }

    override fun getThemedImage(): Drawable {
        return drawable
    }

    override fun refreshThemeValues() {
        // The stored values are treated as color resource ids and resolved with getColor. If the
        // key is absent, the list_section_header colors are used instead.
        val bgColor = styleValues?.get(StyleConstants.TINT_COLOR) ?: R.color.list_section_header_base
        val textColor = styleValues?.get(StyleConstants.TEXT_COLOR) ?: R.color.list_section_header_text
        // In the layout editor no colors are resolved or applied.
        if (isInEditMode) {
            return
        }
        else {
            val bgColorInt = resources.getColor(bgColor)
            val disabledColorInt = resources.getColor(R.color.cc_medium_grey)
            val textColorInt = resources.getColor(textColor)
            val disabledTextColorInt = resources.getColor(R.color.cc_medium_light_grey)

            // The first entry matches a disabled button and the empty state set matches every
            // other state. ColorStateList picks the first matching entry, so the order matters: a
            // disabled button gets cc_medium_grey, and the themed color covers the rest.
            val tintList = ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()), intArrayOf(disabledColorInt, bgColorInt))
            val imgTintList = ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()), intArrayOf(disabledTextColorInt, textColorInt))

            backgroundTintList = tintList

            imageTintList = imgTintList

            // Forces a redraw so the new tints show at once.
            invalidate()

        }
    }

}

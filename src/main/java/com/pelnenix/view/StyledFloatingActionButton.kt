/*
 * Follows the same init order as the other styled views: one attribute is mapped to TINT_COLOR,
 * StyleManager reads it and registers the button for theme broadcasts, the default is filled in,
 * and the button is painted. For a FloatingActionButton, loadTheme sets backgroundTintList, so the
 * colour fills the button rather than tinting its icon.
 */
package com.pelnenix.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.SparseArray
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelnenix.bearing.R
import com.pelnenix.view.util.StyleConstants
import com.pelnenix.view.util.StyleManager

/**
 * Floating action button filled with a theme colour (the primary theme colour unless the layout
 * names another in themedTintColor).
 */
class StyledFloatingActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.floatingActionButtonStyle)
    : FloatingActionButton(context, attrs, defStyleAttr), IThemeable {

    private val styleValues: SparseArray<Int>

    init {
        val customStyles = SparseArray<Int>()
        customStyles.put(R.styleable.StyledFloatingActionButton_themedTintColor, StyleConstants.TINT_COLOR)
        styleValues = StyleManager.initializeStyle(context, context.obtainStyledAttributes(attrs, R.styleable.StyledFloatingActionButton), this, customStyles)
        // theme_primary is used only when the layout gave no themedTintColor.
        StyleManager.putDefault(styleValues, StyleConstants.TINT_COLOR, R.color.theme_primary)
        refreshThemeValues()
    }

    override fun refreshThemeValues() {
        // The layout editor's preview is left unpainted.
        if (!isInEditMode) {
            StyleManager.loadTheme(this, styleValues)
        }
    }

    override fun setThemedImage(image: Drawable) {
        // The themed image is the button's icon, which replaces any icon set before.
        setImageDrawable(image)
    }

    override fun getThemedImage(): Drawable? = drawable
}

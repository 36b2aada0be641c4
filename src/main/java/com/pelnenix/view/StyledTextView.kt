/*
 * Maps themedTextColor to TEXT_COLOR, has StyleManager read it and register the view for theme
 * broadcasts, falls back to icon_label_color, and paints at once. Each later broadcast repeats the
 * paint through refreshThemeValues. With only TEXT_COLOR in its values, loadTheme sets just the
 * text colour.
 */
package com.pelnenix.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.SparseArray
import androidx.appcompat.widget.AppCompatTextView
import com.pelnenix.bearing.R
import com.pelnenix.view.util.StyleConstants
import com.pelnenix.view.util.StyleManager

/**
 * Text view whose text colour comes from the theme (the icon label colour unless the layout names
 * another colour in themedTextColor).
 */
class StyledTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle)
    : AppCompatTextView(context, attrs, defStyleAttr), IThemeable {

    /**
     * After init this always holds TEXT_COLOR, from the layout or from the default.
     */
    private val styleValues: SparseArray<Int>

    init {
        val customStyles = SparseArray<Int>()
        customStyles.put(R.styleable.StyledTextView_themedTextColor, StyleConstants.TEXT_COLOR)
        styleValues = StyleManager.initializeStyle(context, context.obtainStyledAttributes(attrs, R.styleable.StyledTextView), this, customStyles)
        StyleManager.putDefault(styleValues, StyleConstants.TEXT_COLOR, R.color.icon_label_color)
        refreshThemeValues()
    }

    override fun refreshThemeValues() {
        if (!isInEditMode) {
            StyleManager.loadTheme(this, styleValues)
        }
    }

    override fun setThemedImage(image: Drawable) {
        // The themed image replaces any background the layout set.
        background = image
    }

    override fun getThemedImage(): Drawable? = background
}

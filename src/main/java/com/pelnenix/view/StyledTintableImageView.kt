package com.pelnenix.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.SparseArray
import androidx.appcompat.widget.AppCompatImageView
import com.pelnenix.bearing.R
import com.pelnenix.view.util.StyleConstants
import com.pelnenix.view.util.StyleManager

/**
 * Image view tinted with a theme colour (by default the colour drawn on the primary one, for icons
 * on the app bar; a layout may name another in themedTintColor).
 */
class StyledTintableImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatImageView(context, attrs, defStyleAttr), IThemeable {

    private val styleValues: SparseArray<Int>

    init {
        val customStyles = SparseArray<Int>()
        customStyles.put(R.styleable.StyledTintableImageView_themedTintColor, StyleConstants.TINT_COLOR)
        styleValues = StyleManager.initializeStyle(context, context.obtainStyledAttributes(attrs, R.styleable.StyledTintableImageView), this, customStyles)
        // Put after the layout is read, so a colour named in themedTintColor wins.
        StyleManager.putDefault(styleValues, StyleConstants.TINT_COLOR, R.color.theme_on_primary)
        refreshThemeValues()
    }

    override fun refreshThemeValues() {
        if (!isInEditMode) {
            StyleManager.loadTheme(this, styleValues)
        }
    }

    override fun setThemedImage(image: Drawable) {
        // The tint from loadTheme is applied to this drawable.
        setImageDrawable(image)
    }

    override fun getThemedImage(): Drawable? = drawable
}

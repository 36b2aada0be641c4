/*
 * Constraint layout whose background is set through StyleManager from the themedBackground
 * attribute. The init block gathers the styled attribute values into styleValues. After inflation,
 * refreshThemeValues hands them to StyleManager.loadTheme. The view's background serves as its
 * themed image.
 */
package com.pelnenix.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.SparseArray
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelnenix.bearing.R
import com.pelnenix.view.util.StyleConstants
import com.pelnenix.view.util.StyleManager

class StyledConstraintLayout
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr),
        IThemeable {

    // Set by init; while it is null, refreshThemeValues does nothing.
    var styleValues: SparseArray<Int>? = null

    init {
        val customStyles = SparseArray<Int>()
        customStyles.put(R.styleable.StyledConstraintLayout_themedBackground, StyleConstants.BACKGROUND)

        val attributes = context.obtainStyledAttributes(attrs, R.styleable.StyledConstraintLayout)
        styleValues = StyleManager.initializeStyle(context, attributes, this, customStyles)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        refreshThemeValues()
    }

    override fun refreshThemeValues() {
        // Skipped in the layout editor, so no theme is loaded there.
        if (!isInEditMode) {
            styleValues?.let {
                // Load the theme through the StyleManager
                StyleManager.loadTheme(this, it)
            }
        }
    }

    override fun setThemedImage(image: Drawable) {
        // The themed image is the layout's background drawable rather than a child image view.
        background = image
    }

    override fun getThemedImage(): Drawable {
        return background
    }
}

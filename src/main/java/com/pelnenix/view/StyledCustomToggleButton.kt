/*
 * Construction maps both styleable attributes to style kinds and lets StyleManager read them and
 * register the button for theme broadcasts. It then fills in icon_label_color for any kind the
 * layout left out and paints at once. Each later broadcast calls refreshThemeValues, which
 * reapplies the text colour and the compound-drawable tint from the same values.
 */
package com.pelnenix.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.SparseArray
import androidx.appcompat.widget.AppCompatButton
import com.pelnenix.bearing.R
import com.pelnenix.view.util.StyleConstants
import com.pelnenix.view.util.StyleManager

/**
 * Detail-page action button (its label follows isSelected, see DetailButtonUtil) whose text and
 * icons take the theme's icon label colour unless the layout names others.
 */
class StyledCustomToggleButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.borderlessButtonStyle)
    : AppCompatButton(context, attrs, defStyleAttr), IThemeable {

    /**
     * Maps a style kind to a colour resource id and is filled only in init.
     */
    private val styleValues: SparseArray<Int>

    init {
        val customStyles = SparseArray<Int>()
        // Maps styleable index to kind; initializeStyle turns this into kind to resource id.
        customStyles.put(R.styleable.StyledCustomToggleButton_themedTextColor, StyleConstants.TEXT_COLOR)
        customStyles.put(R.styleable.StyledCustomToggleButton_themedTintColor, StyleConstants.TINT_COLOR)
        styleValues = StyleManager.initializeStyle(context, context.obtainStyledAttributes(attrs, R.styleable.StyledCustomToggleButton), this, customStyles)
        // The defaults come after initializeStyle, so the layout's values win. For example, a
        // layout giving only themedTextColor keeps it, while the tint falls back to
        // icon_label_color.
        StyleManager.putDefault(styleValues, StyleConstants.TEXT_COLOR, R.color.icon_label_color)
        StyleManager.putDefault(styleValues, StyleConstants.TINT_COLOR, R.color.icon_label_color)
        refreshThemeValues()
    }

    override fun refreshThemeValues() {
        // The layout editor's preview is left unpainted.
        if (!isInEditMode) {
            StyleManager.loadTheme(this, styleValues)
        }
    }

    override fun setThemedImage(image: Drawable) {
        // This sets the top slot and clears the left, right and bottom slots.
        setCompoundDrawablesWithIntrinsicBounds(null, image, null, null)
    }

    /**
     * Index 1 is the top drawable (the order is left, top, right, bottom).
     */
    override fun getThemedImage(): Drawable? = compoundDrawables[1]
}

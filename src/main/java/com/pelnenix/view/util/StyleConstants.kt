package com.pelnenix.view.util

/**
 * The kinds of themed values a view takes; StyleManager maps each to the resource a layout names.
 */
object StyleConstants {
    /**
     * Keys in a view's style values; each must stay distinct.
     */
    const val TEXT_COLOR = 1
    const val TINT_COLOR = 2
    const val BACKGROUND = 3
    const val STATE_SELECTED = 4
    const val STATE_UNSELECTED = 5
}

package com.pelnenix.bearing.client.util.resource.processor

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable

/**
 * Builds the state list of a two-state themed image: [selected] when selected or pressed,
 * [notSelected] otherwise.
 */
class StateListDrawableProcessor {
    fun getFirstStates(selected: Drawable?, notSelected: Drawable?): Drawable {
        val states = StateListDrawable()
        selected?.let {
            states.addState(intArrayOf(android.R.attr.state_selected), it)
            states.addState(intArrayOf(android.R.attr.state_pressed), it)
        }
        // Added last, because a state list uses the first entry that matches and an empty state
        // set matches every state.
        notSelected?.let { states.addState(intArrayOf(), it) }
        return states
    }
}

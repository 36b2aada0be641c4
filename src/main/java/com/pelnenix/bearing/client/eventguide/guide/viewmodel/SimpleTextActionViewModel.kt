package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

/**
 * A card body of a text that runs [action] when tapped (guide_card_simple_text_action_content).
 */
class SimpleTextActionViewModel(val text: String, private val action: (View) -> Unit) {
    /**
     * Called from the layout's click binding with the tapped view.
     */
    fun onClick(view: View) = action(view)
}

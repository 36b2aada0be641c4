package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

/**
 * A card body of a text (none if null) above a button (guide_card_simple_text_button_content).
 */
class SimpleTextButtonViewModel(
    var text: String? = null,
    var actionText: String? = null,
    private val onButtonClick: (View) -> Unit
) {
    /**
     * The method the layout calls. It runs the constructor's lambda of the same name.
     */
    fun onButtonClick(view: View) = onButtonClick.invoke(view)
}

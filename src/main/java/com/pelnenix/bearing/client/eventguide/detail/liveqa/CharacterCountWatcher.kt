/*
 * Watches a question text box and, after every edit, updates a remaining-characters label and
 * turns the owning fragment's submit button on or off; only afterTextChanged does any work.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.pelnenix.bearing.R

internal class CharacterCountWatcher(
    private val view: View,
    private val charCountText: TextView,
    private val fragment: SessionLiveQAAskQuestionFragment
) : TextWatcher {

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // do nothing
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // do nothing
    }

    override fun afterTextChanged(s: Editable) {
        // Goes negative past the limit. For example, 260 characters leave -10, which is still
        // shown through the plural string before the error colour is applied.
        val charsLeft = MAX_CHARACTERS - s.length
        charCountText.text = view.resources.getQuantityString(R.plurals.characters_remaining, charsLeft, charsLeft)
        // Emptiness is checked first, so an empty box (250 left) disables submission in grey.
        // Exactly 250 characters leave 0 and still enable it.
        when {
            s.isEmpty() -> {
                //empty text box: nothing to submit
                fragment.disableSubmitButton()
                charCountText.setTextColor(fragment.resources.getColor(R.color.cc_dark_grey))
            }
            charsLeft < 0 -> {
                //too many characters entered: set error state
                fragment.disableSubmitButton()
                charCountText.setTextColor(fragment.resources.getColor(R.color.cc_error_red))
            }
            else -> {
                fragment.enableSubmitButton()
                charCountText.setTextColor(fragment.resources.getColor(R.color.cc_dark_grey))
            }
        }
    }

    companion object {
        private const val MAX_CHARACTERS = 250
    }
}

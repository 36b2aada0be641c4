package com.pelnenix.bearing.client.util

import android.text.Editable
import android.text.TextWatcher

/**
 * A [TextWatcher] that hears only the changed text, as a string.
 */
open class SimpleTextWatcher(private val onTextChanged: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // A null text reaches the callback as an empty string, so listeners never see null.
        onTextChanged(s?.toString().orEmpty())
    }
}

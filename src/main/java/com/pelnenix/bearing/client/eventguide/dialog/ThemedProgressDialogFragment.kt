/*
 * Builds its content in code: a spinner tinted with the style's colour beside a message, inside an
 * AlertDialog. The style is read only when the dialog is created, so setStyle takes effect only if
 * called before the dialog is shown.
 */
package com.pelnenix.bearing.client.eventguide.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.pelnenix.bearing.R

/**
 * A modal "please wait" dialog: a spinner and a message, coloured by its [Style]. The user cannot
 * cancel it; the code that showed it dismisses it.
 */
class ThemedProgressDialogFragment : DialogFragment() {

    enum class Style(val colorRes: Int) {
        APP(R.color.app_button_color)
    }

    private var style = Style.APP

    init {
        // Set at construction, so neither Back nor a touch outside dismisses the dialog.
        isCancelable = false
    }

    fun setStyle(style: Style) {
        this.style = style
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val content = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // These padding values are raw pixels, not density-independent units.
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(context).apply {
                indeterminateDrawable?.setTint(ContextCompat.getColor(context, style.colorRes))
            })
            addView(TextView(context).apply {
                setPadding(32, 0, 0, 0)
                setText(R.string.themed_progress_dialog_message)
            })
        }
        return AlertDialog.Builder(context).setView(content).create()
    }
}

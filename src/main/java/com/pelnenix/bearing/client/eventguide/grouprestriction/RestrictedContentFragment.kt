/*
 * Builds the restricted-content screen in code: a single TextView showing the restriction message,
 * with no layout file.
 */
package com.pelnenix.bearing.client.eventguide.grouprestriction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pelnenix.bearing.R

/** Shown instead of content that a group restriction keeps from this user. */
class RestrictedContentFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The card padding, in pixels, is used for all four sides.
        val padding = resources.getDimensionPixelSize(R.dimen.guide_card_padding)
        return TextView(inflater.context).apply {
            setPadding(padding, padding, padding, padding)
            setText(R.string.restricted_content_message)
        }
    }
}

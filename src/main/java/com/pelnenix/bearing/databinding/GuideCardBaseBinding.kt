/*
 * Binds the frame shared by guide cards: the header and footer text come from the card variable
 * and each is hidden when empty. cardContainer and cardContent are exposed for the caller to fill.
 */
package com.pelnenix.bearing.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

/**
 * Binding of guide_card_base (variable card: a GuideCard): its header, and its footer when it has
 * one, which runs the card's footer action.
 */
class GuideCardBaseBinding(root: View) : HandBinding(root, intArrayOf(BR.card)) {
    val cardContainer: View = root.findViewById(R.id.card_container)
    val cardContent: ViewGroup = root.findViewById<LinearLayout>(R.id.card_content)
    private val header: TextView = root.findViewById(R.id.card_header)
    private val footer: TextView = root.findViewById(R.id.card_footer)

    override fun bind(dirty: Long) {
        val card = this[BR.card] as GuideCard?
        header.text = card?.header
        // Null and empty text both hide the header, and a null card hides both the header and the
        // footer.
        header.visibility = if (card?.header.isNullOrEmpty()) View.GONE else View.VISIBLE
        footer.text = card?.footer
        footer.visibility = if (card?.footer.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The listener is set even while the footer is hidden, and it calls the card that was
        // bound at this bind.
        footer.setOnClickListener { view -> card?.onFooterClick(view) }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): GuideCardBaseBinding =
            DataBindingUtil.inflate(inflater, R.layout.guide_card_base, parent, attachToParent)
    }
}

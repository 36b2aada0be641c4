/*
 * Shows a list of guide cards, each inside a shared base card layout. On every bind the card's
 * content area is cleared and then refilled by the card itself.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.BR
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard
import com.pelnenix.bearing.client.util.BindableAdapter
import com.pelnenix.bearing.databinding.GuideCardBaseBinding

/**
 * Adapter for Guide cards.
 */
class GuideCardsAdapter : RecyclerView.Adapter<GuideCardsAdapter.ViewHolder>(),
    BindableAdapter {

    private var cards: List<GuideCard> = emptyList()

    override fun <T : Any> setData(data: List<T>) {
        // The list is assumed to hold GuideCard items; it is replaced whole and every row is
        // redrawn.
        cards = data as List<GuideCard>
        notifyDataSetChanged()
    }

    override fun <T : Any> notifyItemsChanged(positions: Set<T>) {
        // Each position is expected to be an Int index.
        positions.forEach { notifyItemChanged(it as Int) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding: GuideCardBaseBinding = GuideCardBaseBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(cards[position])
    }

    override fun getItemCount(): Int {
        return cards.size
    }

    /**
     * Each position is its own view type, so a holder is reused only for that same position.
     */
    override fun getItemViewType(position: Int): Int = position

    inner class ViewHolder(
        private val baseBinding: GuideCardBaseBinding
    ) : RecyclerView.ViewHolder(baseBinding.root) {
        fun bind(card: GuideCard) {
            baseBinding.setVariable(BR.card, card)
            baseBinding.cardContainer.id = card.id

            // Cleared first so that rebinding does not stack the new content on top of the
            // previous content.
            baseBinding.cardContent.removeAllViews()
            card.bindContentsToParent(baseBinding.cardContent)
            baseBinding.executePendingBindings()
        }
    }
}

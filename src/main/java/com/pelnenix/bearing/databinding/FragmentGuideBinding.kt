/*
 * Binds the guide screen: the card list, the event lockup, the countdown and two rows of quick
 * links. Local fields 0 to 3 are the variables viewModel, lockup, countdown and quickLinks, and
 * fields 4 and 5 (CARDS, CHANGED_POSITIONS) observe the view model's cards and
 * cardChangedPositions. bind tests the dirty mask so that a change in one observable redraws only
 * its own part. Setting any variable marks every bit and redraws all.
 */
package com.pelnenix.bearing.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.EventLockupViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.loadEventIcon
import com.pelnenix.bearing.client.util.setRecyclerViewChangedPositions
import com.pelnenix.bearing.client.util.setRecyclerViewData
import com.pelnenix.bearing.client.util.setViewVisibility

/**
 * Binding of fragment_guide: the cards list takes viewModel.cards (app:data) and
 * viewModel.cardChangedPositions (app:changedPositions); the lockup, the countdown and the quick
 * links take their view models.
 */
class FragmentGuideBinding(root: View) :
    HandBinding(root, intArrayOf(BR.viewModel, BR.lockup, BR.countdown, BR.quickLinks), extraFields = 2) {

    val toolbar: Toolbar = root.findViewById(R.id.guide_toolbar)
    val sideMenuLabel: View = root.findViewById(R.id.guide_side_menu_label)
    val notificationsButton: View = root.findViewById(R.id.guide_notifications)
    val notificationBadge: TextView = root.findViewById(R.id.guide_notification_badge)
    val appBar: AppBarLayout = root.findViewById(R.id.guide_app_bar)
    val collapsingToolbar: CollapsingToolbarLayout = root.findViewById(R.id.guide_collapsing_toolbar)
    val appBarContent: LinearLayout = root.findViewById(R.id.guide_app_bar_content)
    val quickLinksLayout: LinearLayout = root.findViewById(R.id.guide_quick_links)
    val quickLinksToolbar: Toolbar = root.findViewById(R.id.guide_quick_links_toolbar)
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.guide_swipe_refresh)
    val cards: RecyclerView = root.findViewById(R.id.guide_cards)
    /**
     * These are the four expanded slots. Slot i pairs with compactQuickLinks[i], so both lists
     * need the same length and order.
     */
    val quickLinks: List<LinearLayout> = listOf(R.id.quick_link_1, R.id.quick_link_2, R.id.quick_link_3, R.id.quick_link_4).map { root.findViewById(it) }
    private val compactQuickLinks: List<LinearLayout> =
        listOf(R.id.quick_link_compact_1, R.id.quick_link_compact_2, R.id.quick_link_compact_3, R.id.quick_link_compact_4).map { root.findViewById(it) }
    private val countdownLayout: View = root.findViewById(R.id.guide_countdown)
    /**
     * The order matches the eight values bound in the countdown block (days, its label, hours, its
     * label and so on), so a reorder here must be mirrored there.
     */
    private val countdownTexts: List<TextView> = listOf(
        R.id.countdown_days, R.id.countdown_days_label, R.id.countdown_hours, R.id.countdown_hours_label,
        R.id.countdown_minutes, R.id.countdown_minutes_label, R.id.countdown_seconds, R.id.countdown_seconds_label
    ).map { root.findViewById(it) }

    override fun bind(dirty: Long) {
        val viewModel = this[BR.viewModel] as GuideViewModel?
        observe(CARDS, viewModel?.cards)
        observe(CHANGED_POSITIONS, viewModel?.cardChangedPositions)
        // Card data is reset when the viewModel variable changed (bit 0) or the cards changed (bit
        // 4, value 16). A change of the positions alone (dirty 32) runs only the next line.
        if (dirty and (VIEW_MODEL or (1L shl CARDS)) != 0L) setRecyclerViewData(cards, viewModel?.cards?.get())
        if (dirty and (VIEW_MODEL or (1L shl CHANGED_POSITIONS)) != 0L) setRecyclerViewChangedPositions(cards, viewModel?.cardChangedPositions?.get())

        // Bit 1 is set only by setVariable, which sets every bit, so this block runs whenever any
        // variable is set but not after a cards-only change.
        if (dirty and LOCKUP != 0L) {
            val lockup = this[BR.lockup] as EventLockupViewModel?
            root.findViewById<TextView>(R.id.guide_event_name).text = lockup?.eventName
            loadEventIcon(root.findViewById(R.id.guide_event_icon), lockup?.eventIconUrl)
        }

        val countdown = this[BR.countdown] as CountdownViewModel?
        setViewVisibility(countdownLayout, countdown != null)
        if (dirty and COUNTDOWN != 0L) countdown?.run {
            listOf(days, daysLabel, hours, hoursLabel, minutes, minutesLabel, seconds, secondsLabel)
                .forEachIndexed { index, text -> countdownTexts[index].text = text }
        }

        // Quick links come last because this early return ends bind whenever field 3 is clean, for
        // example after a cards-only change with dirty 16.
        if (dirty and QUICK_LINKS == 0L) return
        val quickLinksViewModel = this[BR.quickLinks] as QuickLinksViewModel?
        quickLinks.forEachIndexed { index, expanded ->
            val item = quickLinksViewModel?.getData(index)
            // The same item is bound into each slot's expanded view and its compact twin, and only
            // the compact one hides the title.
            for ((view, compact) in listOf(expanded to false, compactQuickLinks[index] to true)) {
                // INVISIBLE rather than GONE keeps an empty slot's space in the layout, so the
                // remaining links do not shift.
                view.visibility = if (item == null) View.INVISIBLE else View.VISIBLE
                val title = view.findViewById<TextView>(R.id.quick_link_title)
                title.text = item?.title
                setViewVisibility(title, !compact)
                item?.loadIcon(view.findViewById<ImageView>(R.id.quick_link_icon))
                view.contentDescription = item?.title
                view.setOnClickListener { v -> item?.onClick(v) }
            }
        }
    }

    companion object {
        private const val VIEW_MODEL = 1L
        private const val LOCKUP = 2L
        private const val COUNTDOWN = 4L
        private const val QUICK_LINKS = 8L
        private const val CARDS = 4
        private const val CHANGED_POSITIONS = 5

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentGuideBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_guide, parent, attachToParent)
    }
}

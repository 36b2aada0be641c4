/*
 * Hosts the guide screen. onCreateView inflates the binding, attaches the cards adapter and sets
 * the view model, lockup, optional countdown and quick links. The view model's loading flag drives
 * the swipe-refresh spinner through a callback. Pull-to-refresh starts SyncService with a
 * Messenger, and its MSG_SYNC_DONE reply reloads the cards. onStart and onStop pair the countdown
 * timer and the notification observer. onDestroyView removes the loading callback and releases the
 * binding. Each app bar offset change is passed, with this fragment's state fields, to
 * updateAppBarOffset.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.appbar.AppBarLayout
import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.util.addDiagnosticTool
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.EventLockupViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel
import com.pelnenix.bearing.client.eventguide.sync.SyncService
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Notification
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.util.BadgeCounter
import com.pelnenix.bearing.databinding.FragmentGuideBinding
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Observer

/**
 * The guide (the event's home screen): the cards of [GuideViewModel] (reloaded on each start and
 * after a pull-to-refresh sync), the event lockup, the countdown to the event's start, the quick
 * links shrinking into a compact bar as the app bar collapses, and the unread notifications badge.
 */
class GuideFragment : Fragment() {

    /** The app bar's last scroll offset and direction, and whether the quick links are expanded (AppBarOffsetUpdate). */
    var appbarLastOffset = 0
    var appBarLastScrolledDown = false
    var appBarExpanded = true

    /** How far the quick link icons (px) and titles (px) shrink, from their expanded sizes. */
    class QuickLinksSpecs(
        val iconCollapseRange: Int,
        val textCollapseRange: Float,
        val iconExpandedDimension: Int,
        val textExpandedDimension: Float
    )

    /**
     * Created on first use from the given store and factory producers. onCreateView, the sync
     * handler and onStart all read it.
     */
    private val viewModel: GuideViewModel by createViewModelLazy(
        GuideViewModel::class, RequireActivityViewModelStore(this), factoryProducer = RequireActivityViewModelFactory(this)
    )
    private var binding: FragmentGuideBinding? = null
    private var countdown: CountdownViewModel? = null
    private var loadingCallback: SwipeRefreshPropertyCallback? = null
    /**
     * Any notification state change recounts the unread badge.
     */
    private val notificationObserver = Observer { _, _ -> updateUnreadBadge() }
    /**
     * The Messenger's handler runs on the main looper, so SyncService's reply is handled on the
     * main thread. Messages other than MSG_SYNC_DONE are ignored but still reported as handled.
     */
    private val syncDone = Messenger(Handler(Looper.getMainLooper()) { message ->
        if (message.what == SyncService.MSG_SYNC_DONE) viewModel.loadCards()
        true
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentGuideBinding.inflate(inflater, container, false)
        this.binding = binding
        val adapter = GuideCardsAdapter()
        binding.cards.layoutManager = LinearLayoutManager(inflater.context)
        binding.cards.adapter = adapter
        // Watches the cards adapter's data changes together with the recycler and the collapsing
        // toolbar.
        adapter.registerAdapterDataObserver(CollapsingToolbarObserver(binding.cards, binding.collapsingToolbar))

        val event = Event.getSelectedEvent()
        // A countdown exists only for a selected event that has not started. Otherwise it stays
        // null, the binding gets null, and the timer calls below are skipped.
        countdown = if (event != null && !event.hasStarted()) CountdownViewModel(event.startDatetime) else null
        binding.setVariable(BR.viewModel, viewModel)
        binding.setVariable(BR.lockup, EventLockupViewModel())
        binding.setVariable(BR.countdown, countdown)
        binding.setVariable(BR.quickLinks, QuickLinksViewModel())

        // The callback is kept in a field so onDestroyView can remove it from viewModel.loading.
        // Until then, the view model holds a callback that refers to this view's
        // SwipeRefreshLayout.
        loadingCallback = SwipeRefreshPropertyCallback(binding.swipeRefresh, viewModel.loading).also {
            viewModel.loading.addOnPropertyChangedCallback(it)
        }
        // syncDone is passed along so that the end of the sync reloads the cards.
        binding.swipeRefresh.setOnRefreshListener { SyncService.startSync(inflater.context, syncDone) }
        // Taps open the side menu only when the host is an EventGuideActivity, and do nothing in
        // any other host.
        binding.toolbar.setNavigationOnClickListener { (activity as? EventGuideActivity)?.openSideMenu() }
        binding.sideMenuLabel.setOnClickListener { (activity as? EventGuideActivity)?.openSideMenu() }
        binding.notificationsButton.setOnClickListener {
            startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, "nx://sNotifications"))
        }
        addDiagnosticTool(binding.toolbar)

        val iconSize = resources.getDimensionPixelSize(R.dimen.quick_link_icon_size)
        val textSize = resources.getDimension(R.dimen.quick_link_text_size)
        // Each range is the expanded size minus the collapsed size. For example, a 48px icon
        // collapsing to 24px gives 24, and 42px text collapsing to 30px gives 12f. Icon sizes are
        // rounded to whole pixels, while text sizes stay floats.
        val specs = QuickLinksSpecs(
            iconSize - resources.getDimensionPixelSize(R.dimen.quick_link_icon_collapsed_size),
            textSize - resources.getDimension(R.dimen.quick_link_text_collapsed_size),
            iconSize, textSize
        )
        // One LayoutParams instance is built once and handed to every offset update.
        val iconParams = LinearLayout.LayoutParams(iconSize, iconSize)
        binding.appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            updateAppBarOffset(
                binding.appBarContent, verticalOffset, this, binding.quickLinksLayout, binding.quickLinksToolbar,
                specs, iconParams, binding.quickLinks
            )
        })
        // Applies the variables set above now, before the view is returned, rather than on the
        // next frame.
        binding.executePendingBindings()
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        countdown?.startTimer()
        // Cards reload on every start, not only after a sync.
        viewModel.loadCards()
        Notification.registerStateChangeObserver(notificationObserver)
        // The observer is registered before the first count, so the badge is right at start and
        // follows later changes.
        updateUnreadBadge()
    }

    override fun onStop() {
        // The observer is removed first, so no badge update is started while the fragment is
        // stopped.
        Notification.unregisterStateChangeObserver(notificationObserver)
        countdown?.stopTimer()
        super.onStop()
    }

    override fun onDestroyView() {
        // The callback is removed from the view model before the binding is released.
        loadingCallback?.let { viewModel.loading.removeOnPropertyChangedCallback(it) }
        binding?.unbind()
        binding = null
        super.onDestroyView()
    }

    private fun updateUnreadBadge() {
        // Runs in the fragment's lifecycleScope and counts on the IO dispatcher. The binding may
        // be gone by the time the count arrives, and the null check then skips the update. A count
        // of 0 hides the badge, and 5 shows BadgeCounter's string for 5.
        lifecycleScope.launch {
            val count = withContext(Dispatchers.IO) { unreadNotificationCount() }
            binding?.notificationBadge?.apply {
                text = BadgeCounter.getCountString(count)
                visibility = if (count > 0) View.VISIBLE else View.GONE
            }
        }
    }
}

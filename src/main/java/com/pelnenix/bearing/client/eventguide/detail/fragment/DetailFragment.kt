package com.pelnenix.bearing.client.eventguide.detail.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.WorkerThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.analytics.facts.CCPageViewFact
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper
import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil
import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil.DetailButtonType
import com.pelnenix.bearing.client.model.Bookmark
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.view.StyledCustomToggleButton
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A detail page of DetailActivity: the record "oid" of the page's "tableName" (its arguments) as
 * [loadRecord] reads it from the event database, with the action bar of [buttonTypes]. It is read
 * again each time the page shows, so a note or bookmark changed meanwhile shows.
 */
abstract class DetailFragment : Fragment() {

    /** What the page shows of its record. */
    class Record(val title: String?, val subtitle: String? = null, val description: String? = null)

    /**
     * A missing argument gives "" rather than null.
     */
    protected val tableName: String
        get() = arguments?.getString("tableName").orEmpty()

    protected val oid: String?
        get() = arguments?.getString("oid")

    /** The action bar of the page's type. */
    protected open val buttonTypes: List<DetailButtonType> = listOf(DetailButtonType.NOTE, DetailButtonType.BOOKMARK)

    /** The record [oid], or null when the event has none. */
    @WorkerThread
    protected abstract fun loadRecord(oid: String): Record?

    /** Adds what else the page shows of [record] to [more]. */
    protected open fun showMore(more: LinearLayout, record: Record) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_detail, container, false)

    override fun onResume() {
        super.onResume()
        val view = requireView()
        // Read once into a local so the coroutine uses the oid of this resume and the null check
        // smart-casts.
        val oid = oid
        viewLifecycleOwner.lifecycleScope.launch {
            // A missing or empty oid counts as not found without a database query.
            val record = if (oid.isNullOrEmpty()) null else withContext(Dispatchers.IO) { loadRecord(oid) }
            // Button states are also read off the main thread, since isSelected queries notes,
            // bookmarks, schedule and reminders.
            val selected = withContext(Dispatchers.IO) { buttonTypes.associateWith { isSelected(it, oid) } }
            view.findViewById<TextView>(R.id.detail_title).text = record?.title ?: getString(R.string.detail_not_found)
            view.findViewById<TextView>(R.id.detail_subtitle).text = record?.subtitle
            view.findViewById<TextView>(R.id.detail_description).text = record?.description
            activity?.title = record?.title
            val bar = view.findViewById<LinearLayout>(R.id.detail_button_bar)
            val more = view.findViewById<LinearLayout>(R.id.detail_more)
            // Cleared on every resume before filling, else buttons and extras from the previous
            // showing would pile up.
            bar.removeAllViews()
            more.removeAllViews()
            // Not found: the title shows the not-found text, the bar stays empty and no page view
            // is tracked.
            if (record == null) return@launch
            CCPageViewFact.track(tableName, oid, null, null)
            AnalyticsEngine.logDetailPageMetrics(TrackedActionType.EVENT_PAGE_VIEWED, tableName, oid)
            for ((type, isSelected) in selected) {
                bar.addView(StyledCustomToggleButton(view.context).apply {
                    // Types missing from buttonLabels, such as BOOKMARK and ADD_SESSION, fall back
                    // to the note label before setDetailButtonText runs.
                    text = getString(buttonLabels[type] ?: R.string.detail_note)
                    this.isSelected = isSelected
                    DetailButtonUtil.setDetailButtonText(this, type)
                    setOnClickListener { onButtonClick(type, this) }
                })
            }
            // Runs last, after loadRecord has filled the fields a subclass's showMore reads.
            showMore(more, record)
        }
    }

    /** Whether the button of [type] shows as on: a note written, the record bookmarked. */
    @WorkerThread
    protected open fun isSelected(type: DetailButtonType, oid: String?): Boolean = when (type) {
        // An id of 0 or more means a stored note was found.
        DetailButtonType.NOTE -> CompassItem.NoteFactory.getNoteWithTableNameAndEntityOid(tableName, oid).id >= 0
        DetailButtonType.BOOKMARK -> Bookmark.find(tableName, oid) != null
        else -> false
    }

    protected open fun onButtonClick(type: DetailButtonType, button: StyledCustomToggleButton) {
        // Without an oid no button does anything.
        val oid = oid ?: return
        when (type) {
            DetailButtonType.NOTE -> open("nx://${getString(R.string.cc_data_host_notes_edit)}?tableName=$tableName&oid=$oid")
            DetailButtonType.BOOKMARK -> {
                // The button flips at once, and that new state is what is stored and logged.
                button.isSelected = !button.isSelected
                BookmarkHelper(activity, tableName).toggleBookmarkSingleAsync(tableName, oid, button.isSelected)
                BookmarkHelper.logMetric(button.isSelected, TrackedParameterContext.ACTION_CONTEXT_DETAIL, tableName, oid)
                DetailButtonUtil.setDetailButtonText(button, type)
            }
            // The photos page replaces this one; Back returns here and onResume reloads the
            // record.
            DetailButtonType.PHOTO -> showPage(SessionPhotosFragment().apply { arguments = Bundle().apply { putString("oid", oid) } })
            else -> {}
        }
    }

    /** Opens an nx:// link of the app. */
    protected fun open(nxUrl: String) {
        startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(requireContext(), nxUrl))
    }

    /** Shows [fragment] over this page, going back to it with Back. */
    protected fun showPage(fragment: Fragment) {
        // addToBackStack(null) makes Back pop the shown page instead of leaving the activity.
        parentFragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit()
    }

    /** A plain button of the page's [more] part. */
    protected fun LinearLayout.addButton(label: CharSequence, onClick: () -> Unit) {
        addView(Button(context).apply {
            text = label
            setOnClickListener { onClick() }
        })
    }

    private companion object {
        val buttonLabels = mapOf(
            DetailButtonType.NOTE to R.string.detail_note,
            DetailButtonType.REMINDER to R.string.schedule_item_form_reminder,
            DetailButtonType.PHOTO to R.string.detail_photos,
            DetailButtonType.MESSAGE to R.string.detail_message,
            DetailButtonType.CONTACT to R.string.detail_page_action_bar_pending_contact
        )
    }
}

/*
 * Lists the selected event's schedule one day at a time in a RecyclerView. It shows either all
 * sessions, with an optional filter taken from the link, or only the logged-in user's own items. A
 * date spinner fed by ScheduleDatesViewModel sets dateValue and calls load(), which queries the
 * content provider off the main thread, keeps one row per oid and hands the rows to the adapter. A
 * ContentObserver on the list's URI calls load() again whenever that data changes and is
 * unregistered in onDestroy. Tapping a row opens that item's detail page.
 */
package com.pelnenix.bearing.client.eventguide.schedule.view

import android.database.ContentObserver
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentRequirements
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleViewModel
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFilter
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleDatesViewModel
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.widget.GuideActivity
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.getStringOrEmpty
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The schedule (nx://activities, filtered by the link's person_oid, track_oid, tag_oid and
 * bookmarked) and my schedule (nx://mySchedule, or nx://activities?tab=<my_schedule_tab> as
 * NavigatorUrl.interceptScheduleRelatedUrl links it: what the user added or accepted, and may add
 * to), one day at a time; a row opens its detail.
 */
class ScheduleActivity : GuideActivity() {

    private lateinit var event: Event
    private lateinit var filter: ScheduleFilter
    private var isMySchedule = false
    private var dateValue: String? = null
    private val adapter = Adapter()
    private lateinit var emptyView: View
    /**
     * The same list name drives the row query, the date spinner and the observer's URI, so all
     * three read the same list.
     */
    private val listName get() = if (isMySchedule) "my-schedule" else "schedule-sessions"
    /**
     * Runs on the main looper, so load() starts from the UI thread here just as it does from the
     * spinner.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = load()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        // Without a selected event there is nothing to show, so the activity finishes and the rest
        // of setup is skipped.
        event = Event.getSelectedEvent() ?: return finish()
        // My schedule is either the mySchedule host or a tab parameter equal to the my-schedule
        // tab's id written as a string.
        isMySchedule = intent.data?.host == "mySchedule" || intent.data?.getQueryParameter("tab") == R.id.my_schedule_tab.toString()
        // Without a data string the unfiltered activities link is used.
        filter = ScheduleFilter(intent.dataString ?: "nx://activities")
        title = intent.getStringExtra("title") ?: getString(if (isMySchedule) R.string.schedule_my_schedule_title else R.string.schedule_title)
        val content = layoutInflater.inflate(R.layout.activity_schedule, findViewById<FrameLayout>(R.id.container), true)
        content.findViewById<RecyclerView>(R.id.recycler_view).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        emptyView = content.findViewById(R.id.schedule_empty)
        content.findViewById<View>(R.id.schedule_add).apply {
            // Adding an item is offered only on my schedule; the click hands the request to
            // AppointmentRequirements with the my-schedule link.
            visibility = if (isMySchedule) View.VISIBLE else View.GONE
            setOnClickListener { AppointmentRequirements.handleAppointmentCreationRequest("nx://mySchedule") }
        }
        showFilterBanner(content.findViewById(R.id.schedule_filter_banner))
        setUpDates(content.findViewById(R.id.schedule_date_spinner))
        // Passing true also reports changes to URIs below the list URI. Only the list URI is used
        // here, so a change on any day or under any filter triggers a reload.
        contentResolver.registerContentObserver(ScheduleCriteriaHelper.Builder().listName(listName).selectedEvent(event).build().listUri, true, observer)
    }

    override fun onDestroy() {
        contentResolver.unregisterContentObserver(observer)
        super.onDestroy()
    }

    private fun showFilterBanner(banner: TextView) {
        if (!filter.hasFilter()) return
        // Logged once per creation, with the count of oids for each kind of filter.
        AnalyticsEngine.logEventFilterApplied(Session.TABLE_NAME, filter.hasFilter("bookmarked"), filter.getOidCountForFilter("speaker_oid"),
            filter.getOidCountForFilter("track_oid"), filter.getOidCountForFilter("tag_oid"))
        lifecycleScope.launch {
            // Resolving the filter names runs on IO, and the banner becomes visible only after its
            // text is set.
            banner.text = withContext(Dispatchers.IO) { filter.getFilterNames().getFilterBannerText() }
            banner.visibility = View.VISIBLE
        }
    }

    /** The spinner of the event's days; picking one shows that day. */
    private fun setUpDates(spinner: Spinner) {
        val dates = ViewModelProvider(this, ScheduleDatesViewModel.Factory(event, listName))[ScheduleDatesViewModel::class.java]
        // keys and labels are parallel lists: spinner position i shows labels[i] and selects
        // keys[i].
        val keys = mutableListOf<String>()
        val labels = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mutableListOf())
        spinner.adapter = labels
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A setSelection call from the observer also lands here; the comparison skips a
                // second load when that key is already current.
                if (keys.getOrNull(position) != dateValue) {
                    dateValue = keys.getOrNull(position)
                    load()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        dates.observe(this) { cursor ->
            keys.clear()
            labels.clear()
            // A null or closed cursor leaves both lists empty. moveToPosition(-1) rewinds the
            // cursor because it may already have been read.
            cursor?.takeUnless { it.isClosed }?.let { c ->
                c.moveToPosition(-1)
                while (c.moveToNext()) c.getStringOrEmpty("display_text").let { keys += it; labels.add(dayLabel(it)) }
            }
            val today = SimpleDateFormat("yyyy MM dd", Locale.US).apply { timeZone = TimeZoneDisplay.getPreferredTimeZone(event) }.format(java.util.Date())
            // Keeps the current day if it is still in the list, else today's day in the event's
            // zone, else the first day. Example: with dateValue null, today "2024 05 02" and keys
            // ["2024 05 01 3", "2024 05 02 4"], the index is 1.
            val selected = keys.indexOfFirst { it == dateValue }.takeIf { it >= 0 } ?: keys.indexOfFirst { it.startsWith(today) }.coerceAtLeast(0)
            spinner.setSelection(selected)
            // With no keys, index 0 gives null and load() runs without a date.
            dateValue = keys.getOrNull(selected)
            load()
        }
        dates.loadDateRangeData(false)
    }

    /** "Thu, May 2" for the key "2024 05 02 4"; the before/after captions as they are. */
    private fun dayLabel(key: String): String = try {
        // Only the first ten characters hold the date. The parser uses Locale.US so the digits
        // parse on any device, while the output uses the device locale for day and month names.
        SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(SimpleDateFormat("yyyy MM dd", Locale.US).parse(key.take(10))!!)
    } catch (e: java.text.ParseException) {
        // Keys that do not parse as dates are shown as they are.
        key
    }

    private fun load() {
        val criteria = ScheduleCriteriaHelper.Builder()
            .listName(listName)
            .dateValue(dateValue)
            .selectedEvent(event)
            .scheduleFilter(filter)
            .apply {
                // My schedule drops declined invitations and keeps only the logged-in user's
                // items.
                if (isMySchedule) {
                    ignoreState(ScheduleItemInvitee.State.DECLINED)
                    onlyLoggedInUser(User.getInstance().ident)
                }
            }
            .build()
        lifecycleScope.launch {
            val rows = withContext(Dispatchers.IO) {
                // use closes the cursor after it is read, and a null cursor becomes an empty list.
                contentResolver.query(criteria.listUri, null, criteria.selection, criteria.selectionArgs, criteria.sortOrder)?.use { rowsOf(it) }
            }.orEmpty()
            // The rows are replaced as a whole, so the adapter redraws every item.
            adapter.rows = rows
            adapter.notifyDataSetChanged()
            // The empty view shows whenever the chosen day has no rows.
            emptyView.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /** One row per session or item (the sessions list repeats a session per speaker and tag). */
    private fun rowsOf(cursor: Cursor): List<ScheduleViewModel> {
        val seen = mutableSetOf<String>()
        val rows = mutableListOf<ScheduleViewModel>()
        while (cursor.moveToNext()) {
            // add returns false for an oid already seen, so only the first row for each oid is
            // kept.
            if (seen.add(cursor.getStringOrEmpty("oid"))) rows += ScheduleViewModel(cursor)
        }
        return rows
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val time: TextView = view.findViewById(R.id.schedule_row_time)
        val name: TextView = view.findViewById(R.id.schedule_row_name)
        val location: TextView = view.findViewById(R.id.schedule_row_location)
    }

    private class Adapter : RecyclerView.Adapter<Holder>() {
        var rows: List<ScheduleViewModel> = emptyList()

        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_schedule, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = rows[position]
            // Start and end times come already formatted from ScheduleViewModel.
            holder.time.text = "${row.startTime} - ${row.endTime}"
            holder.name.text = row.name
            holder.location.text = row.locationName
            holder.location.visibility = if (row.showLocation) View.VISIBLE else View.GONE
            // The listener captures this position's row, and each rebind replaces it.
            holder.itemView.setOnClickListener { row.navigateToDetailPage(it) }
        }
    }
}

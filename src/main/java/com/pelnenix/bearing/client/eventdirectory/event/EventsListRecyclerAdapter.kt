/*
 * Holds three inputs set from outside: the events, the set of downloaded oids, and whether another
 * page exists. Every row is derived from these three. Taps and swipes do not act by themselves;
 * they are passed to the IEventAction listener. The swipe callback reads each holder's downloaded
 * state, so only rows bound to a downloaded event can move.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.LightWeightEvent

/**
 * The rows of an event directory list: one per event, marked when it is downloaded or locked,
 * and a loading row at the end while more pages are to come. A tap opens (or downloads) the
 * event; a downloaded event's row can be swiped away to remove the event.
 */
class EventsListRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only LightWeightEvent items are kept; swapData drops anything else, nulls included.
     */
    private var events: List<LightWeightEvent> = emptyList()
    /**
     * Oids of the events stored on the device. Each row's event oid is checked against this set
     * when it is bound, tapped or swiped.
     */
    private var downloadedEvents: Set<String> = emptySet()
    private var hasMore = false
    private var eventActionListener: IEventAction? = null

    fun setEventActionListener(listener: IEventAction?) {
        eventActionListener = listener
    }

    /**
     * Does not notify the list. The loading row appears or disappears only at the next swapData or
     * swapDownloadedEvent.
     */
    fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    fun hasMore() = hasMore

    /**
     * Replaces the whole list and redraws every row, so a new page must arrive as the full list,
     * earlier pages included.
     */
    fun swapData(data: List<Any?>) {
        events = data.filterIsInstance<LightWeightEvent>()
        notifyDataSetChanged()
    }

    fun swapDownloadedEvent(downloadedEvents: Set<String>) {
        this.downloadedEvents = downloadedEvents
        notifyDataSetChanged()
    }

    fun removeAnEvent(lightWeightEvent: LightWeightEvent) {
        val position = events.indexOf(lightWeightEvent)
        if (position >= 0) {
            // Removes the first equal element, the same one indexOf found, so the removal
            // animation plays at the right position.
            events = events - lightWeightEvent
            notifyItemRemoved(position)
        }
    }

    /**
     * For example, 20 events with hasMore give 21 rows, the last one the loading row. With no
     * events the loading row is never shown, even when hasMore is set.
     */
    override fun getItemCount() = events.size + if (hasMore && events.isNotEmpty()) 1 else 0

    /**
     * Layout ids double as view types, so onCreateViewHolder can inflate the type directly.
     */
    override fun getItemViewType(position: Int) = if (position < events.size) R.layout.list_item_event else R.layout.list_item_events_loading

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        // The loading row gets a bare holder, which onBindViewHolder skips.
        return if (viewType == R.layout.list_item_event) EventViewHolder(view) else object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? EventViewHolder)?.bind(events[position])
    }

    inner class EventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.event_row_name)
        private val details: TextView = view.findViewById(R.id.event_row_details)
        private val state: TextView = view.findViewById(R.id.event_row_state)
        lateinit var event: LightWeightEvent
            private set
        /**
         * Worked out when read, not stored at bind time, so it follows the latest
         * swapDownloadedEvent.
         */
        val isDownloaded: Boolean
            get() = event.oid in downloadedEvents

        init {
            // The listener is looked up at click time, so it can be set after the holders exist.
            // bind sets the lateinit event before the row is shown.
            view.setOnClickListener { eventActionListener?.openEvent(event, isDownloaded) }
        }

        fun bind(event: LightWeightEvent) {
            this.event = event
            name.text = event.name
            // Both dates are cut to their first ten characters, and empty ones are dropped. Equal
            // results collapse into one, so an event whose dates agree in those characters shows a
            // single date.
            val dates = listOf("start_date", "end_date").map { event.eventJson.optString(it).take(10) }
                .filter { it.isNotEmpty() }.distinct().joinToString(" – ")
            details.text = listOf(dates, event.eventJson.optString("location")).filter { it.isNotBlank() }.joinToString(" · ")
            // Downloaded takes precedence over locked. A value of 0 means no label and hides the
            // view, so a reused row does not keep an old label.
            val stateText = when {
                isDownloaded -> R.string.directory_event_downloaded
                event.type == "locked" -> R.string.directory_event_locked
                else -> 0
            }
            state.visibility = if (stateText != 0) View.VISIBLE else View.GONE
            if (stateText != 0) state.setText(stateText)
        }

        fun remove() {
            eventActionListener?.deleteEvent(event)
        }
    }

    /** Lets the rows of downloaded events be swiped left, which asks to remove the event. */
    class SwipeToRemoveCallback : ItemTouchHelperExtension.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
            if ((viewHolder as? EventViewHolder)?.isDownloaded == true) makeMovementFlags(0, ItemTouchHelper.LEFT) else 0

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            (viewHolder as? EventViewHolder)?.remove()
        }
    }
}

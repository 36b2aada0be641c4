/*
 * Builds a session's page from the Session record and its related surveys, which loadRecord
 * gathers for showMore. isSelected decides the my-schedule and reminder buttons from stored
 * schedule items and reminders. Clicking either button first flips it, then does the storing in a
 * named work block. For the schedule button, that block also notifies the "my-schedule" list URI
 * so lists showing it reload. sessionItem builds the ScheduleItem that both actions use, and
 * scheduleItem finds the stored one.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil
import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil.DetailButtonType
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAAskQuestionFragment
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleSyncHelper
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Reminder
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.bearing.net.httpclient.HttpHeaders
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.work
import com.pelnenix.view.StyledCustomToggleButton

/**
 * A session's page (table "activities"): name, time and place, description; its photos, its
 * surveys and polls, and asking a live Q&A question when the link carries the session's
 * "postQuestionUrl". Adding it to my schedule stores a schedule item for it (list "my-schedule"),
 * here and on the server, and removing it deletes it from both; its reminder is kept under the session's oid.
 */
class SessionDetailFragment : DetailFragment() {
    /**
     * The bar shows these buttons in this order, because DetailFragment builds it with
     * associateWith, which keeps buttonTypes' order.
     */
    override val buttonTypes: List<DetailButtonType> = listOf(DetailButtonType.NOTE, DetailButtonType.REMINDER, DetailButtonType.ADD_SESSION, DetailButtonType.BOOKMARK, DetailButtonType.PHOTO)

    private var surveys: List<Survey> = emptyList()

    /**
     * Surveys of every SurveyType are collected into one list, which showMore reads later.
     */
    override fun loadRecord(oid: String): Record? = SyncObject.findFirstByOid(Session::class.java, oid)?.let { session ->
        surveys = Survey.SurveyType.values().flatMap { Survey.getRelatedSurveys(session, emptySet(), it) }
        // Each time is cut to its first 16 characters, and the two are joined with " – ". With
        // neither time, the subtitle is the location alone, or empty when that is missing too.
        val time = listOfNotNull(session.getAsString("start_datetime"), session.getAsString("end_datetime")).joinToString(" – ") { it.take(16) }
        Record(session.name, listOfNotNull(time.ifEmpty { null }, session.locationName).joinToString(" · "), session.getAsString("description"))
    }

    override fun isSelected(type: DetailButtonType, oid: String?): Boolean = when (type) {
        // A schedule item counts as added when its status is anything but deleted, including no
        // status at all.
        DetailButtonType.ADD_SESSION -> scheduleItem(oid.orEmpty()) != null
        DetailButtonType.REMINDER -> Reminder.reminderForOid(oid.orEmpty()) != null
        else -> super.isSelected(type, oid)
    }

    override fun onButtonClick(type: DetailButtonType, button: StyledCustomToggleButton) {
        val oid = oid ?: return
        val context = requireContext().applicationContext
        when (type) {
            DetailButtonType.ADD_SESSION -> {
                // The button flips before the work runs, and add is read right now, so the stored
                // change matches what the user saw even if the button is clicked again meanwhile.
                button.isSelected = !button.isSelected
                DetailButtonUtil.setDetailButtonText(button, type)
                val add = button.isSelected
                work("addSessionToSchedule") {
                    if (add) {
                        // Adding saves the new item locally with status added, then sends it to
                        // the server. If the session record is missing, nothing is stored.
                        sessionItem(oid)?.apply { saveWithStatus(ScheduleItem.Status.added) }?.let { MyScheduleSyncHelper.addToSchedule(it, ignored) }
                    } else {
                        scheduleItem(oid)?.let { MyScheduleHandler().deleteScheduleItem(it) }
                    }
                    val event = Event.getSelectedEvent()
                    // The selected event's my-schedule list is notified after both adding and
                    // removing, so its views reload.
                    EventContentProvider.notifyForUri(EventContentProvider.buildListUri(event, "my-schedule").build(), event, context.contentResolver)
                }
            }
            // Index 0 shows the button as off and any later interval as on; ReminderManager gets
            // the chosen index.
            DetailButtonType.REMINDER -> AlertDialog.Builder(requireContext()).setItems(R.array.schedule_reminder_intervals) { _, index ->
                button.isSelected = index > 0
                DetailButtonUtil.setDetailButtonText(button, type)
                work("sessionReminder") {
                    sessionItem(oid)?.let {
                        // The item takes the session's oid, so Reminder.reminderForOid(oid) in
                        // isSelected finds the reminder again.
                        it.oid = oid
                        ReminderManager(context).dialogSelectedOptionAtIndexWithRemindable(index, it, TrackedParameterContext.ACTION_CONTEXT_DETAIL)
                    }
                }
            }.show()
            else -> super.onButtonClick(type, button)
        }
    }

    /** The session's item on my schedule, if the user added it. */
    private fun scheduleItem(oid: String): ScheduleItem? = SyncObject.findFirstByCriteria(
        ScheduleItem::class.java, "entity_table_name = ? AND entity_record_oid = ? AND IFNULL(status, '') != ?",
        Session.TABLE_NAME, oid, ScheduleItem.Status.deleted.name
    )

    /** A schedule item for the session [oid]: its name and times. */
    private fun sessionItem(oid: String): ScheduleItem? = SyncObject.findFirstByOid(Session::class.java, oid)?.let { session ->
        ScheduleItem().apply {
            name = session.name
            put("start_datetime", session.getAsString("start_datetime"))
            put("end_datetime", session.getAsString("end_datetime"))
            // scheduleItem queries on this table name and record oid, so a saved item is found
            // again for this session.
            put("entity_table_name", Session.TABLE_NAME)
            put("entity_record_oid", oid)
        }
    }

    override fun showMore(more: LinearLayout, record: Record) {
        // The live Q&A button appears only when the page's arguments carry the post URL, and it
        // passes that URL on to the question page.
        arguments?.getString(SessionLiveQAAskQuestionFragment.ARG_POST_URL)?.let { url ->
            more.addButton(getString(R.string.live_qa_question_hint)) {
                showPage(SessionLiveQAAskQuestionFragment().apply {
                    arguments = Bundle().apply { putString(SessionLiveQAAskQuestionFragment.ARG_POST_URL, url) }
                })
            }
        }
        for (survey in surveys) {
            more.addButton(survey.name.orEmpty()) { open("nx://detail?tableName=surveys&oid=${survey.oid}") }
        }
    }

    private companion object {
        /** Adding stays stored (status "added") when the server can't be reached. */
        val ignored = object : HttpClientResultCallback<Any> {
            // Every callback is empty, so neither success nor error changes anything here.
            override fun didStartRequest() {}
            override fun didFinishRequest(statusCode: Int, headers: HttpHeaders?, result: Any?) {}
            override fun didFinishWithError(error: HubError?) {}
        }
    }
}

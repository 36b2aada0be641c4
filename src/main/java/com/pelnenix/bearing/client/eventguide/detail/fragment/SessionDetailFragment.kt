package com.pelnenix.bearing.client.eventguide.detail.fragment

import android.os.Bundle
import android.widget.LinearLayout
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil.DetailButtonType
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAAskQuestionFragment
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.SyncObject

/**
 * A session's page (table "activities"): name, time and place, description; its photos, its
 * surveys and polls, and asking a live Q&A question when the link carries the session's
 * "postQuestionUrl".
 */
class SessionDetailFragment : DetailFragment() {
    override val buttonTypes: List<DetailButtonType> = listOf(DetailButtonType.NOTE, DetailButtonType.BOOKMARK, DetailButtonType.PHOTO)

    private var surveys: List<Survey> = emptyList()

    override fun loadRecord(oid: String): Record? = SyncObject.findFirstByOid(Session::class.java, oid)?.let { session ->
        surveys = Survey.SurveyType.values().flatMap { Survey.getRelatedSurveys(session, emptySet(), it) }
        val time = listOfNotNull(session.getAsString("start_datetime"), session.getAsString("end_datetime")).joinToString(" – ") { it.take(16) }
        Record(session.name, listOfNotNull(time.ifEmpty { null }, session.locationName).joinToString(" · "), session.getAsString("description"))
    }

    override fun showMore(more: LinearLayout, record: Record) {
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
}

/*
 * Describes the live Q&A action row added to a happening-now schedule card: an icon, a heading and
 * button text from string resources, an empty description and no trailing icon, and a click action
 * built from the session and its live Q&A state.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState
import com.pelnenix.bearing.client.model.Session

class LiveQAActionViewModel(
    state: SessionLiveQAState,
    session: Session
) : ScheduleActionViewModel{
    override val iconResId: Int = R.drawable.ic_liveqa
    override val actionIcon: Int = 0
    override val heading: String = getString(R.string.card_happening_now_action_liveqa_header)
    override val description: String = ""
    override val actionText: String = getString(R.string.card_happening_now_action_liveqa_button)

    override val action: (View) -> Unit = LiveQAAction(session, state)
}

/*
 * Builds the content of a poll action card: the heading and icon appear only when showHeading is
 * set, the survey name becomes the description, and the button runs a PollAction built from the
 * survey and session.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import androidx.annotation.DrawableRes

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.Survey

class PollActionViewModel(
    survey: Survey, session: Session, showHeading: Boolean = true, pluralHeading: Boolean = false
) : ScheduleActionViewModel {
    override val actionIcon: Int
        @DrawableRes get() = 0

    override val iconResId = if (showHeading) R.drawable.ic_poll else 0
    /**
     * pluralHeading only matters together with showHeading; with showHeading false the heading is
     * empty either way.
     */
    override val heading = when {
        showHeading && pluralHeading -> getString(R.string.card_happening_now_action_poll_header_plural)
        showHeading -> getString(R.string.card_happening_now_action_poll_header)
        else -> ""
    }
    override val description: String = survey.name ?: ""
    override val actionText = getString(R.string.card_happening_now_action_poll_button)
    override val action = PollAction(survey, session)
}

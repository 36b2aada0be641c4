/*
 * Turns a survey and its session into the fields of a schedule action card: an optional singular
 * or plural heading with an icon, the survey name as the description, a button label, and a click
 * action built from both inputs.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.Survey

class SurveyActionViewModel(survey: Survey,
                            session: Session,
                            showHeading: Boolean = true,
                            pluralHeading: Boolean = false) : ScheduleActionViewModel {
    override val actionIcon = 0
    /**
     * With showHeading false the icon id is 0 and the heading is "", so pluralHeading only matters
     * when a heading is shown.
     */
    override val iconResId = if (showHeading) R.drawable.ic_survey else 0
    override val heading = when {
        showHeading && !pluralHeading -> {
            getString(R.string.card_recent_session_action_survey_header_singular)
        }
        showHeading && pluralHeading -> {
            getString(R.string.card_recent_session_action_survey_header_plural)
        }
        else -> ""
    }
    /**
     * A null survey name gives an empty description instead of null.
     */
    override val description = survey.name ?: ""
    override val actionText = getString(R.string.card_recent_session_action_survey_button)
    override val action: (View) -> Unit = SurveyAction(survey, session)
}

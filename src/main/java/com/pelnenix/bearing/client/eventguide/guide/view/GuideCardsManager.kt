/*
 * Chooses the guide cards for the selected event by its phase. Ended events get the after list,
 * started ones the during list, and all others the before list. Each list is a fixed order of ids
 * looked up in GuideCardsProvider. getCards keeps that order, drops any entry whose id is
 * View.NO_ID and returns a new mutable list.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard
import com.pelnenix.bearing.client.model.Event

/**
 * Class to determine which set of [GuideCard] should be displayed based on the current
 * state that an event is in by ending date and if the event has started.
 */
object GuideCardsManager {

    fun getCards(): MutableList<GuideCard> {
        // With no selected event the result is an empty list rather than null.
        val event = Event.getSelectedEvent() ?: return ArrayList()
        val cards = when {
            // hasEnded is checked first, so an event that reports both ended and started gets the
            // after cards.
            event.hasEnded() -> getAfterCards()
            event.hasStarted() -> getDuringCards()
            else -> getBeforeCards()
        }
        return ArrayList<GuideCard>().apply {
            // Entries whose id is View.NO_ID are filtered out while the order of the rest is kept.
            cards.forEach { card ->
                if (card.id != View.NO_ID) {
                    add(card)
                }
            }
        }
    }

    /**
     * Before the event starts there is no survey, contacts or notes card.
     */
    private fun getBeforeCards(): List<GuideCard> {
        return listOf(
            GuideCardsProvider[R.id.build_schedule_card],
            GuideCardsProvider[R.id.happening_now_card],
            GuideCardsProvider[R.id.up_next_card],
            GuideCardsProvider[R.id.recent_session_card],
            GuideCardsProvider[R.id.featured_speakers_card],
            GuideCardsProvider[R.id.featured_sessions_card],
            GuideCardsProvider[R.id.featured_sponsors_card]
        )
    }

    /**
     * The during list adds the survey card after the recent session card.
     */
    private fun getDuringCards(): List<GuideCard> {
        return listOf(
            GuideCardsProvider[R.id.build_schedule_card],
            GuideCardsProvider[R.id.happening_now_card],
            GuideCardsProvider[R.id.up_next_card],
            GuideCardsProvider[R.id.recent_session_card],
            GuideCardsProvider[R.id.event_survey_card],
            GuideCardsProvider[R.id.featured_speakers_card],
            GuideCardsProvider[R.id.featured_sessions_card],
            GuideCardsProvider[R.id.featured_sponsors_card]
        )
    }

    /**
     * The after list drops the build schedule card and adds contacts and notes ahead of the
     * featured cards.
     */
    private fun getAfterCards(): List<GuideCard> {
        return listOf(
            GuideCardsProvider[R.id.happening_now_card],
            GuideCardsProvider[R.id.up_next_card],
            GuideCardsProvider[R.id.recent_session_card],
            GuideCardsProvider[R.id.event_survey_card],
            GuideCardsProvider[R.id.contacts_card],
            GuideCardsProvider[R.id.notes_card],
            GuideCardsProvider[R.id.featured_speakers_card],
            GuideCardsProvider[R.id.featured_sessions_card],
            GuideCardsProvider[R.id.featured_sponsors_card]
        )
    }
}

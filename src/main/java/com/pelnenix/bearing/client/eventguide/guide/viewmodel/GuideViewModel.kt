/*
 * Loads the guide cards off the main thread and publishes them through observable fields for data
 * binding. When the "live_qa" feature is enabled, it then asks the server for the live Q&A state
 * of the session on the happening-now card. If that state is enabled, an action row is appended to
 * that card. The card's index is then published through cardChangedPositions, so observers can
 * refresh just that position. checkLiveQA reads the cards, so it runs only after they have been
 * set.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import com.pelnenix.arch.lifecycle.ScopedViewModel
import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState
import com.pelnenix.bearing.client.eventguide.guide.view.BaseContent
import com.pelnenix.bearing.client.eventguide.guide.view.GuideCardsManager
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GuideViewModel : ScopedViewModel() {

    val loading = ObservableBoolean()
    val cards: ObservableField<MutableList<GuideCard>> = ObservableField()
    val cardChangedPositions: ObservableField<Set<Int>> = ObservableField()

    /**
     * Linear search by card id that returns the first match's index, or -1 when the list is unset
     * or holds no such id.
     */
    private fun getCardIndex(id: Int): Int {
        val list = cards.get()
        if (list != null) {
            for ((i, card) in list.withIndex()) {
                if (card.id == id) {
                    return i
                }
            }
        }

        return -1
    }

    private fun getCardIndex(card: GuideCard): Int = getCardIndex(card.id)

    fun loadCards() {
        uiScope.launch() {
            loading.set(true)
            cards.set(withContext(Dispatchers.IO) {
                GuideCardsManager.getCards()
            })

            loading.set(false)

            // The Q&A check starts only after loading is cleared, so the loading state never waits
            // on this extra network call.
            if (ApplicationSettings.isFeatureEnabled("live_qa")) {
                checkLiveQA()
            }
        }
    }

    private suspend fun checkLiveQA() {
        val currentCardIndex = getCardIndex(R.id.happening_now_card)
        // A negative index means the loaded cards contain no happening-now card, so there is
        // nothing to extend.
        if (currentCardIndex <= -1) {
            return
        }

        val card = cards.get()?.get(currentCardIndex) ?: return
        // Only the first content of the card is inspected; a card with no contents, or a first
        // item that is not BaseContent, stops the check.
        val content = card.contents?.firstOrNull() as? BaseContent ?: return

        // Only schedule-base content is expected to hold a ScheduleViewModel under the
        // BR.viewModel key; other layouts end the check.
        if (content.layoutId != R.layout.guide_card_schedule_base) {
            return
        }

        val scheduleViewModel = content.data[BR.viewModel] as? ScheduleViewModel ?: return
        val session = scheduleViewModel.session ?: return

        val liveQAUrl = CompassUriBuilder(CompassUriBuilder.UrlType.V3_LIVE_QA_STATE).apply {
            appendPath(session.oid)
        }

        val result = withContext(Dispatchers.IO) {
            CompassHttpClient.getInstance().get(liveQAUrl.toString(), null, null).waitForResponse()
        }

        // A status other than 200, or a non-JSON result, leaves the card untouched; a null JSON
        // body is read as an empty object.
        if (result.statusCode == 200 && result is JsonHttpResult) {
            val liveQaState = SessionLiveQAState(result.json ?: JSONObject())
            if (liveQaState.isEnabled) {
                card.addContent(
                    BaseContent(
                        R.layout.guide_card_schedule_action,
                        BR.viewModel,
                        LiveQAActionViewModel(liveQaState, session)
                    )
                )

                updateCard(card)
            }
        }
    }

    /**
     * Finds the card again by id and writes it back at that index. It then publishes a one-element
     * set, such as {2} for a card at index 2, so observers can rebind only that position; a card
     * no longer in the list is ignored.
     */
    private fun updateCard(card: GuideCard) {
        val currentCardIndex = getCardIndex(card)
        if (currentCardIndex > -1) {
            cards.get()?.set(currentCardIndex, card)
            cardChangedPositions.set(setOf(currentCardIndex))
        }
    }
}

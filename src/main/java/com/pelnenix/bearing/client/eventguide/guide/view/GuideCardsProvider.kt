/*
 * Builds the guide screen's cards on demand: get() takes a card id, runs that card's queries and
 * returns a GuideCard with a header, an optional footer and footer action, and content blocks
 * bound to view models. When a card has nothing to show, get() returns the GuideCard from the
 * no-argument constructor. The helper queries read the current selected event, login state and
 * local database at call time, through the content resolver or SyncObject, and close every cursor
 * in a finally block. The only fields are the footer lambdas, which open list screens, so repeated
 * calls share no mutable state.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.View

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity

import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.guide.util.FeaturedSpeakerHelper
import com.pelnenix.bearing.client.eventguide.guide.util.getToday
import com.pelnenix.bearing.client.eventguide.guide.util.ItemsRandomizer
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ContactViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.MapActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.NoteViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PollActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SurveyActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ViewAllContactsViewModel
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper
import com.pelnenix.bearing.client.eventguide.sponsors.content.SponsorsContentProvider
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Contact
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.GroupRestriction
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.SettingsHelper
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.Tag
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.DynamicLinkHelper
import com.pelnenix.bearing.client.navigation.NavigatorUrl
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.navigation.access.NavigationHelper
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.bearing.client.eventguide.contacts.export.AccountSelectionDialog
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactsAPIHandler
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.mynotes.NotesSharingHelper
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.bearing.client.util.db.EventContentProvider

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The only state held here is the click lambdas below; every card's data is re-queried on each
 * get() call.
 */
object GuideCardsProvider {

    // Footer and body actions shared by the cards
    private val happeningNowAction: (View) -> Unit = { view ->
        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, getMyScheduleUrl()))
    }

    /**
     * Opens the same destination as happeningNowAction; the separate field lets the up-next card
     * own its footer and body action.
     */
    private val upNextAction: (View) -> Unit = { view ->
        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, getMyScheduleUrl()))
    }

    /**
     * Used by the recent-session card both as footer action and as the action on its "concurrent
     * sessions" text.
     */
    private val recentSessionAction: (View) -> Unit = { view ->
        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, getMyScheduleUrl()))
    }

    private val contactsAction: (View) -> Unit = { view ->
        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, "nx://contacts"))
    }

    private val notesAction: (View) -> Unit = { view ->
        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, "nx://myNotes"))
    }

    /**
     * This URL carries the customList path, listName=Speakers and title=Speakers, the three
     * fragments isFeaturedSpeakersFooterVisible() looks for in launch items before this footer is
     * attached.
     */
    private val featuredSpeakersFooterAction: (View) -> Unit = { view ->
        view.context.startActivity(
            IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, "nx://customList?listName=Speakers&title=Speakers")
        )
    }

    private val featuredSponsorsAction: (View) -> Unit = { view ->
        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, "nx://sponsors"))
    }

    /**
     * Dispatches on a layout resource id. An unknown id, or a card whose condition fails (no data,
     * feature off), leaves the no-argument GuideCard in place. Each branch replaces guideCard only
     * once it has data, then appends content blocks in display order.
     */
    operator fun get(guideCardId: Int): GuideCard {
        var guideCard = GuideCard()

        when (guideCardId) {
            R.id.build_schedule_card -> {
                val event = Event.getSelectedEvent()

                // Shown only to someone who could use My Schedule but has nothing on it. The &&
                // chain short-circuits, so hasItemOnMySchedule() runs its database query only
                // after the cheaper event checks pass.
                if (event != null
                    && event.isMyScheduleEnabled
                    && !event.featureEnabled(Event.Feature.HIDE_EVENT_SCHEDULE)
                    && !hasItemOnMySchedule()) {

                    val buildScheduleCardButtonSimpleViewModel = SimpleTextButtonViewModel(
                        onButtonClick = { view ->

                            val myScheduleUrl = CompassUriBuilder().apply {
                                // Builds the activities screen URL with tab set to the decimal
                                // schedule_tab resource id. The same URL is built again for the
                                // featured sessions footer and in getMyScheduleUrl().
                                encodedPath("nx://activities")
                                appendQueryParameter("tab", R.id.schedule_tab.toString())
                            }.toString()

                            if (AuthenticationHelper.isAuthenticated()) {
                                val intent: Intent? = IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, myScheduleUrl)
                                view.context.startActivity(intent)
                            } else {
                                // The target URL goes along to the login redirect, so the schedule
                                // URL travels with it.
                                AuthenticationHelper.redirectActivityToLoginPage(view.context, myScheduleUrl)
                            }
                        }
                    )

                    // Body and button text are fixed when the card is built; they do not update if
                    // the login state changes while the card is displayed.
                    if (AuthenticationHelper.isAuthenticated()) {
                        buildScheduleCardButtonSimpleViewModel.text = getString(R.string.card_build_schedule_logged_in_body)
                        buildScheduleCardButtonSimpleViewModel.actionText = getString(R.string.card_build_schedule_logged_in_button)
                    } else {
                        buildScheduleCardButtonSimpleViewModel.text = getString(R.string.card_build_schedule_not_logged_in_body)
                        buildScheduleCardButtonSimpleViewModel.actionText = getString(R.string.card_build_schedule_not_logged_in_button)
                    }

                    guideCard = GuideCard(guideCardId, getString(R.string.card_build_schedule_header)).apply {
                        addContent(BaseContent(R.layout.guide_card_simple_text_button_content, BR.viewModel, buildScheduleCardButtonSimpleViewModel))
                    }
                }
            }

            R.id.contacts_card -> {
                // Accepted contacts ordered by most recently updated; an empty result means no
                // contacts card.
                val contactsCardContacts = getContacts()

                if (contactsCardContacts.isNotEmpty()) {
                    guideCard = GuideCard(
                        guideCardId,
                        getString(R.string.card_contacts_header),
                        getString(R.string.card_contacts_footer),
                        contactsAction
                    )

                    // Caps the strip at 15 contacts plus a trailing "view all" tile. For example,
                    // 20 contacts yield 16 items: 15 people and ViewAllContactsViewModel. Exactly
                    // 15 contacts are shown as they are, with no tile. take() builds a new list,
                    // so contactsCardContacts is left unchanged.
                    val contactsCardContactsDisplayed = if (contactsCardContacts.count() > 15) {
                        contactsCardContacts.take(15).toMutableList().apply {
                            add(ViewAllContactsViewModel())
                        }
                    } else {
                        contactsCardContacts
                    }

                    guideCard.addContent(
                        HorizontalListContent(R.layout.guide_card_contact_vertical, BR.viewModel, contactsCardContactsDisplayed)
                    )

                    // Export button with no body text. It opens an account picker and, once an
                    // account is chosen, the contact export screen.
                    val exportContactsButtonSimpleViewModel = SimpleTextButtonViewModel(
                        null,
                        getString(R.string.card_contacts_export_button),
                        onButtonClick = { view ->
                            if (view.context is AppCompatActivity) {
                                val dialog = AccountSelectionDialog()
                                val bundle = Bundle()
                                val helper = ContactsAPIHandler()
                                // Accounts come from ContactsAPIHandler at click time and reach
                                // the dialog through its arguments bundle under the "accounts"
                                // key.
                                val accounts = helper.accounts
                                bundle.putParcelableArray("accounts", accounts)
                                dialog.arguments = bundle

                                // The delegate runs when the user picks an account. The analytics
                                // flag is set before the export screen starts, and the chosen
                                // account rides along as the "selectedAccount" extra.
                                dialog.setDelegate { account ->
                                    AnalyticsEngine.isActionFromDEG = true
                                    val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, "nx://contactExport")
                                        .putExtra("selectedAccount", account)

                                    view.context.startActivity(intent)
                                }

                                dialog.show((view.context as AppCompatActivity).supportFragmentManager, "centerFragment")
                            }
                        }
                    )

                    guideCard.addContent(
                        BaseContent(R.layout.guide_card_simple_text_button_content, BR.viewModel, exportContactsButtonSimpleViewModel)
                    )
                }
            }

            R.id.event_survey_card -> {
                // A null or empty survey hub URL means no survey card.
                val surveyHubUrl = SettingsHelper.settingValueForName("surveyHubUrl")

                if (surveyHubUrl.isNullOrEmpty()) {
                    // skip
                } else {
                    // Login is treated as required unless the setting is present and disabled. An
                    // absent setting gives true; a present, enabled one gives true; only a
                    // present, disabled one gives false.
                    val isLoggedInRequired = SettingsHelper.settingValueForName("surveyHubLoginRequired") == null
                            || SettingsHelper.settingEnabledForKey("surveyHubLoginRequired")

                    guideCard = GuideCard(guideCardId, getString(R.string.card_survey_hub_header)).apply {
                        addContent(
                            BaseContent(
                                R.layout.guide_card_simple_text_button_content,
                                BR.viewModel,
                                SimpleTextButtonViewModel(
                                    getString(R.string.card_survey_hub_text),
                                    getString(R.string.card_survey_hub_button),
                                    { view ->
                                        if (isLoggedInRequired) {
                                            DynamicLinkHelper.navigateToUrl(view.context, surveyHubUrl)
                                        } else {
                                            NavigationHelper.navigateToUrl(view.context, surveyHubUrl)
                                        }
                                    }
                                )
                            )
                        )
                    }
                }
            }

            R.id.featured_sessions_card -> {
                // Featured sessions that have not ended yet, ordered by start time and then name.
                val featuredSessionCardSchedules = getFeaturedSessions()

                if (featuredSessionCardSchedules.isNotEmpty()) {
                    // Unlike the other schedule footers, this one always opens the activities
                    // schedule tab and does not go through getMyScheduleUrl().
                    guideCard = GuideCard(
                        guideCardId,
                        getString(R.string.card_featured_sessions_header),
                        getString(R.string.card_featured_sessions_footer),
                        { view ->
                            val myScheduleUrl = CompassUriBuilder().apply {
                                encodedPath("nx://activities")
                                appendQueryParameter("tab", R.id.schedule_tab.toString())
                            }.toString()

                            val intent: Intent? = IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, myScheduleUrl)
                            view.context.startActivity(intent)
                        }
                    )

                    val event = Event.getSelectedEvent()
                    // Once the event has started, the first three in query order (earliest start
                    // first) are shown. Before that, ItemsRandomizer.randomize picks from the
                    // whole list with a count of 3.
                    val featuredSessionCardSchedulesDisplayed = if (event != null && event.hasStarted()) {
                        featuredSessionCardSchedules.take(3).toMutableList()

                    } else {
                        ItemsRandomizer.randomize(featuredSessionCardSchedules, 3, false)
                    }

                    guideCard.addContent(
                        VerticalListContent(R.layout.guide_card_schedule_base, BR.viewModel, featuredSessionCardSchedulesDisplayed)
                    )
                }
            }

            R.id.featured_speakers_card -> {
                val featuredSpeakersCardPersons = FeaturedSpeakerHelper.getFeaturedSpeakers()

                if (featuredSpeakersCardPersons.isNotEmpty()) {
                    // Header only by default; the footer and its action are added only when a
                    // visible Speakers custom list exists to link to.
                    guideCard = GuideCard(guideCardId, getString(R.string.card_featured_speakers_header)).apply {
                        if (isFeaturedSpeakersFooterVisible()) {
                            footer = getString(R.string.card_featured_speakers_footer)
                            footerAction = featuredSpeakersFooterAction
                        }
                    }

                    val event = Event.getSelectedEvent()
                    // Same rule as featured sessions but with a limit of 16: query order after the
                    // event starts, ItemsRandomizer before.
                    val featuredSpeakersCardPersonsDisplayed = if (event != null && event.hasStarted()) {
                        featuredSpeakersCardPersons.take(16).toMutableList()

                    } else {
                        ItemsRandomizer.randomize(featuredSpeakersCardPersons, 16, false)
                    }

                    // With fewer than four speakers they all go in one vertical list. With four or
                    // more, the first gets the larger vertical row and the rest go in a horizontal
                    // strip; for example, 16 speakers become 1 + 15.
                    if (featuredSpeakersCardPersonsDisplayed.size < 4) {
                        guideCard.addContent(
                            VerticalListContent(R.layout.guide_card_person_base, BR.viewModel, featuredSpeakersCardPersonsDisplayed)
                        )

                    } else {
                        guideCard.addContent(
                            VerticalListContent(
                                R.layout.guide_card_person_base,
                                BR.viewModel,
                                featuredSpeakersCardPersonsDisplayed.take(1)
                            )
                        )

                        guideCard.addContent(
                            HorizontalListContent(
                                R.layout.guide_card_person_vertical,
                                BR.viewModel,
                                featuredSpeakersCardPersonsDisplayed.drop(1)
                            )
                        )
                    }
                }
            }

            R.id.featured_sponsors_card -> {
                // Featured sponsors that have a logo asset, ordered by organization name.
                val featuredSponsorsCardSponsors = getFeaturedSponsors()

                if (featuredSponsorsCardSponsors.isEmpty()) {
                    // skip
                } else {
                    guideCard = GuideCard(
                        guideCardId,
                        getString(R.string.card_featured_sponsors_header),
                        getString(R.string.card_featured_sponsors_footer),
                        featuredSponsorsAction
                    )

                    // In the two-column grid, an odd count would leave an empty cell after the
                    // last sponsor. For example, 5 sponsors give rows of 2, 2 and a last sponsor
                    // spanning both columns. This changes the view model object that sits in the
                    // list.
                    val isOdd: Boolean = featuredSponsorsCardSponsors.size % 2 == 1

                    if (isOdd) {
                        featuredSponsorsCardSponsors.last().setGridColumnSpan(2)
                    }

                    guideCard.addContent(
                        GridContent(R.layout.guide_card_featured_sponsors_item, BR.viewModel, featuredSponsorsCardSponsors, 2)
                    )
                }
            }

            R.id.happening_now_card -> {
                // Zero matches leave no card. Exactly one shows that session plus its poll
                // actions. Two or more show a single "concurrent sessions" line, with the body
                // text and footer both opening the schedule.
                val happeningNowCardSchedules = getHappeningNowSchedules()

                if (happeningNowCardSchedules.size == 1) {
                    guideCard = GuideCard(guideCardId, getString(R.string.card_happening_now_header))

                    guideCard.addContent(
                        BaseContent(R.layout.guide_card_schedule_base, BR.viewModel, happeningNowCardSchedules[0])
                    )

                    // Poll actions for the single current session. The list is empty when the
                    // session is missing, polls are off or no poll matches, and is then added as
                    // an empty block.
                    guideCard.addContent(
                        VerticalListContent(
                            R.layout.guide_card_schedule_action,
                            BR.viewModel,
                            getSurveyActions(happeningNowCardSchedules[0], Survey.SurveyType.POLLING),
                            false
                        )
                    )
                } else if (happeningNowCardSchedules.size > 1) {
                    guideCard = GuideCard(
                        guideCardId,
                        getString(R.string.card_happening_now_header),
                        getString(R.string.card_happening_now_footer),
                        happeningNowAction
                    )

                    guideCard.addContent(
                        BaseContent(
                            R.layout.guide_card_simple_text_action_content,
                            BR.viewModel,
                            SimpleTextActionViewModel(
                                getString(R.string.card_happening_now_concurrent_text),
                                happeningNowAction
                            )
                        )
                    )
                }
            }

            R.id.notes_card -> {
                // Notes ordered by most recently updated; the card lists the first three.
                val notesCardNotes = getNotes()

                if (notesCardNotes.isNotEmpty()) {
                    guideCard = GuideCard(
                        guideCardId,
                        getString(R.string.card_notes_header),
                        getString(R.string.card_notes_footer),
                        notesAction
                    )

                    guideCard.addContent(
                        VerticalListContent(R.layout.guide_card_schedule_base, BR.viewModel, notesCardNotes.take(3), false, true)
                    )

                    // The export click uses notesCardNotes as captured when the card was built,
                    // not a fresh query.
                    val exportNotesButtonSimpleViewModel = SimpleTextButtonViewModel(
                        null,
                        getString(R.string.card_notes_export_button),
                        { view ->
                            val myNotes = notesCardNotes.map {
                                it.note
                            } as ArrayList<MyNote>

                            view.context.startActivity(NotesSharingHelper().getSharingIntent(
                                Event.getSelectedEvent(), myNotes)
                            )
                            AnalyticsEngine.logNoteExport(TrackedParameterContext.ACTION_CONTEXT_NAX_EVENT_GUIDE, myNotes.size)
                        }
                    )

                    guideCard.addContent(
                        BaseContent(R.layout.guide_card_simple_text_button_content, BR.viewModel, exportNotesButtonSimpleViewModel)
                    )
                }
            }

            R.id.recent_session_card -> {
                // getRecentSessionSchedules() returns at most two sessions, latest end first, each
                // with at least one standard survey. Two sessions with the same end time (for
                // example both ending at 10:00) give the concurrent text. Otherwise the first one
                // is shown with its survey actions; for example, ends at 10:00 and 09:30 show the
                // 10:00 session.
                val recentSessionCardSchedules = getRecentSessionSchedules()

                if (recentSessionCardSchedules.size > 1
                    && recentSessionCardSchedules[0].endTime == recentSessionCardSchedules[1].endTime) {

                    guideCard = GuideCard(
                        guideCardId,
                        getString(R.string.card_recent_session_header),
                        getString(R.string.card_recent_session_footer),
                        recentSessionAction
                    )

                    guideCard.addContent(
                        BaseContent(
                            R.layout.guide_card_simple_text_action_content,
                            BR.viewModel,
                            SimpleTextActionViewModel(
                                getString(R.string.card_recent_session_concurrent_text),
                                recentSessionAction
                            )
                        )
                    )
                } else if (recentSessionCardSchedules.size > 0) {
                    guideCard = GuideCard(guideCardId, getString(R.string.card_recent_session_header))

                    guideCard.addContent(
                        BaseContent(R.layout.guide_card_schedule_base, BR.viewModel, recentSessionCardSchedules[0])
                    )

                    guideCard.addContent(
                        VerticalListContent(
                            R.layout.guide_card_schedule_action,
                            BR.viewModel,
                            getSurveyActions(recentSessionCardSchedules[0], Survey.SurveyType.STANDARD),
                            false
                        )
                    )
                }
            }

            R.id.up_next_card -> {
                // Only the first two results are compared. A shared start time gives the
                // concurrent text with the schedule footer; otherwise the first session is shown
                // alone.
                val upNextCardSchedules = getUpNextSchedules()

                if (upNextCardSchedules.size > 1
                    && upNextCardSchedules[0].startTime == upNextCardSchedules[1].startTime) {

                    guideCard = GuideCard(
                        guideCardId,
                        getString(R.string.card_up_next_header),
                        getString(R.string.card_up_next_footer),
                        upNextAction
                    )

                    guideCard.addContent(
                        BaseContent(
                            R.layout.guide_card_simple_text_action_content,
                            BR.viewModel,
                            SimpleTextActionViewModel(
                                getString(R.string.card_up_next_concurrent_text),
                                upNextAction
                            )
                        )
                    )
                } else if (upNextCardSchedules.size > 0) {
                    val schedule = upNextCardSchedules[0]

                    guideCard = GuideCard(guideCardId, getString(R.string.card_up_next_header))

                    guideCard.addContent(
                        BaseContent(R.layout.guide_card_schedule_base, BR.viewModel, schedule)
                    )

                    // A map action is added only when the session exists and has a non-empty
                    // location oid.
                    val session = schedule.session
                    if (session != null && !session.locationOid.isNullOrEmpty()) {
                        guideCard.addContent(
                            BaseContent(R.layout.guide_card_schedule_action, BR.viewModel, MapActionViewModel(session))
                        )
                    }
                }
            }

            else -> {}
        }

        return guideCard
    }

    /**
     * Resolves through the application context, so the text follows the app's current
     * configuration at call time rather than any activity's.
     */
    fun getString(@StringRes resId: Int): String {
        return ApplicationDelegate.getContext().getString(resId)
    }

    /**
     * With My Schedule enabled, the mySchedule URL is passed through
     * NavigatorUrl.interceptScheduleRelatedUrl. Otherwise, or with no selected event, it falls
     * back to the activities URL with the schedule tab.
     */
    internal fun getMyScheduleUrl(): String {
        val event: Event? = Event.getSelectedEvent()

        return if (event != null
            && event.isMyScheduleEnabled) {
            NavigatorUrl.interceptScheduleRelatedUrl("nx://mySchedule")
        } else {
            CompassUriBuilder().apply {
                encodedPath("nx://activities")
                appendQueryParameter("tab", R.id.schedule_tab.toString())
            }.toString()
        }
    }

    /**
     * Returns an unbuilt builder so callers can add their own time bounds before build(). My
     * Schedule mode reads the logged-in user's items, skipping declined invitations; otherwise it
     * reads the whole activity-tracks list with no user filter.
     */
    fun getMyScheduleCriteriaHelperBuilder(): ScheduleCriteriaHelper.Builder {
        val event: Event? = Event.getSelectedEvent()

        return if (event != null
            && event.isMyScheduleEnabled) {
            ScheduleCriteriaHelper.Builder().apply {
                listName("my-schedule")
                ignoreState(ScheduleItemInvitee.State.DECLINED)
                onlyLoggedInUser(User.getInstance().ident)
            }
        } else {
            ScheduleCriteriaHelper.Builder().apply {
                listName("activity-tracks")
            }
        }
    }

    fun getFeaturedSessions(): MutableList<ScheduleViewModel> {
        val event: Event? = Event.getSelectedEvent()

        if (event == null) {
            return java.util.ArrayList()
        }

        // Queries the selected event's activity-tracks list directly, so featured sessions do not
        // depend on My Schedule.
        val uri = EventContentProvider.buildListUri(event, "activity-tracks").build()
        // The pattern runs from year down to milliseconds, zero-padded, so two strings in it sort
        // in time order. The zone is set to the event's so the bound is written in event-local
        // time.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        dateFormat.timeZone = event.timeZone()

        var cursor: Cursor? = null
        val schedules: MutableList<ScheduleViewModel> = java.util.ArrayList<ScheduleViewModel>()

        try {
            cursor = ApplicationDelegate.getContext().contentResolver.query(
                uri,
                null,
                "featured = ? and end_datetime > ?",
                arrayOf("1", dateFormat.format(getToday(dateFormat.timeZone).time)),
                "start_datetime, name COLLATE NOCASE ASC"
            )

            // A null cursor gives an empty list. The finally block closes the cursor even if
            // building a ScheduleViewModel throws.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    schedules.add(ScheduleViewModel(cursor))
                }
            }
        } finally {
            cursor?.close()
        }

        return schedules
    }

    private fun getHappeningNowSchedules(): MutableList<ScheduleViewModel> {
        val timeZone = Event.getSelectedEventTimeZone()

        // With no selected event time zone there is nothing to compare against, so the
        // happening-now card stays empty.
        if (timeZone == null) {
            return mutableListOf()
        }

        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        dateFormat.timeZone = timeZone

        // A session is current when it starts before and ends after the formatted getToday value.
        // getToday is called once for each bound.
        val criteriaHelper = getMyScheduleCriteriaHelperBuilder().apply {
            startTimeBefore(dateFormat.format(getToday(dateFormat.timeZone).time))
            endTimeAfter(dateFormat.format(getToday(dateFormat.timeZone).time))
        }.build()

        var cursor: Cursor? = null
        val schedules: MutableList<ScheduleViewModel> = java.util.ArrayList<ScheduleViewModel>()

        try {
            cursor = ApplicationDelegate.getContext().contentResolver.query(
                criteriaHelper.listUri,
                null,
                criteriaHelper.selection,
                criteriaHelper.selectionArgs,
                null
            )

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Rows are wrapped with location display turned off, so the happening-now card
                    // shows sessions without location text.
                    schedules.add(ScheduleViewModel(cursor, false, locationDisplayMode = ScheduleViewModel.LocationDisplayMode.NONE))
                }
            }
        } finally {
            cursor?.close()
        }

        return schedules
    }

    /**
     * Returns the survey or poll actions for one session; the list is empty when the session is
     * null, the matching event feature is off or no survey relates to the session.
     */
    private fun getSurveyActions(scheduleViewModel: ScheduleViewModel, surveyType: Survey.SurveyType): MutableList<ScheduleActionViewModel> {
        val session = scheduleViewModel.session
        val surveyActionViewModels: MutableList<ScheduleActionViewModel> = java.util.ArrayList<ScheduleActionViewModel>()

        if (session != null) {

            // The two flags are mutually exclusive because surveyType holds one value. STANDARD
            // needs the SURVEY feature and POLLING needs the POLL feature; a missing event counts
            // as disabled.
            val hasEventActivitySurvey: Boolean = surveyType.equals(Survey.SurveyType.STANDARD)
                    && (Event.getSelectedEvent()?.featureEnabled(Event.Feature.SURVEY) ?: false)

            val hasEventActivityPoll: Boolean = surveyType.equals(Survey.SurveyType.POLLING)
                    && (Event.getSelectedEvent()?.featureEnabled(Event.Feature.POLL) ?: false)

            if (hasEventActivitySurvey || hasEventActivityPoll) {

                // The session's tag names are gathered into a set, because
                // Survey.getRelatedSurveys matches surveys by session and tags.
                val sessionTags = Tag.getRelatedTagsForEntity(
                    "activities",
                    session.oid,
                    "name COLLATE NOCASE ASC"
                )

                val tagNames = sessionTags.map { tag ->
                    tag.name
                }.toSet()

                val relatedSurveys = Survey.getRelatedSurveys(session, tagNames, surveyType)

                for (survey in relatedSurveys) {
                    // Layout depends on how many surveys match. With one survey the default view
                    // model is used (singular heading). With several, the first shows the plural
                    // heading and each later one passes false (no heading). The survey branch
                    // below follows the same pattern.
                    if (surveyType.equals(Survey.SurveyType.POLLING)) {
                        // surveyActionViewModels.size counts what this loop has already added, so
                        // it is 0 only on the first related survey.
                        surveyActionViewModels.add(
                            if (relatedSurveys.size > 1 && surveyActionViewModels.size == 0) {
                                PollActionViewModel(
                                    survey,
                                    session,
                                    showHeading = true,
                                    pluralHeading = true
                                )
                            } else if (relatedSurveys.size > 1 && surveyActionViewModels.size > 0) {
                                PollActionViewModel(
                                    survey,
                                    session,
                                    false
                                )
                            } else {
                                PollActionViewModel(
                                    survey,
                                    session
                                )
                            }
                        )
                    } else if (surveyType.equals(Survey.SurveyType.STANDARD)) {
                        surveyActionViewModels.add(
                            if (relatedSurveys.size > 1 && surveyActionViewModels.size == 0) {
                                SurveyActionViewModel(
                                    survey,
                                    session,
                                    showHeading = true,
                                    pluralHeading = true
                                )
                            } else if (relatedSurveys.size > 1 && surveyActionViewModels.size > 0) {
                                SurveyActionViewModel(
                                    survey,
                                    session,
                                    false
                                )
                            } else {
                                SurveyActionViewModel(
                                    survey,
                                    session
                                )
                            }
                        )
                    }
                }
            }
        }

        return surveyActionViewModels
    }

    /**
     * Up-next sessions start after the getToday value and less than 24 hours later; the list is
     * ordered by the criteria's own sortOrder.
     */
    private fun getUpNextSchedules(): MutableList<ScheduleViewModel> {
        val timeZone = Event.getSelectedEventTimeZone()

        if (timeZone == null) {
            return mutableListOf()
        }

        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        dateFormat.timeZone = timeZone

        val upcomingEndTime = getToday(dateFormat.timeZone)
        // Calendar.add carries into the date, so a 14:00 value becomes 14:00 the next day and the
        // window spans midnight.
        upcomingEndTime.add(Calendar.HOUR_OF_DAY, 24)

        val criteriaHelper = getMyScheduleCriteriaHelperBuilder().apply {
            startTimeAfter(dateFormat.format(getToday(dateFormat.timeZone).time))
            startTimeBefore(dateFormat.format(upcomingEndTime.time))
        }.build()

        var cursor: Cursor? = null
        val schedules: MutableList<ScheduleViewModel> = java.util.ArrayList<ScheduleViewModel>()

        try {
            cursor = ApplicationDelegate.getContext().contentResolver.query(
                criteriaHelper.listUri,
                null,
                criteriaHelper.selection,
                criteriaHelper.selectionArgs,
                criteriaHelper.sortOrder
            )

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    schedules.add(ScheduleViewModel(cursor, locationDisplayMode = ScheduleViewModel.LocationDisplayMode.SHOW_IF_NO_MAP))
                }
            }
        } finally {
            cursor?.close()
        }

        return schedules
    }

    /**
     * Recent sessions feed only the survey prompt, so the method returns empty at once when no
     * event is selected or surveys are disabled.
     */
    private fun getRecentSessionSchedules(): MutableList<ScheduleViewModel> {
        val schedules: MutableList<ScheduleViewModel> = java.util.ArrayList<ScheduleViewModel>()
        val event: Event? = Event.getSelectedEvent()

        if (event == null || !event.featureEnabled(Event.Feature.SURVEY)) {
            return schedules
        }

        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        dateFormat.timeZone = event.timeZone()

        val recentEndTime = getToday(dateFormat.timeZone)
        // The window reaches 12 hours back, so for a getToday value of 09:00 it covers sessions
        // ending after 21:00 the previous day and before 09:00.
        recentEndTime.add(Calendar.HOUR_OF_DAY, -12)

        val criteriaHelper = getMyScheduleCriteriaHelperBuilder().apply {
            endTimeAfter(dateFormat.format(recentEndTime.time))
            endTimeBefore(dateFormat.format(getToday(dateFormat.timeZone).time))
        }.build()

        var cursor: Cursor? = null

        try {
            cursor = ApplicationDelegate.getContext().contentResolver.query(
                criteriaHelper.listUri,
                null,
                criteriaHelper.selection,
                criteriaHelper.selectionArgs,
                "end_datetime DESC"
            )

            if (cursor != null) {
                // Rows are read until two qualifying sessions are kept. A row with no standard
                // survey action is skipped and does not count, and each row costs a tag and survey
                // lookup in getSurveyActions().
                while (cursor.moveToNext() && schedules.size < 2) {
                    val schedule = ScheduleViewModel(cursor, locationDisplayMode = ScheduleViewModel.LocationDisplayMode.NONE)
                    val activityTracksSurveys = getSurveyActions(schedule, Survey.SurveyType.STANDARD)

                    if (activityTracksSurveys.size > 0) {
                        schedules.add(schedule)
                    }
                }
            }
        } finally {
            cursor?.close()
        }

        return schedules
    }

    /**
     * Returns true if the user may view a launch item that links to the
     * custom list named `"Speakers"`.
     */
    fun isFeaturedSpeakersFooterVisible(): Boolean {
        var isFeaturedSpeakersFooterVisible = false

        // Each pattern is wrapped in % wildcards, so all three fragments must occur somewhere in
        // the URL, in any order, for a launch item to match.
        val urlPatterns = arrayOf(
            "%nx://customList%",
            "%listName=Speakers%",
            "%title=Speakers%"
        )

        val speakersCustomLists: MutableList<LaunchItem?> = SyncObject.findByCriteria(
            LaunchItem::class.java,
            "url LIKE ? AND url LIKE ? AND url LIKE ?",
            urlPatterns
        )

        if (!speakersCustomLists.isEmpty()) {
            // Stops at the first matching launch item the user is allowed to view; if none is
            // viewable, or none matches, the footer stays hidden.
            for (launchItem in speakersCustomLists) {
                if (GroupRestriction.isUserAllowedToViewEntity(
                        "launch_items",
                        launchItem!!.getOid()
                    )
                ) {
                    isFeaturedSpeakersFooterVisible = true

                    break
                }
            }
        }

        return isFeaturedSpeakersFooterVisible
    }

    fun getFeaturedSponsors(): MutableList<SponsorViewModel> {
        val context = ApplicationDelegate.getContext()
        var cursor: Cursor? = null
        val featuredSponsors: MutableList<SponsorViewModel> = java.util.ArrayList<SponsorViewModel>()

        try {
            // IFNULL turns a null asset_url into an empty string, so sponsors without a logo URL
            // are excluded along with those having an empty one.
            cursor = context.contentResolver.query(
                SponsorsContentProvider.getUri(),
                null,
                "featured = ? AND IFNULL(asset_url, '') != ''",
                arrayOf("1"),
                "organization_name COLLATE NOCASE ASC"
            )

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    featuredSponsors.add(SponsorViewModel(cursor))
                }
            }
        } finally {
            cursor?.close()
        }

        return featuredSponsors
    }

    /**
     * Unlike getMyScheduleCriteriaHelperBuilder(), this always reads the my-schedule list for the
     * logged-in user, skipping declined items. Building the criteria inside the try keeps the
     * finally block in charge of the cursor.
     */
    fun hasItemOnMySchedule(): Boolean {
        var cursor: Cursor? = null
        var hasItemOnMySchedule = false

        try {
            val criteriaHelper = ScheduleCriteriaHelper.Builder().apply {
                listName("my-schedule")
                ignoreState(ScheduleItemInvitee.State.DECLINED)
                onlyLoggedInUser(User.getInstance().ident)
            }.build()

            cursor = ApplicationDelegate.getContext().contentResolver.query(
                criteriaHelper.listUri,
                null,
                criteriaHelper.selection,
                criteriaHelper.selectionArgs,
                null
            )

            // Any row at all counts; a null cursor counts as an empty schedule.
            if (cursor != null && cursor.count > 0) {
                hasItemOnMySchedule = true
            }
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }

        return hasItemOnMySchedule
    }

    private fun getContacts(): MutableList<PersonViewModel> {
        val contacts: MutableList<PersonViewModel> = java.util.ArrayList<PersonViewModel>()

        // The selection is built as text comparing status with Contact.Status.accepted, ordered by
        // julianday(updated_at) so the most recently updated contacts come first.
        for (contact in SyncObject.findByCriteria(
            Contact::class.java,
            String.format("%s == '%s'", "status", Contact.Status.accepted),
            String.format("julianday(%s) DESC", "updated_at")
        )) {
            // Each contact is wrapped in ContactViewModel and stored as a PersonViewModel, which
            // is what the horizontal contact strip binds to.
            contacts.add(ContactViewModel(contact))
        }

        return contacts
    }

    private fun getNotes(): MutableList<NoteViewModel> {
        val notes: MutableList<NoteViewModel> = java.util.ArrayList<NoteViewModel>()
        // Selects compass items shared as notes whose status is not deleted. SQL comparisons with
        // NULL are never true, so rows with a null status are let through by the explicit IS NULL
        // test.
        val arguments = arrayOf(CompassItem.ShareType.NOTE.name, CompassItem.Status.deleted.name)
        val orderBy = String.format("julianday(%s) DESC", "updated_at")

        val compassItems = SyncObject.findByCriteria(
            CompassItem::class.java,
            "share_type = ?  AND ( status != ? OR status IS NULL )",
            arguments,
            orderBy
        )

        for (compassItem in compassItems) {
            // The name of each note's shared item is looked up from its entity table and record
            // oid, one lookup per note, before the note is wrapped for display.
            val sharedItemName = SocialSharingHandler.getSharedItemName(compassItem.entityTableName, compassItem.entityRecordOid)
            val note = MyNote(compassItem, sharedItemName)
            notes.add(NoteViewModel(note))
        }

        return notes
    }

}

package com.pelnenix.bearing.client.eventguide.detail

import android.content.pm.ActivityInfo
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.kept
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.open
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.page
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.shows
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.start
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.started
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.tap
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.texts
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.ContactablePersonDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.LocationDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.OrganizationDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.PageDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.PersonDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionPhotosFragment
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAAskQuestionFragment
import com.pelnenix.bearing.client.eventguide.grouprestriction.RestrictedContentFragment
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.at
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.eventguide.map.MapDispatchActivity
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.AppSetting
import com.pelnenix.bearing.client.model.Reminder
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.model.UserAccessTokenBridge
import com.pelnenix.pollingsdk.client.SurveyHelper
import com.pelnenix.stubs.server.StandInServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {

    @Before
    fun selectEvent() {
        select(-2.0, 24.0)
        // Every test can open session "s1".
        insert("activities", "oid" to "s1", "name" to "Keynote", "start_datetime" to at(-1.0), "end_datetime" to at(1.0), "location_name" to "Hall A")
    }

    /**
     * Reads the detail_title text from the page fragment's view; this fails if no page fragment is
     * in the container.
     */
    private fun title(activity: DetailActivity) = activity.page()!!.requireView().findViewById<TextView>(R.id.detail_title).text.toString()

    @Test
    fun eachTablesLinkOpensItsPageWithTheRecordFromTheEventDatabase() {
        insert("people", "oid" to "p1", "first_name" to "Ada", "last_name" to "Lovelace", "title" to "Analyst")
        insert("organizations", "oid" to "o1", "organization_name" to "Acme", "location_name" to "Booth 4")
        insert("locations", "oid" to "l1", "name" to "Hall A")
        insert("pages", "oid" to "pg1", "name" to "Getting there", "body" to "Take the ferry")
        insert("schedule_items", "oid" to "si1", "name" to "Coffee with Bob", "location" to "Lobby")
        insert("contacts", "oid" to "c1", "first_name" to "Grace", "last_name" to "Hopper", "phone" to "555-0100", "status" to "accepted")
        insert("attendees", "oid" to "at1", "first_name" to "Alan", "last_name" to "Turing", "visible_on_attendee_list" to "true")
        // Each triple is the query after tableName=, the fragment class expected, and the title.
        // Contacts and attendees share ContactablePersonDetailFragment.
        val pages = listOf(
            Triple("people&oid=p1", PersonDetailFragment::class.java, "Ada Lovelace"),
            Triple("organizations&oid=o1", OrganizationDetailFragment::class.java, "Acme"),
            Triple("locations&oid=l1", LocationDetailFragment::class.java, "Hall A"),
            Triple("pages&oid=pg1", PageDetailFragment::class.java, "Getting there"),
            Triple("activities&oid=s1", SessionDetailFragment::class.java, "Keynote"),
            Triple("schedule_items&oid=si1", AppointmentDetailFragment::class.java, "Coffee with Bob"),
            Triple("contacts&oid=c1", ContactablePersonDetailFragment::class.java, "Grace Hopper"),
            Triple("attendees&oid=at1", ContactablePersonDetailFragment::class.java, "Alan Turing")
        )
        for ((query, type, name) in pages) {
            // open waits until the title is non-empty or the activity is finishing, so the page is
            // ready before it is inspected.
            val activity = open("nx://detail?tableName=$query")
            assertEquals(type, activity.page()!!.javaClass)
            assertEquals(name, title(activity))
        }
        // Body and phone text show on their pages, not just titles.
        assertTrue(open("nx://detail?tableName=pages&oid=pg1").shows("Take the ferry"))
        assertTrue(open("nx://detail?tableName=contacts&oid=c1").shows("555-0100"))
    }

    @Test
    fun restrictedOrMissingContentIsNotShown() {
        // Restricts s1 to group g-staff; the user is not in it, so a RestrictedContentFragment
        // replaces the session page.
        insert("group_restrictions", "oid" to "gr1", "group_oid" to "g-staff", "entity_table_name" to "activities", "entity_record_oid" to "s1")
        assertEquals(RestrictedContentFragment::class.java, open("nx://detail?tableName=activities&oid=s1").page()!!.javaClass)

        // Storing the group in user_groups lifts the restriction for the same link.
        insert("user_groups", "oid" to "g-staff")
        assertEquals("Keynote", title(open("nx://detail?tableName=activities&oid=s1")))
        // An unknown oid still opens a page, titled with a not-found message, rather than
        // finishing.
        assertEquals("This item is not in the event", title(open("nx://detail?tableName=activities&oid=gone")))
    }

    @Test
    fun anAttendeesPageTellsWhyTheirContactDetailsAreNotShownAndOffersAMessage() {
        // Selects the event again with "messaging"; the Message button tapped below depends on
        // this.
        select(-2.0, 24.0, "messaging")
        insert("attendees", "oid" to "at1", "first_name" to "Alan", "last_name" to "Turing", "visible_on_attendee_list" to "true", "messaging_id" to "user-alan")
        insert("attendees", "oid" to "at2", "first_name" to "Joan", "last_name" to "Clarke", "visible_on_attendee_list" to "false")
        assertTrue(open("nx://detail?tableName=attendees&oid=at2").shows("keeps their profile hidden"))
        val visible = open("nx://detail?tableName=attendees&oid=at1")
        assertTrue(visible.shows("Connect to see their contact details"))
        visible.tap("Message")
        // The message link uses the attendee's messaging_id and the percent-encoded full name.
        assertEquals("bearing://sendMessage?oid=user-alan&name=Alan%20Turing", visible.started().dataString)

        // With this app setting saved as "false", the hidden attendee's page shows the private
        // wording instead.
        AppSetting.saveSettingValueForName("false", "attendee_privacy_setting_update")
        assertTrue(open("nx://detail?tableName=attendees&oid=at2").shows("Contact details are private"))
    }

    @Test
    fun aSessionGoesOnMyScheduleAndGetsAReminderThenComesOff() {
        // Started inside the test and stopped in finally, so a failed wait does not leave it
        // running.
        val server = StandInServer.startForApp("stubs/server/data.json")
        try {
            // kept() looks for an event with oid ev1 and fails without one, so it is added to the
            // server's events.
            server.data().getJSONArray("events").put(JSONObject().put("oid", "ev1"))
            User.getInstance().saveEventProfile("ev1", JSONObject().put("access_token_info", AccessTokenInfo(JSONObject().put("access_token", "token-ada")).toString()))
            val session = open("nx://detail?tableName=activities&oid=s1")
            // "Add" stores a local ScheduleItem named after the session and sends one to the
            // server.
            session.tap("Add")
            waitFor { SyncObject.findFirstByField(ScheduleItem::class.java, "entity_record_oid", "s1")?.name == "Keynote" }
            waitFor { server.kept("schedule_items").length() == 1 }
            session.tap("Reminder")
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
            waitFor { Reminder.reminderForOid("s1") != null }
            // A fresh page reads "Added", so the state comes from the stored schedule item;
            // tapping it removes the item from the server.
            val again = open("nx://detail?tableName=activities&oid=s1")
            again.tap("Added")
            waitFor { server.kept("schedule_items").length() == 0 }
        } finally {
            server.stop()
        }
    }

    @Test
    fun aSessionOpenedToAskAQuestionShowsTheQuestionForm() {
        // The extra is passed on to the question form as ARG_POST_URL.
        val activity = open("nx://detail?tableName=activities&oid=s1", "postQuestionUrl" to "http://127.0.0.1:9/questions")
        activity.tap("Ask a question")
        // The form is swapped in by a fragment transaction, so it must run before page() returns
        // it.
        activity.supportFragmentManager.executePendingTransactions()
        val form = activity.page() as SessionLiveQAAskQuestionFragment
        assertEquals("http://127.0.0.1:9/questions", form.requireArguments().getString(SessionLiveQAAskQuestionFragment.ARG_POST_URL))
    }

    @Test
    fun aSessionsPhotosShowWhatTheGalleryHoldsOrThatTheyFailed() {
        val server = StandInServer.startForApp("stubs/server/data.json")
        try {
            server.data().getJSONArray("events").put(JSONObject().put("oid", "ev1"))
            // Gives ev1's gallery one photo for s1 with a caption, under the server's
            // event_content.
            server.data().getJSONObject("event_content").put("ev1", JSONObject().put("gallery", JSONObject().put("s1", JSONArray().put(
                JSONObject().put("oid", "ph1").put("asset_url", "http://127.0.0.1/ph1.png").put("asset_path", "ph1.png")
                    .put("asset_thumb_url", "http://127.0.0.1/ph1-t.png").put("asset_thumb_path", "ph1-t.png").put("caption", "Packed hall")
                    .put("entity_oid", "s1").put("entity_type", "activities").put("created_at", "2026-12-01T10:00:00Z").put("updated_at", "2026-12-01T10:00:00Z")))))
            val activity = open("nx://detail?tableName=activities&oid=s1")
            activity.tap("Photos")
            // Waits for both the photos fragment and the photo's caption.
            waitFor { activity.page() is SessionPhotosFragment && activity.shows("Packed hall") }
        } finally {
            server.stop()
        }
        // With the server stopped, the same tap shows the failure text instead.
        val offline = open("nx://detail?tableName=activities&oid=s1")
        offline.tap("Photos")
        waitFor { offline.shows("The photos could not be loaded") }
    }

    @Test
    fun aSurveyShowsInLandscapeWithTheUsersTokenUntilDone() {
        User.getInstance().saveEventProfile("ev1", JSONObject().put("access_token_info", AccessTokenInfo(JSONObject().put("access_token", "token-ada")).toString()))
        // The survey URL sits on the app's base host, so the cookie and the web view's URL can be
        // checked against it.
        val url = HostProviderManager.baseUrl() + "/survey"
        insert("surveys", "oid" to "sv1", "name" to "Rate the keynote", "survey_type" to "STANDARD", "url" to url,
            "entity_table_name" to "activities", "entity_record_oid" to "s1")
        val session = open("nx://detail?tableName=activities&oid=s1")
        session.tap("Rate the keynote")
        // Tapping the survey starts another DetailActivity, which hosts SurveyHelper's fragment.
        val survey = start(session.started(), DetailActivity::class.java).get()
        waitFor { survey.page() is SurveyHelper.SurveyFragment }
        // texts() returns every view in the tree; exactly one of them must be a WebView.
        val web = shadowOf(survey.page()!!.requireView().texts().filterIsInstance<WebView>().single())
        assertEquals(url, web.lastLoadedUrl)
        // The page's JavaScript bridge hands out the token saved in the event profile.
        assertEquals("token-ada", (web.getJavascriptInterface("UserAccessTokenBridge") as UserAccessTokenBridge).getAccessToken())
        assertTrue(CookieManager.getInstance().getCookie(url).contains("token-ada"))
        // The activity is landscape while the survey shows; "Done" finishes it and sets portrait
        // again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, survey.requestedOrientation)

        survey.tap("Done")
        waitFor { survey.isFinishing }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, survey.requestedOrientation)
    }

    @Test
    fun aSurveyNotInTheEventIsLeftAtOnce() {
        // A survey missing from the event finishes the activity; open's wait accepts a finishing
        // activity.
        val activity = open("nx://detail?tableName=surveys&oid=gone")
        waitFor { activity.isFinishing }
        assertEquals("This survey is not available", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPlaceOpensItsMapWithThePlaceMarked() {
        insert("locations", "oid" to "l1", "name" to "Hall A", "map_oid" to "m1")
        val location = open("nx://detail?tableName=locations&oid=l1")
        location.tap("Show on map")
        // "Show on map" first starts a DetailActivity, which finishes and starts
        // MapDispatchActivity.
        val dispatch = start(location.started(), DetailActivity::class.java).get()
        waitFor { dispatch.isFinishing }
        val map = start(dispatch.started(), MapDispatchActivity::class.java).get()
        waitFor { map.shows("Marked: Hall A") }
        // The map page shows both the marked place and the not-available text.
        assertTrue(map.shows("This map is not available"))
    }
}

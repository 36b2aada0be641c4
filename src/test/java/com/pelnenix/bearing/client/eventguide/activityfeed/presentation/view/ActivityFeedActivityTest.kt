package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.view

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasAdapter
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.eventguide.guide.view.EventGuideActivity
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.FeedItem
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.socialsharing.handlers.add
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.bearing.net.httpclient.HttpHeaders
import com.pelnenix.stubs.server.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Opens the guide with one side menu item linking to [url], taps it and gives the intent it starts. */
fun startFromSideMenu(url: String): Intent {
    // The inserted row in launch_items becomes the single child of side menu group 1.
    insert("launch_items", "oid" to "l1", "display_name" to "Item", "url" to url, "position" to 1)
    val guide = Robolectric.buildActivity(EventGuideActivity::class.java).setup().get()
    val menu = guide.findViewById<ExpandableListView>(R.id.side_menu_list)
    // The side menu fills asynchronously, so the test waits until group 1 has the inserted item.
    waitFor { (menu.expandableListAdapter as EventExtrasAdapter).getChildrenCount(1) == 1 }
    menu.expandGroup(1)
    // Flat positions count group headers and expanded children in order. With group 0 collapsed,
    // position 0 is group 0, position 1 is group 1 and position 2 is the first child of group 1,
    // the inserted item.
    menu.performItemClick(null, 2, 0)
    return shadowOf(guide).nextStartedActivity
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class ActivityFeedActivityTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer.startForApp(javaClass.getResource("feed-data.json")!!.path)
        // GuideTestEvent.select makes a test event the selected one, which the feed and sharing
        // depend on.
        select(-2.0, 24.0)
    }

    @After
    fun stop() = server.stop()

    private fun signIn(token: String?) =
        User.getInstance().setAppAccessTokenInfo(token?.let { AccessTokenInfo(JSONObject().put("access_token", it)) })

    /** The feed as the user reaches it: the guide's side menu item with the link nx://activityFeed. */
    private fun openFeed(): ActivityFeedActivity {
        val intent = startFromSideMenu("nx://activityFeed")
        assertEquals(ActivityFeedActivity::class.java.name, RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        return Robolectric.buildActivity(ActivityFeedActivity::class.java, intent).setup().get()
    }

    private fun ActivityFeedActivity.rows(): List<View> =
        findViewById<RecyclerView>(R.id.feed_list).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun ActivityFeedActivity.texts() = rows().map { it.findViewById<TextView>(R.id.feed_item_text).text.toString() }

    private fun ActivityFeedActivity.button(text: String, id: Int): Button =
        rows().first { it.findViewById<TextView>(R.id.feed_item_text).text == text }.findViewById(id)

    /**
     * Reads the shares array of the first event on the server, where flags, comments and new posts
     * are written.
     */
    private fun shares() = server.data().getJSONArray("events").getJSONObject(0).getJSONArray("shares")

    @Test
    fun theFeedListsThePostsTheirCommentsPageByPageAndFlagsThem() {
        signIn("token-ada")
        val feed = openFeed()
        waitFor { feed.texts() == listOf("Lunch is served", "Great keynote!") }

        feed.button("Great keynote!", R.id.feed_item_flag).performClick()
        // Flagging turns the button's text to "Unflag" and is recorded locally in the FeedItem and
        // on the server under the user's ident.
        waitFor { feed.button("Great keynote!", R.id.feed_item_flag).text == "Unflag" }
        assertTrue(FeedItem.findFirstByOid("sh-1")!!.flag!!.getBoolean("includes_you"))
        assertEquals("user-ada", shares().getJSONObject(0).getJSONArray("flagged_by").getString(0))

        feed.button("Great keynote!", R.id.feed_item_comments).performClick()
        // The comments button starts another ActivityFeedActivity for the post, which the test
        // builds from that intent.
        val comments = Robolectric.buildActivity(ActivityFeedActivity::class.java, shadowOf(feed).nextStartedActivity).setup().get()
        waitFor { comments.texts() == listOf("Agreed", "Slides are online") }
        val more = comments.findViewById<Button>(R.id.feed_more_comments)
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        waitFor { comments.texts().size == 3 }
        // Two comments load first. "More" fetches the third and then hides, since nothing is left
        // to load.
        assertEquals(View.GONE, more.visibility)

        comments.button("Spam spam spam", R.id.feed_item_flag).performClick()
        waitFor { comments.button("Spam spam spam", R.id.feed_item_flag).text == "Unflag" }
        // The third comment already had a flag on the server, so the user's flag makes two.
        assertEquals(2, shares().getJSONObject(0).getJSONArray("comments").getJSONObject(2).getJSONArray("flagged_by").length())
    }

    @Test
    fun aPostIsSharedAndShowsAtTheTopOfTheFeed() {
        signIn("token-ada")
        val feed = openFeed()
        waitFor { feed.texts().size == 2 }

        feed.findViewById<EditText>(R.id.feed_post_message).setText("See you at the harbour")
        feed.findViewById<Button>(R.id.feed_post_button).performClick()

        waitFor { feed.texts().firstOrNull() == "See you at the harbour" }
        assertEquals("Your post was shared.", ShadowToast.getTextOfLatestToast())
        // The new post is appended as the third share on the server, at index 2, while the feed
        // shows it first.
        val posted = shares().getJSONObject(2).getJSONObject("object")
        assertEquals("POST", posted.getString("share_type"))
        assertEquals("Ada Lovelace", posted.getString("author_name"))
    }

    @Test
    fun sharingIsRefusedWithoutSignInOrSelectedEventAndMissingCommentsAreReported() {
        signIn(null)
        val feed = openFeed()
        waitFor { feed.texts().size == 2 }
        feed.findViewById<EditText>(R.id.feed_post_message).setText("Hello")
        feed.findViewById<Button>(R.id.feed_post_button).performClick()
        assertEquals("Sign in to the event to share.", ShadowToast.getTextOfLatestToast())
        // Signed out, sharing is refused with a toast and the server keeps its two shares.
        assertEquals(2, shares().length())

        // "sh-9" does not exist on the server, so opening its comments ends with an error toast
        // and no rows.
        val gone = FeedItem().apply { setFromJSON(JSONObject().put("oid", "sh-9").put("object", JSONObject().put("oid", "sh-9"))) }
        val comments = Robolectric.buildActivity(ActivityFeedActivity::class.java,
            Intent(feed, ActivityFeedActivity::class.java).putExtra(ActivityFeedActivity.EXTRA_FEED_ITEM, gone)).setup().get()
        waitFor { ShadowToast.getTextOfLatestToast() == "The comments could not be loaded." }
        assertEquals(0, comments.texts().size)

        signIn("token-ada")
        Event.setSelectedEvent(null)
        val errors = mutableListOf<HubError.HubErrorCode?>()
        add(CompassItem().apply { setMessage("Hello") }, object : HttpClientResultCallback<Any> {
            // The callback fails the test if a request starts, proving that add() refuses locally
            // when no event is selected, even for a signed-in user.
            override fun didStartRequest() = throw AssertionError("sent without a selected event")
            override fun didFinishRequest(statusCode: Int, headers: HttpHeaders?, result: Any?) = Unit
            override fun didFinishWithError(error: HubError?) { errors += error?.statusCode }
        })
        assertEquals(listOf(HubError.HubErrorCode.UNAUTHORIZED_REQUEST), errors)
    }
}

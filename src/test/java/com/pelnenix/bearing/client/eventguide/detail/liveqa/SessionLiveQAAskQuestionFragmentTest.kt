/*
 * Robolectric tests for the fragment that posts a live Q&A question. One test asks StandInServer
 * for a session's live Q&A state, opens the fragment on the post URL from that state, types and
 * submits a question, and then reads the server's JSON data to find it stored. The other test
 * never posts; it checks how the submit button and the remaining-character counter follow the text
 * length. A server is started from the same data file before each test and stopped after it.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.CompassUriBuilder.UrlType
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.stubs.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionLiveQAAskQuestionFragmentTest {

    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer.startForApp("stubs/server/data.json")
    }

    @After
    fun stopServer() {
        // Runs after every test, passing or failing, so no server is left running for the next
        // test.
        server.stop()
    }

    /**
     * Builds a bare FragmentActivity through its whole lifecycle and adds the fragment with
     * commitNow, so its view exists when requireView runs. The post URL reaches the fragment only
     * through its arguments under ARG_POST_URL. The cast assumes the root view is a ViewGroup
     * whose direct children include the input, the counter and the button.
     */
    private fun open(url: String): ViewGroup {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = SessionLiveQAAskQuestionFragment().apply { arguments = bundleOf(SessionLiveQAAskQuestionFragment.ARG_POST_URL to url) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.requireView() as ViewGroup
    }

    /**
     * Searches direct children only and returns the first instance of the type; first throws when
     * nothing matches, so moving these views deeper in the layout breaks every lookup.
     */
    private fun ViewGroup.child(type: Class<out View>) = (0 until childCount).map { getChildAt(it) }.first { type.isInstance(it) }

    @Test
    fun questionPostedToTheSessionsCreateLinkReachesTheServer() {
        val stateUrl = CompassUriBuilder(UrlType.V3_LIVE_QA_STATE, "ev-harbour-summit").appendPath("s-keynote").toString()
        // Blocking GET for the state. The cast and the !! fail the test if the reply is not a JSON
        // result or has no JSON body.
        val state = SessionLiveQAState((CompassHttpClient.getInstance().get(stateUrl, null, null).waitForResponse() as JsonHttpResult).json!!)
        val view = open(state.postQuestionUrl!!)

        (view.child(EditText::class.java) as EditText).setText("Will the slides be shared?")
        // The server data is read right after the click with no waiting, so this check relies on
        // the post having finished by the time performClick returns.
        view.child(Button::class.java).performClick()

        // Path into the server data: event_content, then the event, live_qa, the session and its
        // questions array. Index 0 expects this question to be the first one stored.
        val questions = server.data().getJSONObject("event_content").getJSONObject("ev-harbour-summit")
            .getJSONObject("live_qa").getJSONObject("s-keynote").getJSONArray("questions")
        assertEquals("Will the slides be shared?", questions.getJSONObject(0).getString("question"))
        assertEquals("", (view.child(EditText::class.java) as EditText).text.toString())
    }

    @Test
    fun submitIsEnabledOnlyForOneTo250Characters() {
        // Loopback port 1 is never contacted because this test does not submit.
        val view = open("http://127.0.0.1:1/unused")
        val text = view.child(EditText::class.java) as EditText
        // Taken by index, not by type: EditText and Button are also TextView subclasses, so a type
        // search could return one of them instead of the counter.
        val count = view.getChildAt(1) as TextView
        val submit = view.child(Button::class.java)
        val red = view.resources.getColor(R.color.cc_error_red)

        assertFalse(submit.isEnabled)
        // 250 characters is the upper bound: submit is enabled and the counter reads 0 remaining.
        text.setText("a".repeat(250))
        assertTrue(submit.isEnabled)
        assertEquals("0 characters remaining", count.text.toString())
        // One character over the limit (251) disables submit and turns the counter red.
        text.setText("a".repeat(251))
        assertFalse(submit.isEnabled)
        assertEquals(red, count.currentTextColor)
        // Empty text disables submit again, and the counter colour goes back to dark grey after
        // being red.
        text.setText("")
        assertFalse(submit.isEnabled)
        assertEquals(view.resources.getColor(R.color.cc_dark_grey), count.currentTextColor)
    }
}

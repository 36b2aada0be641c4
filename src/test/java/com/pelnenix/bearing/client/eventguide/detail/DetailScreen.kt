package com.pelnenix.bearing.client.eventguide.detail

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.stubs.server.StandInServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A detail page as the tests open it: through its nx:// link, as the app opens it. */
object DetailScreen {
    /**
     * Read on each use, since Robolectric gives each test a new application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    fun intentFor(nxUrl: String, vararg extras: Pair<String, String>): Intent =
        IntentBuilder().buildBaseActivityIntentFromNxUrl(app, nxUrl).apply { extras.forEach { putExtra(it.first, it.second) } }

    /** Starts the screen the manifest gives [intent], as [type]. */
    fun <T : android.app.Activity> start(intent: Intent, type: Class<T>): ActivityController<T> {
        // Fails unless the manifest routes the intent to [type], so no test starts a screen its
        // link would never reach.
        assertEquals(type.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** DetailActivity on [nxUrl], once its page shows. */
    fun open(nxUrl: String, vararg extras: Pair<String, String>): DetailActivity =
        start(intentFor(nxUrl, *extras), DetailActivity::class.java).get().also { activity ->
            waitFor { activity.isFinishing || activity.page()?.view?.let { it.findViewById<TextView?>(R.id.detail_title)?.text?.isNotEmpty() ?: true } == true }
        }

    /**
     * The page is whatever fragment currently fills R.id.container, which can be null before the
     * first one is added.
     */
    fun DetailActivity.page(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Every view in the tree, groups included, depth first, with each group listed before its
     * children.
     */
    fun View.texts(): List<View> = if (this is ViewGroup) listOf<View>(this) + (0 until childCount).flatMap { getChildAt(it).texts() } else listOf(this)

    /** Taps the view showing [text] on the activity's screen (or the row it is in that takes the tap). */
    fun android.app.Activity.tap(text: String) {
        // Pages fill in after background loads, so wait for the text first. The match is exact,
        // unlike shows, which matches part of a text.
        waitFor { window.decorView.texts().any { it is TextView && it.text.toString() == text } }
        // The tap goes to the nearest ancestor with a click listener, since rows often take the
        // click rather than their label. With none, the view itself gets the click.
        val view = window.decorView.texts().first { it is TextView && it.text.toString() == text }
        (generateSequence(view) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } ?: view).performClick()
    }

    /**
     * Matches any text containing [text] and does not wait.
     */
    fun android.app.Activity.shows(text: String): Boolean =
        window.decorView.texts().any { it is TextView && it.text.toString().contains(text) }

    /** The stand-in server with the example data and "ev1", the user signed in, the session "s1" in ev1's database. */
    fun startServerWithSession(): StandInServer = StandInServer.startForApp("stubs/server/data.json").also { server ->
        server.data().getJSONArray("events").put(JSONObject().put("oid", "ev1"))
        select(-2.0, 24.0)
        User.getInstance().setAppAccessTokenInfo(AccessTokenInfo(JSONObject().put("access_token", "token-ada")))
        insert("activities", "oid" to "s1", "name" to "Keynote")
    }

    /** What the server keeps in ev1's list [key] ("notes", "bookmarks", ...). */
    fun StandInServer.kept(key: String): JSONArray = synchronized(data()) {
        // Read while holding data()'s monitor, so the read does not interleave with writes that
        // lock it too. This throws if ev1 is missing; a missing key reads as an empty array.
        data().getJSONArray("events").let { events -> (0 until events.length()).map { events.getJSONObject(it) }.first { it.optString("oid") == "ev1" } }
            .optJSONArray(key) ?: JSONArray()
    }

    /** The screen the activity started last. */
    fun android.app.Activity.started(): Intent = shadowOf(this).nextStartedActivity
}

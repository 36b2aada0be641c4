package com.pelnenix.bearing.client.eventguide.detail

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A detail page as the tests open it: through its nx:// link, as the app opens it. */
object DetailScreen {
    private val app get() = RuntimeEnvironment.getApplication()

    fun intentFor(nxUrl: String, vararg extras: Pair<String, String>): Intent =
        IntentBuilder().buildBaseActivityIntentFromNxUrl(app, nxUrl).apply { extras.forEach { putExtra(it.first, it.second) } }

    /** Starts the screen the manifest gives [intent], as [type]. */
    fun <T : android.app.Activity> start(intent: Intent, type: Class<T>): ActivityController<T> {
        assertEquals(type.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** DetailActivity on [nxUrl], once its page shows. */
    fun open(nxUrl: String, vararg extras: Pair<String, String>): DetailActivity =
        start(intentFor(nxUrl, *extras), DetailActivity::class.java).get().also { activity ->
            waitFor { activity.isFinishing || activity.page()?.view?.let { it.findViewById<TextView?>(R.id.detail_title)?.text?.isNotEmpty() ?: true } == true }
        }

    fun DetailActivity.page(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

    fun View.texts(): List<View> = if (this is ViewGroup) listOf<View>(this) + (0 until childCount).flatMap { getChildAt(it).texts() } else listOf(this)

    /** Taps the view showing [text] on the activity's screen. */
    fun android.app.Activity.tap(text: String) {
        waitFor { window.decorView.texts().any { it is TextView && it.text.toString() == text } }
        window.decorView.texts().first { it is TextView && it.text.toString() == text }.performClick()
    }

    fun android.app.Activity.shows(text: String): Boolean =
        window.decorView.texts().any { it is TextView && it.text.toString().contains(text) }

    /** The screen the activity started last. */
    fun android.app.Activity.started(): Intent = shadowOf(this).nextStartedActivity
}

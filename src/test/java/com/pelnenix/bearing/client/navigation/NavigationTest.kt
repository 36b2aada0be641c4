package com.pelnenix.bearing.client.navigation

import android.content.Intent
import com.pelnenix.bearing.client.eventguide.guide.view.EventGuideActivity
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.navigation.access.NavigationHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Resolves the intent as the system would and returns the receiving activity's class name, or
     * null when nothing matches.
     */
    private fun screenOf(intent: Intent) = context.packageManager.resolveActivity(intent, 0)?.activityInfo?.name

    @Test
    fun theReturnToTheGuideOpensTheGuide() {
        assertEquals(EventGuideActivity::class.java.name, screenOf(IntentBuilder().buildEventGuideReturnIntent(context)))
    }

    @Test
    fun screenBehindLoginAsksForItFirst() {
        Event.setSelectedEvent(Event.fromJSON(JSONObject("""{"oid":"ev1","name":"Summit"}""")).apply { save() })
        // With no app token the user counts as signed out, so a screen behind login cannot open
        // directly.
        User.getInstance().setAppAccessTokenInfo(null)
        val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()

        // The call reports true here even though it only showed the dialog.
        assertTrue(NavigationHelper.openWithAccessHandler(AccessHandler.get(activity), "nx://myNotes", null))
        // The dialog arrives through a fragment transaction, so pending transactions must run
        // before the lookup by tag can find it.
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("alertDialog") is AccessHandler.LoginDialog)
        assertNull(shadowOf(activity).nextStartedActivity)

        NavigationHelper.openWithAccessHandler(AccessHandler.get(activity), "nx://customList?listName=Speakers", null)
        // The path and query stay as given and only the scheme changes.
        assertEquals("bearing://customList?listName=Speakers", shadowOf(activity).nextStartedActivity.dataString)
    }
}

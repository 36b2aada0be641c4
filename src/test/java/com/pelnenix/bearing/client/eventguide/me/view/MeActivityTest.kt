/*
 * Drives the signed-in user's Me screen end to end under Robolectric. It seeds an event, an
 * attendee row and a saved event profile, opens Me from the guide's side menu, and then checks the
 * header, the list fragment and the toolbar actions. Each step builds the next activity from the
 * intent the previous one started, so the steps must run in this order. Sign-out comes last
 * because the checks before it need the authenticated profile.
 */
package com.pelnenix.bearing.client.eventguide.me.view

import android.content.Intent
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.account.LoginActivity
import com.pelnenix.bearing.client.account.ProfileEditActivity
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.shows
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.eventguide.guide.view.EventGuideActivity
import com.pelnenix.bearing.client.model.User
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeActivityTest {

    /**
     * Returns the class name of the activity the package manager resolves for the intent, or null
     * when nothing matches, so routing is checked without starting the target.
     */
    private fun handlerOf(intent: Intent): String? =
        RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)?.activityInfo?.name

    @Test
    fun theSideMenuOpensMeWithTheUsersHeaderWhichOpensTheirOwnPageAndItsMenuEditsAndSignsOut() {
        select(-2.0, 24.0)
        insert("attendees", "oid" to "user-ada", "ident" to "user-ada", "first_name" to "Ada", "last_name" to "Lovelace", "visible_on_attendee_list" to "1")
        // The access token in this profile is what makes the user count as authenticated in ev1
        // until the logout step; its oid matches the attendee row inserted just above.
        User.getInstance().saveEventProfile("ev1", JSONObject().put("oid", "user-ada").put("ident", "user-ada").put("first_name", "Ada").put("last_name", "Lovelace")
            .put("registration_email", "ada@example.com").put("access_token_info", JSONObject().put("access_token", "token-ada").toString()))
        val guide = Robolectric.buildActivity(EventGuideActivity::class.java).setup().get()
        val sideMenu = guide.findViewById<ExpandableListView>(R.id.side_menu_list)
        // performItemClick takes a flat list position, so packed group position 4 is converted
        // with getFlatListPosition first.
        sideMenu.performItemClick(null, sideMenu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(4)), 0)
        val meIntent = shadowOf(guide).nextStartedActivity
        assertEquals(MeActivity::class.java.name, handlerOf(meIntent))

        val me = Robolectric.buildActivity(MeActivity::class.java, meIntent).setup().get()
        val header = me.findViewById<Toolbar>(R.id.cc_user_toolbar)
        waitFor { me.findViewById<TextView>(R.id.me_header_name).text == "Ada Lovelace" }
        // The fragment's root view is the ListView, found through the tag constant MeListFragment
        // exposes.
        val list = me.supportFragmentManager.findFragmentByTag(MeListFragment.ME_LIST_FRAGMENT_TAG)!!.requireView() as ListView
        assertTrue((0 until list.count).any { list.getItemAtPosition(it) == "Attendee list visibility" })
        // While signed in the login action stays hidden; after logout it becomes visible and a
        // header click leads to login instead of the user's own page.
        assertFalse(header.menu.findItem(R.id.action_login).isVisible)
        header.performClick()
        // The header click starts a detail activity, which DetailScreen builds from that intent so
        // its text can be polled.
        val ownPage = DetailScreen.start(shadowOf(me).nextStartedActivity, DetailActivity::class.java).get()
        waitFor { ownPage.shows("Ada Lovelace") }

        shadowOf(me).clickMenuItem(R.id.action_edit)
        val edit = shadowOf(me).nextStartedActivity
        assertEquals("bearing://userEdit?url=profile", edit.dataString)
        assertEquals(ProfileEditActivity::class.java.name, handlerOf(edit))

        shadowOf(me).clickMenuItem(R.id.action_logout)
        // The profile's authentication is checked at once, while the menu change that follows is
        // polled with waitFor.
        assertFalse(User.getInstance().isAuthenticatedInEvent("ev1"))
        waitFor { header.menu.findItem(R.id.action_login).isVisible }
        header.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
    }
}

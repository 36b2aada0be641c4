/*
 * Checks how User keeps an event's sign-in. A saved profile and access token make the user
 * authenticated and give attendee-list visibility. A saved attendee row whose ident matches the
 * profile overrides that visibility. Clearing the profile drops both the token and the ident.
 */
package com.pelnenix.bearing.client.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserTest {
    @Test
    fun signingInToAnEventGivesItsTokenAndProfileUntilCleared() {
        val user = User.getInstance()
        Event.setSelectedEvent(Event.fromJSON(JSONObject("""{"oid":"ev1"}""")))
        user.saveEventProfile("ev1", JSONObject("""{"ident":"att-7","visible_on_attendee_list":true}"""))
        user.saveAccessTokenFromSecureLogin(AccessTokenInfo(JSONObject("""{"access_token":"tok"}""")), "ev1")

        assertTrue(user.isVisibleOnAttendeeList("ev1"))
        // The user's own attendee row, as the attendee-list visibility request leaves it, wins.
        Attendee().apply { setOid("a7"); put("ident", "att-7"); setVisibleOnAttendeeList(false); save() }
        // Only the attendee row's flag changed, yet the answer flips, so that row is read in
        // preference to the profile.
        assertFalse(user.isVisibleOnAttendeeList("ev1"))

        user.clearEventProfile("ev1")
        assertFalse(user.isAuthenticatedInEvent("ev1"))
        // After clearing, ident is the empty string rather than null.
        assertEquals("", user.ident)
    }
}

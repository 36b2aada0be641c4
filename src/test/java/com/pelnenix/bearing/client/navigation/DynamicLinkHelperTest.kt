/*
 * Follows the survey hub card on the event guide from tap to opened link. A tap with no signed-in
 * event profile shows the login dialog and starts nothing. Once a profile with an access token is
 * saved, the same tap starts an activity. That activity's URL has each placeholder in the
 * surveyHubUrl setting replaced by a profile field and percent-encoded.
 */
package com.pelnenix.bearing.client.navigation

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.tap
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.eventguide.guide.view.EventGuideActivity
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class DynamicLinkHelperTest {

    @Test
    fun theSurveyHubLinkAsksForASignInThenCarriesTheUsersFields() {
        select(-2.0, 24.0)
        // Three placeholders to fill: <attendee_id>, <first_name> and <custom_field:company>.
        insert("settings", "name" to "surveyHubUrl", "value" to "http://127.0.0.1:9/hub?id=<attendee_id>&name=<first_name>&co=<custom_field:company>")
        val guide = Robolectric.buildActivity(EventGuideActivity::class.java).setup().get()

        guide.tap(guide.getString(R.string.card_survey_hub_button))
        waitFor { guide.supportFragmentManager.fragments.any { it is AccessHandler.LoginDialog } }
        // Nothing is started while only the login dialog is showing.
        assertNull(shadowOf(guide).nextStartedActivity)

        // custom_fields and access_token_info are stored as JSON strings inside the profile, not
        // as nested objects.
        User.getInstance().saveEventProfile("ev1", JSONObject().put("first_name", "Ada Augusta").put("invitation_ext_ref", "REG-1815")
            .put("custom_fields", JSONObject().put("company", "Analytical Engines").toString())
            .put("access_token_info", JSONObject().put("access_token", "token-ada").toString()))
        guide.tap(guide.getString(R.string.card_survey_hub_button))
        // <attendee_id> takes invitation_ext_ref (REG-1815). The space in Ada Augusta becomes %20,
        // and company is read from the custom_fields string.
        assertEquals("http://127.0.0.1:9/hub?id=REG-1815&name=Ada%20Augusta&co=Analytical%20Engines", shadowOf(guide).nextStartedActivity.dataString)
    }
}

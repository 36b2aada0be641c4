package com.pelnenix.bearing.client.navigation

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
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

    private fun View.texts(): List<View> = if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOf(this)

    private fun EventGuideActivity.tapSurveyButton() {
        val cards = findViewById<RecyclerView>(R.id.guide_cards)
        waitFor { cards.texts().any { it is TextView && it.text == getString(R.string.card_survey_hub_button) } }
        val button = cards.texts().first { it is TextView && it.text == getString(R.string.card_survey_hub_button) }
        generateSequence(button) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    @Test
    fun theSurveyHubLinkAsksForASignInThenCarriesTheUsersFields() {
        select(-2.0, 24.0)
        insert("settings", "name" to "surveyHubUrl", "value" to "http://127.0.0.1:9/hub?id=<attendee_id>&name=<first_name>&co=<custom_field:company>")
        val guide = Robolectric.buildActivity(EventGuideActivity::class.java).setup().get()

        guide.tapSurveyButton()
        waitFor { guide.supportFragmentManager.fragments.any { it is AccessHandler.LoginDialog } }
        assertNull(shadowOf(guide).nextStartedActivity)

        User.getInstance().saveEventProfile("ev1", JSONObject().put("first_name", "Ada Augusta").put("invitation_ext_ref", "REG-1815")
            .put("custom_fields", JSONObject().put("company", "Analytical Engines").toString())
            .put("access_token_info", JSONObject().put("access_token", "token-ada").toString()))
        guide.tapSurveyButton()
        assertEquals("http://127.0.0.1:9/hub?id=REG-1815&name=Ada%20Augusta&co=Analytical%20Engines", shadowOf(guide).nextStartedActivity.dataString)
    }
}

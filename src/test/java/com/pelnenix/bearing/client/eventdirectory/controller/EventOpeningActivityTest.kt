package com.pelnenix.bearing.client.eventdirectory.controller

import android.app.Application
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.sync.SyncService
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.client.model.Event
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventOpeningActivityTest {

    @After
    fun tearDown() {
        // The opening activity sets this static field to "us", so it is cleared before the next
        // test.
        HostProviderManager.dataCenter = null
    }

    @Test
    fun openingAnEventSelectsItStartsItsSyncAndOpensItsGuide() {
        Event.fromJSON(JSONObject().put("oid", "ev-fair").put("name", "Harbour Fair").put("is_downloaded", true)).save()
        // The event's own data center is what the activity is expected to copy into
        // HostProviderManager.
        PreferencesHelper.setEventDataCenter("ev-fair", "us")
        val intent = EventOpeningActivity.buildEventOpeningIntent(ApplicationDelegate.getContext(), "ev-fair", "Harbour Fair", null)
        val activity = Robolectric.buildActivity(EventOpeningActivity::class.java, intent).setup().get()

        assertEquals("ev-fair", Event.getSelectedEventOid())
        assertEquals("us", HostProviderManager.dataCenter)
        assertTrue(PreferencesHelper.hasEventOpenedBefore("ev-fair"))
        // The sync service is started on the application context, so the test looks for it there
        // rather than on the activity.
        val sync = shadowOf(ApplicationDelegate.getContext() as Application).nextStartedService
        assertEquals(SyncService::class.java.name, sync.component?.className)
        assertEquals("bearing://home", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(activity.isFinishing)
    }
}

package com.pelnenix.bearing.client.notifications

import android.app.NotificationManager
import android.content.Context
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.eventextras.BadgeableNavigationItemsModel
import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasAdapter
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent
import com.pelnenix.bearing.client.eventguide.guide.view.EventGuideActivity
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager
import com.pelnenix.bearing.client.notifications.push.PushProvider
import com.pelnenix.bearing.client.notifications.push.PushTokenCallback
import com.pelnenix.bearing.client.notifications.push.sns.SnsListenerService
import com.pelnenix.bearing.client.notifications.push.sns.SnsPushProvider
import com.pelnenix.bearing.client.notifications.view.NotificationsActivity
import com.pelnenix.stubs.server.StandInServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Calls onMessageReceived directly on a new service instance each time, so each push is
     * handled in isolation.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(SnsListenerService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("device").apply { data.forEach { addData(it.first, it.second) } }.build())

    /**
     * Every notification posted so far, read from Robolectric's shadow of the notification
     * manager.
     */
    private fun shown() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun aPushShowsANotificationThatOpensItsLink() {
        GuideTestEvent.select(-2.0, 24.0)
        // event_oid names the selected event ev1, and nx carries the link the notification opens.
        push("event_oid" to "ev1", "oid" to "n1", "message" to "Keynote moved to Hall B", "nx" to "nx://detail?tableName=activities&oid=a1")

        val notification = shown().single()
        assertEquals("Keynote moved to Hall B", shadowOf(notification).contentText)
        // Sending the content intent does what a tap on the notification does. The activity it
        // starts is then read from the application's shadow.
        notification.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("bearing://detail?tableName=activities&oid=a1", opened.dataString)
    }

    @Test
    fun theNotificationsScreenListsThePushesAndClearsTheSideMenuBadge() {
        GuideTestEvent.select(-2.0, 24.0)
        val guide = Robolectric.buildActivity(EventGuideActivity::class.java).setup().get()
        val menu = guide.findViewById<ExpandableListView>(R.id.side_menu_list).expandableListAdapter as EventExtrasAdapter
        // Rebuilds the header at group index 2 on each call with no recycled view, so the badge
        // reflects the adapter's current state.
        fun badge() = menu.getGroupView(2, false, null, FrameLayout(guide)).findViewById<TextView>(R.id.list_item_badge)

        push("event_oid" to "ev1", "oid" to "n1", "message" to "Doors open at 9")
        // The badge is updated later, so the test polls until the count reads 1.
        waitFor { badge().text == "1" }
        shown().single().contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        // With no nx field, the notification's intent resolves to NotificationsActivity.
        assertEquals(NotificationsActivity::class.java.name, app.packageManager.resolveActivity(opened, 0)!!.activityInfo.name)

        // The screen is started with the very intent the notification sent.
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java, opened).setup().get()
        val list = screen.findViewById<ListView>(android.R.id.list)
        waitFor { list.adapter?.count == 1 }
        // An unread push is listed with a "New: " prefix before its message.
        assertEquals("New: Doors open at 9", list.adapter.getItem(0))
        // Once the screen has listed the push, the badge is hidden (GONE) rather than left showing
        // 1.
        waitFor { badge().visibility == android.view.View.GONE }

        // a collapsed section's header, bound on a recycled header that showed a count, shows none when its items have none
        val section = (0 until menu.groupCount).first { menu.getGroup(it) is BadgeableNavigationItemsModel }
        val recycled = menu.getGroupView(section, false, null, FrameLayout(guide))
        // Forcing the badge visible makes this header look like a recycled one that once showed a
        // count.
        recycled.findViewById<TextView>(R.id.list_item_badge).visibility = android.view.View.VISIBLE
        // Passing that header back as the recycled view checks that binding hides the badge again
        // instead of keeping the old visibility.
        assertEquals(android.view.View.GONE, menu.getGroupView(section, false, recycled, FrameLayout(guide)).findViewById<TextView>(R.id.list_item_badge).visibility)
    }

    @Test
    fun aNewPushTokenIsKeptByTheServerForTheSignedInUser() {
        // The server is loaded from the JSON data file, and the finally block stops it even when
        // an assertion fails.
        val server = StandInServer.startForApp("stubs/server/data.json")
        try {
            // Signs the user in with token-ada. The subscription the server keeps must then name
            // user-ada.
            User.getInstance().setAppAccessTokenInfo(AccessTokenInfo(JSONObject().put("access_token", "token-ada")))
            // A push provider that hands back device-token-1 at once on register and reports
            // itself as not yet registered with push enabled.
            val firebase = object : PushProvider {
                override fun register(callback: PushTokenCallback) = callback.onTokenReady("device-token-1")
                override fun startListening() {}
                override fun stopListening() {}
                override val isRegistered = false
                override val isPushEnabled = true
            }
            PushNotificationManager(firebase, EventPushSubscription()).onTokenRefreshed()

            // A newly built SnsPushProvider reports registered, so that flag is kept outside any
            // single provider instance. Waiting for it comes before reading the server's data.
            waitFor { SnsPushProvider(app).isRegistered }
            val kept = server.data().getJSONArray("push_subscriptions").getJSONObject(0)
            // The first kept subscription holds the provider's token and the signed-in user's oid.
            assertEquals(listOf("device-token-1", "user-ada"), listOf(kept.getString("token"), kept.getString("user_oid")))
        } finally {
            server.stop()
        }
    }
}

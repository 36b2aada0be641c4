package com.pelnenix.bearing.client.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Observer

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    @Test
    fun savingANotificationUpdatesTheUnreadCountItsObserversRead() {
        Event.setSelectedEvent(Event.fromJSON(JSONObject().put("oid", "ev1")).apply { save() })
        val counts = mutableListOf<Int>()
        val observer = Observer { _, _ -> counts += Notification.NotificationState.UNREAD.count }
        Notification.registerStateChangeObserver(observer)

        val notification = Notification().apply { setFromJSON(JSONObject().put("oid", "n1").put("state", "unread")) }
        notification.save()
        notification.put("state", Notification.NotificationState.READ.value())
        notification.save()
        Notification.unregisterStateChangeObserver(observer)
        notification.put("state", "unread")
        notification.save()

        assertEquals(listOf(1, 0), counts)
    }
}

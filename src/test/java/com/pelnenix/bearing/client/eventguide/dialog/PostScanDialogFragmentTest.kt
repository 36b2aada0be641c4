package com.pelnenix.bearing.client.eventguide.dialog

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.pelnenix.bearing.client.eventguide.controller.QRScanController
import com.pelnenix.bearing.client.model.Contact
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.SyncObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PostScanDialogFragmentTest {
    private fun scanAndAddAsContact(code: String): String {
        val intent = Intent(RuntimeEnvironment.getApplication(), QRScanController::class.java)
            .putExtra(QRScanController.EXTRA_CODE, code)
        val activity = Robolectric.buildActivity(QRScanController::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("postScan") as PostScanDialogFragment
        val list = (fragment.dialog as AlertDialog).listView
        assertEquals("Add as Contact", list.adapter.getItem(0))
        list.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun addAsContactSavesAScannedMecardOnceAndRefusesTheSameEmailAgain() {
        Event.setSelectedEvent(Event.fromJSON(JSONObject().put("oid", "ev1")).apply { save() })

        assertEquals("Ann Lee was added to your contacts.", scanAndAddAsContact("MECARD:N:Lee,Ann;EMAIL:ann@example.com;;"))
        assertEquals("Ann Lee is already in your contacts.", scanAndAddAsContact("MECARD:N:Lee,Ann;EMAIL:ann@example.com;TEL:555;;"))

        val saved = SyncObject.findByCriteria(Contact::class.java, "display_email = ?", arrayOf("ann@example.com"))
        assertEquals(1, saved.size)
        assertEquals(null, saved[0].getAsString("phone"))
    }
}

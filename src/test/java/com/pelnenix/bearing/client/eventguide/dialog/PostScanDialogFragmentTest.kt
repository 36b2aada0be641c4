/*
 * Tests the dialog shown after a QR scan. scanAndAddAsContact launches QRScanController with a
 * code in its intent, finds the "postScan" dialog, taps "Add as Contact" and returns the latest
 * toast text. The test scans two MECARD codes with the same email. Between the scans it hands the
 * scanner's next started intent to a new EventGuideActivity to capture the detail link it opens.
 * It then checks that only one contact was saved.
 */
package com.pelnenix.bearing.client.eventguide.dialog

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.pelnenix.bearing.client.eventguide.controller.QRScanController
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.eventguide.guide.view.EventGuideActivity
import com.pelnenix.bearing.client.model.Contact
import com.pelnenix.bearing.client.model.SyncObject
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
    /**
     * Holds the most recent scanner activity, which each call replaces; the test reads the intent
     * this scanner started after the first scan.
     */
    private lateinit var scanner: QRScanController

    private fun scanAndAddAsContact(code: String): String {
        val intent = Intent(RuntimeEnvironment.getApplication(), QRScanController::class.java)
            .putExtra(QRScanController.EXTRA_CODE, code)
        scanner = Robolectric.buildActivity(QRScanController::class.java, intent).setup().get()
        // Idling the main looper lets the dialog fragment be added before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = scanner.supportFragmentManager.findFragmentByTag("postScan") as PostScanDialogFragment
        val list = (fragment.dialog as AlertDialog).listView
        assertEquals("Add as Contact", list.adapter.getItem(0))
        // Clicks the first row, which the line above checks is "Add as Contact".
        list.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // ShadowToast gives only the most recent toast, so each call returns the message from its
        // own tap.
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun addAsContactSavesAScannedMecardOnceAndRefusesTheSameEmailAgain() {
        // The event runs from two hours ago to 24 hours ahead, so it is in progress.
        select(-2.0, 24.0)

        assertEquals("Ann Lee was added to your contacts.", scanAndAddAsContact("MECARD:N:Lee,Ann;EMAIL:ann@example.com;;"))
        // Back on the guide the scanner was opened from, the new contact's page opens
        val guide = Robolectric.buildActivity(EventGuideActivity::class.java).setup().newIntent(shadowOf(scanner).nextStartedActivity).get()
        val opened = shadowOf(guide).nextStartedActivity.dataString
        // The second code adds TEL:555 but has the same email. It is refused, and the phone number
        // is not stored on the saved contact.
        assertEquals("Ann Lee is already in your contacts.", scanAndAddAsContact("MECARD:N:Lee,Ann;EMAIL:ann@example.com;TEL:555;;"))

        val saved = SyncObject.findByCriteria(Contact::class.java, "display_email = ?", arrayOf("ann@example.com"))
        assertEquals(1, saved.size)
        assertEquals(null, saved[0].getAsString("phone"))
        // The expected link is built from the oid of the one saved row, so it is known to point at
        // that contact.
        assertEquals("bearing://detail?tableName=contacts&oid=${saved[0].oid}", opened)
    }
}

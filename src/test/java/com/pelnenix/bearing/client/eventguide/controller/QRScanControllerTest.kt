/*
 * Opens QRScanController from the side menu link, passes it a scanned code through EXTRA_CODE and
 * checks that the post-scan dialog's "Follow Link" item starts that link, rewritten from the nx
 * scheme to the bearing scheme.
 */
package com.pelnenix.bearing.client.eventguide.controller

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.view.startFromSideMenu
import com.pelnenix.bearing.client.eventguide.dialog.PostScanDialogFragment
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QRScanControllerTest {

    @Test
    fun theMenuLinkOpensTheScannerAndAScannedAppLinkIsFollowed() {
        select(-2.0, 24.0)
        val intent = startFromSideMenu("nx://qrScan")
        // The menu link resolves to QRScanController through the manifest.
        assertEquals(QRScanController::class.java.name, RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo.name)

        // The stand-in camera hands over the code.
        val scanner = Robolectric.buildActivity(QRScanController::class.java, intent.putExtra(QRScanController.EXTRA_CODE, "nx://customList?listName=Speakers")).setup().get()
        // Runs what the scanner posted to the main looper, so the "postScan" dialog is showing
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val list = ((scanner.supportFragmentManager.findFragmentByTag("postScan") as PostScanDialogFragment).dialog as AlertDialog).listView
        assertEquals("Follow Link", list.adapter.getItem(0))
        list.performItemClick(null, 0, 0)
        assertEquals("bearing://customList?listName=Speakers", shadowOf(scanner).nextStartedActivity.dataString)
    }
}

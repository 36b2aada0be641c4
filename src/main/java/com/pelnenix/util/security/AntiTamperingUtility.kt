/*
 * Runs checks on the app package, the device and the debug flag, and shows a dialog that ends the
 * process when they report tampering. startDetection is the entry point. It calls
 * wasApplicationTamperedWith, which needs the package-name prefix check, the device check and the
 * debuggable-flag check all to pass. Only when that combined check fails does it build and show
 * the alert. The individual checks are public, so they can be called or tested on their own.
 */
package com.pelnenix.util.security

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.annotation.VisibleForTesting
import com.pelnenix.bearing.R
import com.scottyab.rootbeer.RootBeer
import kotlin.system.exitProcess

/**
 * Utility which verifies state of the Application to protect users from using tampered app binaries.
 */
object AntiTamperingUtility {

    @VisibleForTesting
    fun verifyPackageNameValid(packageName: String): Boolean =
        packageName.startsWith("com.pelnenix.appfWcc7C3wLB")

    @VisibleForTesting
    fun verifyRunningOnRealDevice(): Boolean {
        // Returns false as soon as any Build field matches one of the listed markers. For example,
        // a FINGERPRINT beginning with "generic" gives false whatever the other fields hold.
        return !(
            Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.startsWith("unknown") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                Build.BRAND.startsWith("generic") || Build.DEVICE.startsWith("generic") ||
                Build.PRODUCT == "google_sdk"
            )
    }

    /**
     * Builds a RootBeer for the given context and returns false if any one of the listed
     * detections reports true.
     */
    fun verifyDeviceNotRooted(context: Context): Boolean {
        val rootBeer = RootBeer(context)
        return !(
            rootBeer.detectRootManagementApps() ||
                rootBeer.detectPotentiallyDangerousApps() ||
                rootBeer.checkForBinary("busybox") ||
                rootBeer.checkForRWPaths() ||
                rootBeer.detectTestKeys() ||
                rootBeer.checkSuExists() ||
                rootBeer.checkForRootNative() ||
                rootBeer.checkForMagiskBinary()
            )
    }

    /**
     * Passes when at least one of the two checks passes. Because || short-circuits, the RootBeer
     * checks only run when verifyRunningOnRealDevice returns false.
     */
    fun verifyRunningOnSafeDevice(context: Context): Boolean =
        verifyRunningOnRealDevice() || verifyDeviceNotRooted(context)

    /**
     * Only the FLAG_DEBUGGABLE bit decides the result; other bits set in flags are ignored.
     */
    @VisibleForTesting
    fun verifyDebuggableFlagOff(applicationInfo: ApplicationInfo): Boolean =
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0

    /**
     * Evaluated left to right with short-circuiting, so the device checks run only after the
     * package name matches.
     */
    private fun wasApplicationTamperedWith(context: Application): Boolean =
        !(verifyPackageNameValid(context.packageName) && verifyRunningOnSafeDevice(context) && verifyDebuggableFlagOff(context.applicationInfo))

    private fun triggerTamperingAlert(activity: Activity) {
        val alert = AlertDialog.Builder(activity)
            .setTitle(R.string.security_anti_tampering_alert_title)
            .setMessage(R.string.security_anti_tampering_alert_message)
            .setCancelable(false)
            .setNegativeButton(R.string.universal_ok) { dialog, _ -> dialog.cancel() }
            .setOnCancelListener {
                // Cancelling the dialog, which the OK button does through dialog.cancel(),
                // terminates the process with status 0.
                exitProcess(0)
            }
            .create()
        alert.show()
    }

    @JvmStatic
    fun onCancelDialog(dialog: DialogInterface): Nothing = exitProcess(0)

    @JvmStatic
    fun startDetection(activity: Activity?) {
        // A null activity is ignored and no check runs.
        activity?.let {
            if (wasApplicationTamperedWith(activity.application)) {
                triggerTamperingAlert(activity)
            }
        }
    }
}

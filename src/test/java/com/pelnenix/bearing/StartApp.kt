package com.pelnenix.bearing

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.tap
import com.pelnenix.bearing.client.eventguide.sync.runStartedServices
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.stubs.mixpanel.MixpanelRecorder
import com.pelnenix.stubs.server.StandInServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start command (./start): brings up the stand-in servers on loopback (the web API's with
 * its data file, and Mixpanel's), starts the launcher activity under Robolectric (or, given an
 * nx:// URL, the activity that takes it), waits until the screen settles, prints the texts on it
 * and writes a PNG of the window. Services that screens bind are created and bound by the host
 * (robolectric.bindRealServices, set in the pom for the tests and this runner alike).
 *
 * System properties: start.data (the stand-in's data file, default stubs/server/data.json),
 * start.url (a URL to open instead of the launcher), start.out (folder of the output, default target),
 * start.taps (texts to tap in turn, "|" between them, as a user would). Each screen that the app
 * starts is opened in turn, and the last one is shown.
 * Not named *Test, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        // An empty property counts as unset.
        val out = File(System.getProperty("start.out")?.ifEmpty { null } ?: "target").apply { mkdirs() }
        val mixpanel = startMixpanelRecorder(File(out, "mixpanel.txt"))
        try {
            var activity = follow(open(System.getProperty("start.url")?.ifEmpty { null }))
            // Blank entries are dropped, so an empty property or "a||b" taps only the real texts.
            System.getProperty("start.taps").orEmpty().split("|").filter { it.isNotBlank() }.forEach {
                activity.tap(it)
                // A tap may start another screen, so the chain is followed again after each one.
                activity = follow(activity)
            }
            val report = buildString {
                appendLine("${activity.javaClass.simpleName} (stand-in data: $dataFile)")
                // The flag says whether the text lies on screen; off-screen texts are listed
                // after.
                val (shown, offScreen) = texts(activity.window.decorView).partition { it.second }
                shown.forEach { appendLine("  ${it.first}") }
                if (offScreen.isNotEmpty()) appendLine("Off screen (other pages):")
                offScreen.forEach { appendLine("  ${it.first}") }
            }
            print(report)
            File(out, "start.txt").writeText(report)
            val png = File(out, "start.png")
            // PNG is lossless, so the quality argument has no effect.
            png.outputStream().use { screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to ${png.absolutePath}")
        } finally {
            // In finally, so the recorder stops and frees its port even when a step fails.
            mixpanel?.stop()
        }
    }

    companion object {
        private val dataFile = System.getProperty("start.data")?.ifEmpty { null } ?: "stubs/server/data.json"
        private lateinit var server: StandInServer

        /** The web API's stand-in is up before the app starts, as a server is: the app takes its addresses at start. */
        @JvmStatic @BeforeClass
        fun startServer() { server = StandInServer.startForApp(dataFile) }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    /** The Mixpanel stand-in, on the port of the app's Mixpanel endpoint (its manifest meta-data). */
    private fun startMixpanelRecorder(file: File): MixpanelRecorder? {
        val context = ApplicationDelegate.getContext()
        val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        // No meta-data or no endpoint entry means no recorder, and the run goes on without one.
        val port = metaData?.getString("com.mixpanel.android.MPConfig.EventsEndpoint")?.let { Uri.parse(it).port } ?: return null
        return MixpanelRecorder.start(port, file)
    }

    /**
     * Starts the activity that Android's activity manager would: the launcher, or for [url] the
     * activity whose intent filter takes a VIEW of it. nx:// URLs are the app's own links, opened
     * as the app opens them (IntentBuilder: a VIEW in the app's URL scheme).
     */
    private fun open(url: String?): Activity {
        val context = ApplicationDelegate.getContext()
        val intent = if (url == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        } else if (url.startsWith("nx://")) {
            IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        return launch(intent) ?: error("No activity of the app takes $intent")
    }

    private fun launch(intent: Intent): Activity? {
        val context = ApplicationDelegate.getContext()
        // An intent that no activity of the app resolves gives null.
        val info = context.packageManager.resolveActivity(intent, 0)?.activityInfo ?: return null
        // Made explicit so the intent names the very class Robolectric builds.
        intent.setClassName(info.packageName, info.name)
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
    }

    /** Settles [first], then each screen of the app started since (while a closing one has yet to start its next), and returns the last. */
    private fun follow(first: Activity): Activity {
        var activity = first
        // One cap for the whole chain, so an activity that finishes without starting another
        // cannot loop forever.
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            settle(activity)
            // Reading nextStartedActivity consumes it, so each started intent is launched once.
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { launch(it) }
            if (next != null) activity = next
            else if (!activity.isFinishing || System.currentTimeMillis() > deadline) return activity
        }
    }

    /** Runs the main looper (and the services the app starts) until the texts on screen have not changed for a second (at most 20 s). */
    private fun settle(activity: Activity) {
        // Starts empty, so an empty screen counts as unchanged from the first pass.
        var last = emptyList<Pair<String, Boolean>>()
        var stableSince = System.currentTimeMillis()
        val deadline = stableSince + 20_000
        while (System.currentTimeMillis() < deadline) {
            // Services run before the looper, so work they post is handled in the same pass.
            runStartedServices()
            shadowOf(Looper.getMainLooper()).idle()
            val now = texts(activity.window.decorView)
            if (now != last) {
                last = now
                stableSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - stableSince > 1_000) {
                return
            }
            Thread.sleep(50)
        }
    }

    /** The texts of the shown views, each with whether it lies on the screen. */
    private fun texts(view: View): List<Pair<String, Boolean>> = when {
        // A hidden group is skipped with all its children.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // getGlobalVisibleRect is false for a view clipped out of the window, e.g. a pager's other
        // pages.
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString() to view.getGlobalVisibleRect(Rect()))
        else -> emptyList()
    }

    private fun screenshot(activity: Activity): Bitmap {
        val root = activity.window.decorView
        // createBitmap throws when the window has zero width or height.
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }
}

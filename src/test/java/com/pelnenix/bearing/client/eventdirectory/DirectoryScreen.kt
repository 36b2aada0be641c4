package com.pelnenix.bearing.client.eventdirectory

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController
import com.pelnenix.bearing.client.eventdirectory.event.BaseEventListFragment
import com.pelnenix.bearing.client.eventdirectory.event.CurrentAndFutureEventsListFragment
import com.pelnenix.bearing.client.eventdirectory.event.PastEventsListFragment
import com.pelnenix.stubs.server.StandInServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The event directory as the tests drive it: the stand-in server with the test data
 * (directory-data.json: 7 current and 4 past listed events, 3 a page) and the launcher.
 */
class DirectoryScreen(dataFile: String = DirectoryScreen::class.java.getResource("directory-data.json")!!.path) : AutoCloseable {
    /**
     * Started when the screen is built and stopped in close.
     */
    val server: StandInServer = StandInServer.startForApp(dataFile)
    lateinit var controller: ActivityController<EventDirectoryController>
    val activity: EventDirectoryController get() = controller.get()

    fun start(): DirectoryScreen {
        // Until this runs, controller is unset and activity cannot be read.
        controller = Robolectric.buildActivity(EventDirectoryController::class.java).setup()
        return this
    }

    val current: CurrentAndFutureEventsListFragment get() = list()
    val past: PastEventsListFragment get() = list()

    /**
     * single() fails unless exactly one fragment of that type is attached.
     */
    private inline fun <reified T : BaseEventListFragment> list() =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().single()

    /** The event names the list shows, top to bottom. */
    fun names(list: BaseEventListFragment): List<String> = (0 until list.recyclerView.childCount)
        .mapNotNull { list.recyclerView.getChildAt(it).findViewById<TextView>(R.id.event_row_name)?.text?.toString() }

    /**
     * first throws if no shown row has the name.
     */
    fun row(list: BaseEventListFragment, name: String): RecyclerView.ViewHolder {
        val view = (0 until list.recyclerView.childCount).map { list.recyclerView.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.event_row_name)?.text == name }
        return list.recyclerView.getChildViewHolder(view)
    }

    /** Closes the directory too, so its lists stop hearing refresh broadcasts sent in later tests. */
    override fun close() {
        // The controller is closed only if start was called.
        if (::controller.isInitialized) controller.close()
        server.stop()
    }
}

/** Runs the main looper until [condition] holds (at most 10 s). */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // Fails with "timed out" after 10 s.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Runs the main looper's pending tasks so posted UI work happens.
        shadowOf(Looper.getMainLooper()).idle()
        // Gives background threads time between checks.
        Thread.sleep(20)
    }
}

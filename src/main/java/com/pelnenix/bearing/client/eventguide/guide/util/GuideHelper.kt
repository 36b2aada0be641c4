@file:JvmName("GuideHelper")

package com.pelnenix.bearing.client.eventguide.guide.util

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import java.util.Calendar
import java.util.TimeZone

/*
 * Various static helpers for use by the cards in the Guide screen.
 */

/**
 * Given a new child fragment, checks whether it is the current child fragment under the
 * given tag, and if not, replaces/adds it with a fade animation.
 * If the child fragment is already being used, doesn't do anything.
 *
 * @param containerID Int of what holds the Fragments, such as R.id.guide_content_holder
 */
fun exchangeChildFragmentByTag(
    childFragmentManager: FragmentManager,
    fragment: Fragment, tag: String, containerID: Int
) {
    // Returning early keeps the same fragment from being re-added and replayed through the fade.
    if (fragment == childFragmentManager.findFragmentByTag(tag)) {
        return
    }
    val transaction = childFragmentManager.beginTransaction()
    // fade animation, set before the operations it applies to
    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
    // add new fragment to current transaction
    if (childFragmentManager.findFragmentByTag(tag) != null)
        transaction.replace(containerID, fragment, tag)
    else transaction.add(containerID, fragment, tag)
    // commit
    transaction.commit()
    // Runs the commit right away so a following findFragmentByTag sees the new fragment.
    childFragmentManager.executePendingTransactions()
}

/**
 * Tap once, then press and hold (over five seconds in total) to get to the diagnostic tool.
 */
@SuppressLint("ClickableViewAccessibility")
fun addDiagnosticTool(toolbar: Toolbar) {
    // Counts only two presses: a short first tap (500 ms or less), then a hold that makes the
    // total time exceed 5000 ms.
    val touchListener = object : View.OnTouchListener {
        private var tapCount: Int = 0
        private var tapStarted: Long = -1
        private var duration: Long = 0

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    tapStarted = System.currentTimeMillis()
                    tapCount++
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    // The total adds up across both presses, so the first tap's time counts toward
                    // the 5000 ms.
                    duration += System.currentTimeMillis() - tapStarted
                    // For example, a 200 ms tap then a 4900 ms hold gives 5100 ms and opens the
                    // tool; a 4700 ms hold gives 4900 ms and resets.
                    if (tapCount == 1 && duration > 500)
                    // too long, restart
                        reset()
                    else if (tapCount == 2 && duration > 5000) {
                        /* We got what we want */
                        reset()
                        val builder = IntentBuilder()
                        v.context.startActivity(
                            builder.buildBaseActivityIntentFromNxUrl(
                                v.context,
                                "nx://debug"
                            )
                        )
                    } else if (tapCount >= 2) {
                        // second press not long enough, back to zero
                        reset()
                    }
                    // Returning true consumes the touch, so the toolbar's own touch handling never
                    // gets DOWN or UP.
                    return true
                }
            }
            return false
        }

        fun reset() {
            tapCount = 0
            tapStarted = -1
            duration = 0
        }
    }

    toolbar.setOnTouchListener(touchListener)
}

/**
 * Utility method to get the correct "today" that takes custom time into account.
 *
 * @param timeZone the time zone.
 * @return the aforementioned "today".
 */
fun getToday(timeZone: TimeZone): Calendar {
    // A stored custom time other than 0 replaces the current moment; the time zone stays the one
    // passed in.
    val today = Calendar.getInstance(timeZone)

    // check for custom time
    val customTime = PreferencesHelper.getUsingCustomTime(Event.getSelectedEventOid()) ?: 0L
    if (customTime != 0L) {
        today.timeInMillis = customTime
    }
    return today
}

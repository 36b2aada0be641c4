/*
 * Exposes a live countdown to a start date as bindable strings: day, hour, minute and second
 * counts plus their plural labels. A non-null constructor date is stored and passed to startTimer,
 * which measures the time left from the getToday value for the selected event's time zone, or the
 * device default zone when there is none. It starts a one-second CountDownTimer only when that
 * time is positive. Each tick splits the remaining milliseconds into units and rewrites all eight
 * properties; stopTimer cancels and clears the timer so that a later startTimer can build a new
 * one.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.os.CountDownTimer
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.guide.util.getToday
import com.pelnenix.bearing.client.model.Event
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class CountdownViewModel(date: Date?) : BaseObservable() {

    @get:Bindable
    var days: String = ""
        private set

    @get:Bindable
    var hours: String = ""
        private set

    @get:Bindable
    var minutes: String = ""
        private set

    @get:Bindable
    var seconds: String = ""
        private set

    @get:Bindable
    var daysLabel: String = ""
        private set

    @get:Bindable
    var hoursLabel: String = ""
        private set

    @get:Bindable
    var minutesLabel: String = ""
        private set

    @get:Bindable
    var secondsLabel: String = ""
        private set

    /**
     * Holds -1 before any tick and again after onFinish; otherwise it is the remaining time from
     * the latest tick.
     */
    private var millisUntilStart: Long = -1

    private var startDate: Date? = null

    private var timer: MyCountDownTimer? = null

    init {
        if (date != null) {
            startDate = date
            startTimer()
        }
    }

    fun startTimer() {
        // The null-timer check keeps a second timer from running alongside the first. After
        // stopTimer, a new call measures the remaining time again from a fresh current time.
        if (startDate != null && timer == null) {
            val nowMillis: Long = Event.getSelectedEventTimeZone()?.let {
                getToday(it).timeInMillis
            } ?:  getToday(TimeZone.getDefault()).timeInMillis

            // startDate was checked as non-null above, so the fallback would only make the
            // remaining time zero.
            val end: Long = startDate?.time ?: nowMillis
            millisUntilStart = end - nowMillis
            // A start date at or before now starts no timer, so every property keeps its initial
            // empty string.
            if (millisUntilStart > 0) {
                timer = MyCountDownTimer(millisUntilStart, 1000)
                timer?.start()
            }
        }
    }

    fun stopTimer() {
        if (timer != null) {
            timer?.cancel()
            timer = null
        }
    }

    inner class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            millisUntilStart = millisUntilFinished
            val unit = TimeUnit.MILLISECONDS

            /**
             * Take the largest unit of measure and reduce the given time by it starting at the top,
             * this gives us the duration broken up into parts for UI labels.
             */
            val dayCount = unit.toDays(millisUntilFinished)
            // Example: 90,061,000 ms gives 1 day and leaves 3,661,000, which gives 1 hour and
            // leaves 61,000, which gives 1 minute and leaves 1,000, or 1 second.
            var millis = millisUntilFinished - TimeUnit.DAYS.toMillis(dayCount)
            val hourCount = unit.toHours(millis)
            millis -= TimeUnit.HOURS.toMillis(hourCount)
            val minuteCount = unit.toMinutes(millis)
            millis -= TimeUnit.MINUTES.toMillis(minuteCount)
            // Whole seconds only; any sub-second remainder is truncated.
            update(dayCount.toInt(), hourCount.toInt(), minuteCount.toInt(), unit.toSeconds(millis).toInt())
        }

        override fun onFinish() {
            // Clearing the reference lets startTimer start a new countdown later.
            timer = null
            millisUntilStart = -1
            update(0, 0, 0, 0)
        }

        /**
         * Each label is picked from a plural resource by its count. A single notifyChange
         * refreshes every binding together.
         */
        private fun update(day: Int, hour: Int, minute: Int, second: Int) {
            val resources = ApplicationDelegate.getContext().resources
            this@CountdownViewModel.days = day.toString()
            this@CountdownViewModel.hours = hour.toString()
            this@CountdownViewModel.minutes = minute.toString()
            this@CountdownViewModel.seconds = second.toString()
            this@CountdownViewModel.daysLabel = resources.getQuantityString(R.plurals.timestamp_day, day)
            this@CountdownViewModel.hoursLabel = resources.getQuantityString(R.plurals.timestamp_hour, hour)
            this@CountdownViewModel.minutesLabel = resources.getQuantityString(R.plurals.timestamp_minute, minute)
            this@CountdownViewModel.secondsLabel = resources.getQuantityString(R.plurals.timestamp_second, second)
            notifyChange()
        }
    }
}

/*
 * Creates, moves or removes the reminder for one schedule item. The reminder is a Reminder row
 * that stores the item's oid with zulu start and fire times, plus an RTC_WAKEUP alarm that
 * broadcasts to ReminderReceiver. The alarm's PendingIntent is keyed by the hash of the item's
 * oid, so setting a reminder again replaces the earlier alarm and cancelling finds it. Each
 * creation, and each removal of an existing reminder, is logged to analytics.
 */
package com.pelnenix.bearing.client.eventguide.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.model.Reminder
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.SyncDateHelper
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.analytics.TrackedParameterValue
import java.util.UUID

/**
 * Sets or clears the reminder of a schedule entry: the stored [Reminder] row and the alarm that
 * makes [ReminderReceiver] post it.
 */
class ReminderManager(private val context: Context) {

    /**
     * Applies the reminder choice [index] (0: none, else the lead time of
     * [Reminder.reminderIntervalMinutesForIndex]) to [remindable].
     */
    fun dialogSelectedOptionAtIndexWithRemindable(index: Int, remindable: ScheduleItem, actionContext: TrackedParameterContext) {
        // An item without an oid cannot be keyed, so nothing is done.
        val oid = remindable.oid ?: return
        val existing = Reminder.reminderForOid(oid)
        val start = remindable.startDatetime
        // Without a start time no fire date can be derived, so that case is handled the same as
        // choosing no reminder.
        if (index == 0 || start == null) {
            existing?.delete()
            alarmManager().cancel(alarmIntent(oid, remindable.name))
            // Only the removal of a reminder that existed is logged.
            if (existing != null) AnalyticsEngine.logEventReminderSet(actionContext, TrackedParameterValue.EVENT_REMINDER_SET_ACTION_REMOVED, null, remindable.entityTableName ?: ScheduleItem.TABLE_NAME, remindable.entityRecordOid ?: oid)
            return
        }
        // Example: a start of 10:00 and an interval of 15 minutes give a fire date of 9:45.
        val fireDate = java.util.Date(start.time - Reminder.reminderIntervalMinutesForIndex(index) * 60_000L)
        (existing ?: Reminder().apply { setOid(UUID.randomUUID().toString()) }).apply {
            // An existing reminder row is updated in place and keeps its own oid; otherwise a new
            // row gets a random UUID as its oid.
            put("entity_table_name", ScheduleItem.TABLE_NAME)
            put("entity_record_oid", oid)
            put("start_datetime", SyncDateHelper.toZulu(start))
            put("fire_date", SyncDateHelper.toZulu(fireDate))
            save()
        }
        alarmManager().set(AlarmManager.RTC_WAKEUP, fireDate.time, alarmIntent(oid, remindable.name))
        AnalyticsEngine.logEventReminderSet(actionContext, TrackedParameterValue.EVENT_REMINDER_SET_ACTION_CREATED,
            Reminder.reminderIntervalMinutesForIndex(index).toString(), remindable.entityTableName ?: ScheduleItem.TABLE_NAME, remindable.entityRecordOid ?: oid)
    }

    private fun alarmManager() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * The same oid gives the same request code and component, so FLAG_UPDATE_CURRENT updates the
     * extras of the existing PendingIntent rather than adding a second one. FLAG_IMMUTABLE keeps
     * the receiving side from altering the intent.
     */
    private fun alarmIntent(oid: String, title: String?): PendingIntent = PendingIntent.getBroadcast(
        context, oid.hashCode(),
        Intent(context, ReminderReceiver::class.java).putExtra(ReminderReceiver.EXTRA_OID, oid).putExtra(ReminderReceiver.EXTRA_TITLE, title),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}

/*
 * Backs the form that creates or edits a custom schedule item for an event, keeping every form
 * value in the SavedStateHandle under the companion's key constants so edits survive recreation.
 * The form's data binding observes it through its own PropertyChangeRegistry, and every setter
 * that changes a bound value calls notifyPropertyChanged for the matching BR field. Init loads a
 * stored item on the IO dispatcher when an oid is present and nothing has been edited yet, then
 * fills in times, attendees and text. The picker listeners go through setStartDateTime and
 * setEndDateTime, which keep the end after the start and recompute which reminder offsets still
 * fit before the start. Saving runs addOrUpdateScheduleItem on IO, then broadcasts the result
 * locally and notifies the my-schedule list URI.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.databinding.Bindable
import androidx.databinding.BindingAdapter
import androidx.databinding.Observable
import androidx.databinding.ObservableInt
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleSyncHelper
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.TimeZoneViewModel
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Reminder
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.SimpleTextWatcher
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDataModel
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.bearing.net.httpclient.HttpHeaders
import com.pelnenix.util.CCLogger
import com.pelnenix.util.asSequence
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.date.DateUtility

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import kotlin.collections.asSequence
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Construction fails if the saved state has no EVENT, because of requireNotNull. The class
 * implements Observable itself, so bound getters update only when notifyPropertyChanged is called.
 */
@Keep
class EditCustomScheduleItemViewModel(private val savedStateHandle: SavedStateHandle) :
    TimeZoneViewModel(requireNotNull(savedStateHandle.get<Event>(EVENT))),
    Observable, AdapterView.OnItemSelectedListener {

    /**
     * The non-null assertion makes construction throw if REMINDER_INTERVALS is missing.
     * adjustReminder shows a prefix of this list, and reminderSelection indexes into it, so label
     * order must match the reminder interval indexes.
     */
    private val intervals: ArrayList<String> = savedStateHandle.get<ArrayList<String>>(REMINDER_INTERVALS)!!

    /**
     * Reads the stored analytics context, or stores the schedule-view context as the default, so
     * it survives recreation.
     */
    private val editContext: TrackedParameterContext =
        savedStateHandle.getOrPut("editContextKey", TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW)

    private val propertyChangeRegistry = PropertyChangeRegistry()
    /**
     * Used for local updates and for attaching invitees after a save.
     */
    private val scheduleHandler = MyScheduleHandler()

    /**
     * A null or empty value means the form is creating a new item.
     */
    private val scheduleItemOid: String?
        get() = savedStateHandle["oid"]

    /**
     * Each access builds a new Calendar for the current moment in the event's time zone, so the
     * apply blocks below never share mutated state.
     */
    internal val eventCalendar: Calendar
        get() = Calendar.getInstance(event.timeZone())

    /**
     * Uses the user's preferred zone, which the pickers and the formatted date and time strings
     * use.
     */
    private val preferredCalendar: Calendar
        get() = Calendar.getInstance(preferredTimeZone)


    /**
     * Holds the invitees already stored on an existing item, loaded in init. The setter refreshes
     * the invitees summary.
     */
    internal var immutableAttendees: Array<Attendee>?
        get() = savedStateHandle[IMMUTABLE_ATTENDEES]
        set(value) {
            savedStateHandle[IMMUTABLE_ATTENDEES] = value
            notifyPropertyChanged(BR.invitees)
        }

    /**
     * Holds the attendees newly picked in this form. A null value is stored as an empty list, so
     * the key still counts as a user change in noUserChangesPresent.
     */
    internal var selectedAttendees: ArrayList<Attendee>?
        get() = savedStateHandle[SELECTED_ATTENDEES]
        set(value) {
            savedStateHandle[SELECTED_ATTENDEES] = value ?: arrayListOf()
            notifyPropertyChanged(BR.invitees)
        }

    /**
     * True when there is no oid, so a new item is created.
     */
    @get:Bindable
    val isNewScheduleItem: Boolean
        get() = scheduleItemOid.isNullOrEmpty()

    /**
     * True only when none of importantKeys is stored. Init checks this so that state restored
     * after recreation is not overwritten by the database copy.
     */
    private val noUserChangesPresent: Boolean
        get() {
            return savedStateHandle.keys().any { it in importantKeys }.not()
        }

    /**
     * Stored through the savedStateHandle delegate. Init loads it from the item, and onSave
     * requires it to be non-empty.
     */
    @get:Bindable
    var title: String? by savedStateHandle

    /**
     * Init sets this only when it loads a non-empty title.
     */
    val titleObserver = MutableLiveData<String>()

    @get:Bindable
    var location: String? by savedStateHandle

    @get:Bindable
    var description: String? by savedStateHandle

    /**
     * The inherited time zone header reads the selected date, which here is always the start time.
     * Setting it from outside does nothing, since the start changes only through setStartDateTime.
     */
    override fun getSelectedDate(): Date? {
        return startDateTime
    }

    override fun setSelectedDate(date: Date?) {
    }

    val startDateTime: Date?
        get() = savedStateHandle[START_DATETIME]

    /**
     * Stores the start, and if the end is missing or not after it, moves the end to one hour after
     * the start in the event zone. For example, with a 10:00 start and a 09:30 end, the end
     * becomes 11:00. Reminder options are recomputed for the new start. A null start is stored,
     * and only the start fields are notified.
     */
    internal fun setStartDateTime(eventStartDateTime: Date?) {
        savedStateHandle[START_DATETIME] = eventStartDateTime

        eventStartDateTime?.let {
            if (endDateTime == null || it >= endDateTime!!) {
                eventCalendar.apply {
                    time = it
                    add(Calendar.HOUR_OF_DAY, 1)
                }.also {
                    // The start is already stored and the new end is later, so setEndDateTime
                    // takes its else branch and does not call back here.
                    setEndDateTime(it.time)
                }
            }
            adjustReminder(it)
            notifyPropertyChanged(BR.timeZoneHeaderText)
        }

        notifyPropertyChanged(BR.startTime)
        notifyPropertyChanged(BR.startDate)
    }

    @get:Bindable
    val startDate: String?
        get() = startDateTime?.toDateString()

    @get:Bindable
    val startTime: String?
        get() = startDateTime?.toTimeString()

    val endDateTime: Date?
        get() = savedStateHandle[END_DATETIME]

    /**
     * An end earlier than the start, or an end set while there is no start, becomes the new start.
     * For example, with a 14:00 start and a picked 13:00 end, the start becomes 13:00 and the end
     * becomes 14:00. An end equal to the start is accepted here.
     */
    internal fun setEndDateTime(eventEndDateTime: Date?) {
        if (startDateTime == null || startDateTime!! > eventEndDateTime) {
            // Clearing the end first makes the null check in setStartDateTime pass, so a fresh end
            // one hour later is always generated.
            savedStateHandle.set<Date?>(END_DATETIME, null)
            setStartDateTime(eventEndDateTime)
        } else {
            savedStateHandle[END_DATETIME] = eventEndDateTime
            notifyPropertyChanged(BR.endTime)
            notifyPropertyChanged(BR.endDate)
        }
    }

    @get:Bindable
    val endDate: String?
        get() = endDateTime?.toDateString()

    @get:Bindable
    val endTime: String?
        get() = endDateTime?.toTimeString()

    @get:Bindable
    val invitees: String
        get() {
            // Prefers the first stored invitee, falls back to the first picked one, and counts
            // both lists. For example, 1 stored and 2 picked give "Name, +2".
            val firstAttendee: Attendee? = immutableAttendees?.firstOrNull() ?: selectedAttendees?.firstOrNull()
            val totalInviteesCount = (immutableAttendees?.size ?: 0) + (selectedAttendees?.size ?: 0)
            val firstInviteeTextValue: String? = firstAttendee?.getOrderedDisplayName(Attendee.AttendeeDisplayOrder.fnln)
            var inviteesText =
                if (firstInviteeTextValue.isNullOrEmpty() || totalInviteesCount <= 1) firstInviteeTextValue else "$firstInviteeTextValue, +${totalInviteesCount - 1}"

            // Covers both no attendees and a first attendee with an empty display name.
            if (inviteesText.isNullOrEmpty()) {
                inviteesText =
                    ApplicationDelegate.getContext().getString(R.string.schedule_item_form_no_invitees)
            }
            return inviteesText
        }

    @Bindable
    override fun getTimeZoneHeaderText(): String? {
        return super.getTimeZoneHeaderText()
    }

    /**
     * Starts as every interval, and adjustReminder narrows it to the offsets that fit. The
     * "reminders" binding adapter pushes it into the spinner.
     */
    @Bindable
    var usableReminders: List<String> = intervals

    /**
     * This is the index of the chosen option in usableReminders, and 0 is the first option. On
     * save it is passed to ReminderManager.
     */
    val reminderSelection = ObservableInt(0)

    /**
     * Spinner callbacks keep the selection in sync. With nothing selected, the selection falls
     * back to the first option.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        reminderSelection.set(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        reminderSelection.set(0)
    }

    init {
        viewModelScope.launch {
            // The stored item is loaded only for a non-empty oid with no saved user changes, so
            // restored edits are kept.
            val scheduleItem = scheduleItemOid?.takeIf { it.isNotEmpty() && noUserChangesPresent }?.let { oid ->
                withContext(Dispatchers.IO) {
                    SyncObject.findFirstByOid(ScheduleItem::class.java, oid)
                }
            }
            if (scheduleItem == null) {
                // The prepopulated invitee applies only when no stored item was loaded. remove
                // consumes it, so it is applied once.
                savedStateHandle.remove<Attendee>(PREPOPULATE_INVITEE)?.let {
                    selectedAttendees = arrayListOf(it)
                }
            } else {

                //Attendees
                val attendees = withContext(Dispatchers.IO) {
                    // If the database is unavailable, attendees is null and immutableAttendees is
                    // stored as null. The query returns the item's non-organizer invitees sorted
                    // by last name, first name and suffix, case-insensitive, with nulls treated as
                    // empty.
                    StorageManager.getInstance().writableDatabase?.run {
                        val sqLiteQueryBuilder = getSQLiteQueryBuilder().apply {
                            setTables(AppointmentDataModel.SCHEDULE_INVITEES_ATTENDEE_TABLE)
                            setProjectionMap(AppointmentDataModel.appointmentAttendeeProjectionMap)
                        }
                        sqLiteQueryBuilder.query(
                            null,
                            "schedule_item_oid = ? AND is_organizer = 0",
                            arrayOf(scheduleItem.oid),
                            null,
                            null,
                            "COALESCE(last_name,'') COLLATE NOCASE ASC, COALESCE(first_name,'') COLLATE NOCASE ASC, COALESCE(suffix,'') COLLATE NOCASE ASC"
                        ).asSequence().map { AppointmentDataModel.attendeeFromCursor(it) }.toList()
                    }
                }
                immutableAttendees = attendees?.toTypedArray()
            }

            //Times
            scheduleItem?.let {
                // The stored times are written directly rather than through the setters, so the
                // stored end is not shifted by the one-hour rule.
                savedStateHandle[START_DATETIME] = it.startDatetime
                savedStateHandle[END_DATETIME] = it.endDatetime
            }
            // An existing start only needs its reminder options recomputed. Without one, a default
            // start is derived and goes through setStartDateTime, which also creates the end.
            startDateTime?.let {
                adjustReminder(it)
            } ?: run {
                val defaultStartDateTime =
                    savedStateHandle.remove<Long>(SUGGESTED_STARTTIME)?.takeIf { it > 0 }?.let {
                        eventCalendar.apply {
                            timeInMillis = it
                        }.time
                    } ?: run {
                        CCLogger.warn(
                            TAG,
                            "onCreateView: ",
                            "start datetime null while initializing view"
                        )
                        // Falls back to now in the event zone and logs a warning.
                        eventCalendar.time
                    }
                setStartDateTime(normalizeStartTime(defaultStartDateTime))
            }

            //Text
            scheduleItem?.let {
                title = it.name
                location = it.location
                description = it.note
            }

            title?.takeIf { it.isNotEmpty() }?.let {
                titleObserver.value = it
            }


            // Refreshes every bound field after the async load, since the direct saved-state
            // writes above notify nothing.
            notifyPropertyChanged(BR._all)
        }
    }

    /**
     * On a day other than today, the start moves to 08:00. On every day, seconds and milliseconds
     * are cleared. For example, 15:47:12 today becomes 15:47:00, and 15:47:12 on another day
     * becomes 08:00:00. The hour is set in the event zone.
     */
    internal fun normalizeStartTime(defaultStartDateTime: Date): Date {
        return eventCalendar.apply {
            time = defaultStartDateTime
            val today = DateUtility.isToday(this)
            if (today.not()) {
                set(Calendar.HOUR_OF_DAY, 8)
                set(Calendar.MINUTE, 0)
            }
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time
    }

    /**
     * Returns how many leading options are usable: one more than the highest index from 4 down to
     * 1 whose interval minutes fit in the minute difference DateUtility computes between start and
     * now. For example, if index 2 fits but 3 does not, the result is 3. If none fit, the result
     * is 1, and the result is at most 5.
     */
    private fun getUsableReminderOptions(startTime: Date, now: Date): Int {
        val diffMinutes = DateUtility.differenceInMinutes(startTime, now).toInt()
        val lastUsableIndex =
            (4 downTo 1).firstOrNull { diffMinutes >= Reminder.reminderIntervalMinutesForIndex(it) }
        return (lastUsableIndex ?: 0) + 1
    }

    /**
     * Shortens the spinner list to the usable prefix and resets the selection to the first option.
     * For a stored item, it then restores the reminder's existing offset when that offset is still
     * usable.
     */
    internal fun adjustReminder(startTime: Date) {
        val today = eventCalendar.time
        val reminderOptions = getUsableReminderOptions(startTime, today)
        usableReminders = intervals.asSequence().take(reminderOptions).toList()
        notifyPropertyChanged(BR.usableReminders)
        reminderSelection.set(0)
        //Check if reminder option can be selected
        if (reminderOptions > 1) {
            scheduleItemOid?.takeIf { it.isNotEmpty() }?.let { oid ->
                Reminder.reminderForOid(oid)?.let {
                    // The offset index is derived from the absolute minutes between the reminder's
                    // start and its fire date.
                    Reminder.reminderIntervalIndexForMinutes(
                        DateUtility.absoluteDifferenceInMinutes(
                            it.startDatetime,
                            it.fireDate
                        )
                    ).run {
                        // An index outside the usable prefix leaves the selection at 0.
                        if (this < reminderOptions) reminderSelection.set(this)
                    }
                }
            }
        }
    }

    /**
     * Requires both the feature flag and the native appointment mode.
     */
    fun showAttendeesSection(): Boolean {
        return ApplicationSettings.isFeatureEnabled("attendee_appointments") &&
                event.appointmentMode == "native"
    }

    /**
     * Keeps the date and changes only the hour and minute. The resulting instant goes to setDate,
     * and the start or end setter then enforces ordering.
     */
    internal fun getOnTimeSetListener(
        scheduleDate: ScheduleDate,
        date: Date
    ) = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->

        val newDate = preferredCalendar.apply {
            time = date
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, minute)
            // The picked fields are read in the preferred zone, the one the picker showed them in,
            // before the zone changes.
            timeInMillis = timeInMillis
            timeZone = event.timeZone()
        }

        setDate(scheduleDate, newDate)
    }

    /**
     * Selects which bound a picker result updates.
     */
    enum class ScheduleDate {
        DATE_START,
        DATE_END
    }

    /**
     * Does nothing when the date is null. The dialog opens at the hour and minute shown in the
     * preferred zone, in 12-hour mode.
     */
    private fun showTimePickerDialog(scheduleDate: ScheduleDate, date: Date?, context: Context) {

        date?.let {
            val timeSetListener = getOnTimeSetListener(scheduleDate, it)

            val calendar = preferredCalendar.apply {
                time = it
            }


            TimePickerDialog(
                context,
                timeSetListener,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false
            )
                .show()
        }
    }

    /**
     * Routes each picker result through the setters, so the start and end ordering rules always
     * apply.
     */
    private fun setDate(scheduleDate: ScheduleDate, newDate: Calendar) {
        when (scheduleDate) {
            ScheduleDate.DATE_START -> {
                setStartDateTime(newDate.time)
            }
            ScheduleDate.DATE_END -> {
                setEndDateTime(newDate.time)
            }
        }
    }

    /**
     * Keeps the time of day and replaces only the year, month and day. The month is zero-based in
     * both DatePicker and Calendar, so it is passed through unchanged.
     */
    internal fun getOnDateSetListener(
        scheduleDate: ScheduleDate,
        date: Date
    ) = DatePickerDialog.OnDateSetListener { _: DatePicker, year, month, dayOfMonth ->
        val newDate = preferredCalendar.apply {
            time = date
            set(Calendar.DAY_OF_MONTH, dayOfMonth)
            set(Calendar.MONTH, month)
            set(Calendar.YEAR, year)
            // The picked fields are read in the preferred zone, the one the picker showed them in,
            // before the zone changes.
            timeInMillis = timeInMillis
            timeZone = event.timeZone()
        }

        setDate(scheduleDate, newDate)
    }

    private fun showDatePickerDialog(scheduleDate: ScheduleDate, date: Date?, context: Context) {

        date?.let {
            val datePickerListener = getOnDateSetListener(scheduleDate, it)
            val calendar = preferredCalendar.apply {
                time = it
            }
            DatePickerDialog(
                context,
                datePickerListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).apply {
                // Hides the calendar view of the date picker.
                datePicker.calendarViewShown = false
            }.show()
        }
    }

    /**
     * Each of these four entry points opens a picker on the current value, and nothing opens while
     * that value is null.
     */
    fun showStartDatePicker(context: Context) {
        showDatePickerDialog(ScheduleDate.DATE_START, startDateTime, context)
    }

    fun showStartTimePicker(context: Context) {
        showTimePickerDialog(ScheduleDate.DATE_START, startDateTime, context)
    }

    fun showEndDatePicker(context: Context) {
        showDatePickerDialog(ScheduleDate.DATE_END, endDateTime, context)
    }

    fun showEndTimePicker(context: Context) {
        showTimePickerDialog(ScheduleDate.DATE_END, endDateTime, context)
    }

    /**
     * Checks run in this order: sign-in, removal from the event, then the invitee limit. The last
     * two run only when the event has an oid, and the limit counts only stored invitees. If all
     * checks pass, a broadcast asks for attendee selection and carries both current lists.
     */
    fun onAddInvitees(context: Context) {
        if (!AuthenticationHelper.isAuthenticated()) {
            showToast(context, R.string.schedule_new_schedule_item_invitee_alert_message)
            return
        }

        val currentEvent = event
        if (!currentEvent.oid.isNullOrEmpty()) {
            if (User.getInstance().isBlockedFromEvent(currentEvent.oid)) {
                showRemovedFromEventDialog(context)
                return
            }

            if ((immutableAttendees?.size ?: 0) >= AttendeePickerViewModel.MAX_INVITEES) {
                showToast(context, R.string.schedule_add_invitees_errors_max_reached)
                return
            }
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent(EditCustomScheduleItemFragment.ACTION_CHOOSE_ATTENDEES).putExtras(
                AttendeePickerActivity.buildAttendeePickerBundle(
                    AttendeePickerViewModel.Type.APPOINTMENT,
                    immutableAttendees ?: emptyArray(),
                    selectedAttendees ?: arrayListOf()
                )
            )
        )
    }

    /**
     * A missing title shows a toast and nothing is saved.
     */
    fun onSave(context: Context) {
        if (title.isNullOrEmpty()) {
            showToast(
                context,
                R.string.schedule_new_schedule_item_activity_title_missing_alert_message
            )
        } else {
            save(context)
        }
    }

    /**
     * On success and on error alike, the invitees are attached locally and a toast is shown. An
     * offline error shows the offline toast only when there are invitees.
     */
    internal fun getAddToScheduleCallback(
        context: Context,
        invitees: List<ScheduleItemInvitee>
    ): HttpClientResultCallback<Any> {
        return object : HttpClientResultCallback<Any> {

            override fun didStartRequest() {
            }

            override fun didFinishRequest(
                statusCode: Int,
                headers: HttpHeaders?,
                result: Any?
            ) {
                scheduleHandler.addInvitees(invitees)
                showToast(context, getCreatedToast(event))
            }

            override fun didFinishWithError(error: HubError) {
                scheduleHandler.addInvitees(invitees)
                if (!invitees.isEmpty() && error.statusCode === HubError.HubErrorCode.DEVICE_OFFLINE) {
                    showToast(context, R.string.appointment_offline_creation_toast)
                } else {
                    showToast(context, getCreatedToast(event))
                }
            }
        }
    }


    /**
     * Does blocking database work. save calls it on the IO dispatcher.
     */
    fun addOrUpdateScheduleItem(context: Context): Pair<Boolean, ScheduleItem> {
        val isUpdation = scheduleItemOid.isNullOrEmpty().not()
        var scheduleItem: ScheduleItem? =
            if (isUpdation) SyncObject.findFirstByOid(
                ScheduleItem::class.java,
                scheduleItemOid
            ) else null

        if (scheduleItem == null) {
            scheduleItem = ScheduleItem()
        }
        scheduleItem.run {
            name = this@EditCustomScheduleItemViewModel.title
            note = this@EditCustomScheduleItemViewModel.description
            location = this@EditCustomScheduleItemViewModel.location
            startDatetime = this@EditCustomScheduleItemViewModel.startDateTime
            endDatetime = this@EditCustomScheduleItemViewModel.endDateTime
            // An existing item is flagged as user-updated. A new item gets the native type and the
            // edit and delete actions, and is saved with added status here, before invitees are
            // linked through scheduleItem.oid.
            if (isUpdation) {
                setIsUserUpdated(true)
            } else {
                appointmentType = "native"
                availableActions = listOf("edit", "delete")
                saveWithStatus(ScheduleItem.Status.added)
            }
        }
        // Only the attendees picked in this form are added to the local database. The stored ones
        // are already there.
        val invitees =
            ScheduleItemInvitee.addAttendeesToScheduleItemInLocalDb(
                User.getInstance().ident,
                scheduleItem.oid,
                selectedAttendees
            )
        // An update is applied through the handler directly. Analytics is logged only when an item
        // that had no stored invitees gains picked ones. A new item is synced through the helper,
        // whose callback attaches the invitees and shows the toast.
        if (isUpdation) {
            scheduleHandler.updateScheduleItem(scheduleItem)
            scheduleHandler.addInvitees(invitees)

            if ((immutableAttendees.isNullOrEmpty() && (selectedAttendees?.size ?: 0) > 0)) {
                AnalyticsEngine.logAppointment(scheduleItem, editContext)
            }
        } else {
            MyScheduleSyncHelper.addToSchedule(scheduleItem, getAddToScheduleCallback(context, invitees))
            AnalyticsEngine.logAppointment(scheduleItem, editContext)
            //if invitees are added we'll show toast in the api callback, no need to show toast here.
        }


        // The reminder uses the chosen option index. Any failure is logged and swallowed, so the
        // save still completes.
        try {
            ReminderManager(context)
                .dialogSelectedOptionAtIndexWithRemindable(
                    reminderSelection.get(),
                    scheduleItem,
                    editContext
                )
        } catch (e: Exception) {
            val errorMessage =
                String.format(
                    "Error creating reminder for custom schedule item = %s. Error message = %s",
                    scheduleItem,
                    e.localizedMessage
                )
            CCLogger.error(TAG, "addScheduleItem", errorMessage, e)
        }

        // The first value is true when an existing oid was being edited.
        return (isUpdation to scheduleItem)
    }

    private fun save(context: Context) {
        viewModelScope.launch {
            // The save runs on IO. The toast, broadcast and content notification run after it,
            // back in the view model scope.
            val (isUpdated, scheduleItem) = withContext(Dispatchers.IO) {
                this@EditCustomScheduleItemViewModel.addOrUpdateScheduleItem(context)
            }
            // Status 1 marks a created item and 2 an updated one. Only updates toast here, because
            // creation toasts come from the sync callback.
            var status = 1
            if (isUpdated) {
                showToast(context, getUpdatedToast(event))
                status = 2
            }
            finishWithStatus(context, scheduleItem, status)
            EventContentProvider.notifyForUri(
                EventContentProvider.buildListUri(event, "my-schedule")
                    .build(), event, context.contentResolver
            )
        }

    }

    /**
     * Broadcasts the status under "itemStatusKey" and the item under "addedScheduleItem" with
     * ACTION_SCHEDULE_UPDATED.
     */
    private fun finishWithStatus(context: Context, scheduleItem: ScheduleItem, status: Int) {
        //Notify listeners of change
        val localIntent = Intent(EditCustomScheduleItemFragment.ACTION_SCHEDULE_UPDATED)
        localIntent
            .putExtra(
                "itemStatusKey",
                status
            )
            .putExtra(
                "addedScheduleItem",
                scheduleItem
            )
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent)
    }

    /**
     * Formats in the preferred zone. The time variant below gives values such as "3:05 PM".
     */
    internal fun Date.toDateString(): String {
        return DateUtility.formattedTimestamp(
            "EEE, MMM dd, yyyy",
            this,
            preferredTimeZone
        )
    }

    internal fun Date.toTimeString(): String {
        return DateUtility.formattedTimestamp("h:mm a", this, preferredTimeZone)
    }

    /**
     * These three registry methods implement Observable. notifyPropertyChanged passes this view
     * model as the sender.
     */
    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback?) {
        propertyChangeRegistry.remove(callback)
    }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback?) {
        propertyChangeRegistry.add(callback)
    }

    private fun notifyPropertyChanged(fieldId: Int) {
        propertyChangeRegistry.notifyCallbacks(this, fieldId, null)
    }

    companion object {
        private val TAG = EditCustomScheduleItemViewModel::class.java.simpleName

        /**
         * A null event returns -1, "other" throws, and any other mode gets the form title.
         */
        fun getAddOrEditTitle(event: Event?): Int {
            return when (event?.appointmentMode) {
                "none" -> R.string.schedule_block_off_time
                "native" -> R.string.schedule_item_form_title
                "other" -> throw IllegalStateException(getIllegalStateExceptionMessage())
                else -> if (event == null) -1 else R.string.schedule_item_form_title
            }
        }

        /**
         * Follows the same mode mapping as the title, and "other" throws.
         */
        fun getUpdatedToast(event: Event): Int {
            return when (event.appointmentMode) {
                "none" -> R.string.schedule_update_block_off_time_toast
                "native" -> R.string.schedule_new_schedule_item_appointment_updated
                "other" -> throw IllegalStateException(getIllegalStateExceptionMessage())
                else -> R.string.schedule_new_schedule_item_appointment_updated
            }
        }

        /**
         * Follows the same mode mapping, used for the created-item toast.
         */
        fun getCreatedToast(event: Event): Int {
            return when (event.appointmentMode) {
                "none" -> R.string.schedule_create_block_off_time_toast
                "native" -> R.string.schedule_new_schedule_item_appointment_created
                "other" -> throw IllegalStateException(getIllegalStateExceptionMessage())
                else -> R.string.schedule_new_schedule_item_appointment_created
            }
        }

        private fun getIllegalStateExceptionMessage() = "Edit form should not be used when appointment mode is other"

        const val EVENT = "event"
        const val REMINDER_INTERVALS = "reminderIntervals"
        const val START_DATETIME = "startDateTime"
        const val END_DATETIME = "endDateTime"
        const val SUGGESTED_STARTTIME = "suggestedStartTime"
        const val TITLE = "title"
        const val LOCATION = "location"
        const val DESCRIPTION = "description"
        const val PREPOPULATE_INVITEE = "prepopulate_invitee"
        const val IMMUTABLE_ATTENDEES = "immutableAttendees"
        const val SELECTED_ATTENDEES = "selectedAttendees"

        /**
         * The presence of any of these keys counts as user changes. The times are written by init
         * itself, so after the first load the database is not read again when the view model is
         * recreated.
         */
        private val importantKeys = arrayOf(
            TITLE,
            LOCATION,
            DESCRIPTION,
            START_DATETIME,
            END_DATETIME,
            IMMUTABLE_ATTENDEES,
            SELECTED_ATTENDEES
        )

        /**
         * Data binding passes the old and new values, so the old watcher is removed before the new
         * one is added and watchers never pile up.
         */
        @JvmStatic
        @BindingAdapter("textChangedListener")
        fun setTextChangedListener(
            textView: TextView,
            oldListener: SimpleTextWatcher?,
            newListener: SimpleTextWatcher?
        ) {
            textView.removeTextChangedListener(oldListener)
            if (newListener != null) {
                textView.addTextChangedListener(newListener)
            }
        }

        /**
         * Acts only if the spinner already has an ArrayAdapter. Its contents are cleared and
         * refilled, and a null list leaves it empty. The cast assumes the adapter holds Strings.
         */
        @JvmStatic
        @BindingAdapter("reminders")
        fun setUsableRemindersToAdapter(spinner: Spinner, oldReminders: List<String>?, newReminders: List<String>?) {
            if (spinner.adapter is ArrayAdapter<*>) {
                with(spinner.adapter as ArrayAdapter<String>) {
                    clear()
                    newReminders?.run {
                        addAll(newReminders)
                    }
                }
            }
        }

        /**
         * Shows a short toast built from a string resource.
         */
        fun showToast(context: Context, @StringRes messageId: Int) {
            Toast.makeText(context, messageId, Toast.LENGTH_SHORT)?.show()
        }

        /**
         * Only broadcasts ACTION_USER_BLOCKED and leaves showing the dialog to whatever receives
         * it.
         */
        private fun showRemovedFromEventDialog(context: Context) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(EditCustomScheduleItemFragment.ACTION_USER_BLOCKED))
        }
    }


}

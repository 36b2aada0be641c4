/*
 * Connects the edit form of a custom schedule item to its view model in both directions. On every
 * bind, model values are written into the views, while typing, picker taps, reminder selection and
 * save are routed back to the model. The one-time wiring of watchers, click listeners, spinner
 * adapter and spinner listener happens only when a different model instance arrives, which
 * boundModel tracks. Local field 0 is the viewModel variable and field 1 the observed
 * reminderSelection, so a selection change triggers a rebind that moves the spinner.
 */
package com.pelnenix.bearing.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel
import com.pelnenix.bearing.client.util.SimpleTextWatcher

/**
 * Binding of fragment_edit_custom_schedule_item (variable viewModel: an
 * EditCustomScheduleItemViewModel): the form's fields both ways, its pickers, reminder choices and
 * save button.
 */
class FragmentEditCustomScheduleItemBinding(root: View) : HandBinding(root, intArrayOf(BR.viewModel), 1) {
    private val timeZone: TextView = root.findViewById(R.id.schedule_item_time_zone)
    val title: EditText = root.findViewById(R.id.schedule_item_title)
    val location: EditText = root.findViewById(R.id.schedule_item_location)
    val description: EditText = root.findViewById(R.id.schedule_item_description)
    val startDate: TextView = root.findViewById(R.id.schedule_item_start_date)
    val startTime: TextView = root.findViewById(R.id.schedule_item_start_time)
    val endDate: TextView = root.findViewById(R.id.schedule_item_end_date)
    val endTime: TextView = root.findViewById(R.id.schedule_item_end_time)
    private val inviteesSection: View = root.findViewById(R.id.schedule_item_invitees_section)
    val invitees: TextView = root.findViewById(R.id.schedule_item_invitees)
    val reminder: Spinner = root.findViewById(R.id.schedule_item_reminder)
    val save: View = root.findViewById(R.id.schedule_item_save)
    /**
     * Holds the model whose listeners are installed. It is compared by identity, so setting the
     * same model again skips the rewiring.
     */
    private var boundModel: EditCustomScheduleItemViewModel? = null
    /**
     * Holds the watchers of title, location and description at indexes 0 to 2. They are kept so
     * the next wiring passes the previous watcher along with the new one.
     */
    private val watchers = arrayOfNulls<SimpleTextWatcher>(3)
    /**
     * Holds the reminder list last pushed into the spinner. It is compared by equality with
     * model.usableReminders, so the adapter is only updated when the list differs.
     */
    private var reminders: List<String>? = null

    var viewModel: EditCustomScheduleItemViewModel?
        get() = this[BR.viewModel] as EditCustomScheduleItemViewModel?
        set(value) { setVariable(BR.viewModel, value) }

    override fun bind(dirty: Long) {
        // Without a view model nothing is bound, and the views keep whatever they last showed.
        val model = viewModel ?: return
        observe(1, model.reminderSelection)
        if (boundModel !== model) {
            boundModel = model
            reminder.adapter = ArrayAdapter(root.context, android.R.layout.simple_spinner_item, ArrayList<String>())
            reminder.onItemSelectedListener = model
            // The index picks the model property each watcher writes: 0 is title, 1 is location
            // and 2 is description.
            listOf(title, location, description).forEachIndexed { index, field ->
                val watcher = SimpleTextWatcher { text ->
                    when (index) {
                        0 -> model.title = text
                        1 -> model.location = text
                        else -> model.description = text
                    }
                }
                EditCustomScheduleItemViewModel.setTextChangedListener(field, watchers[index], watcher)
                watchers[index] = watcher
            }
            startDate.setOnClickListener { model.showStartDatePicker(it.context) }
            startTime.setOnClickListener { model.showStartTimePicker(it.context) }
            endDate.setOnClickListener { model.showEndDatePicker(it.context) }
            endTime.setOnClickListener { model.showEndTimePicker(it.context) }
            invitees.setOnClickListener { model.onAddInvitees(it.context) }
            save.setOnClickListener { model.onSave(it.context) }
        }
        // Model values are written back after the watchers are installed. setText changes only a
        // field whose text differs, so when typing is echoed into the model, the next bind leaves
        // the cursor where it was.
        setText(title, model.title)
        setText(location, model.location)
        setText(description, model.description)
        timeZone.text = model.getTimeZoneHeaderText()
        startDate.text = model.startDate
        startTime.text = model.startTime
        endDate.text = model.endDate
        endTime.text = model.endTime
        invitees.text = model.invitees
        inviteesSection.visibility = if (model.showAttendeesSection()) View.VISIBLE else View.GONE
        if (reminders != model.usableReminders) {
            EditCustomScheduleItemViewModel.setUsableRemindersToAdapter(reminder, reminders, model.usableReminders)
            reminders = model.usableReminders
        }
        // Moves the spinner only when its position disagrees with reminderSelection. For example,
        // a spinner at 0 with selection 2 calls setSelection(2), while equal positions skip the
        // call.
        if (reminder.selectedItemPosition != model.reminderSelection.get()) reminder.setSelection(model.reminderSelection.get())
    }

    /** Sets a field's text only when it differs, so typing keeps its cursor. */
    private fun setText(field: EditText, text: String?) {
        // Null counts as empty, so a field showing "" and a null model value match and no
        // setText(null) happens.
        if (field.text.toString() != text.orEmpty()) field.setText(text)
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentEditCustomScheduleItemBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_edit_custom_schedule_item, parent, attachToParent)
    }
}

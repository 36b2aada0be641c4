/*
 * Sets a detail-page toggle button's visible label and accessibility description from its type and
 * its current selected state. setDetailButtonText reads isSelected at the moment it is called, so
 * it has to run again after each selection change or the strings will describe the old state. Each
 * type maps to a pair of string resource ids, and the enum lists the types the mapping covers.
 */
package com.pelnenix.bearing.client.eventguide.detail

import android.content.Context
import com.pelnenix.bearing.R
import com.pelnenix.view.StyledCustomToggleButton

object DetailButtonUtil {
    @JvmStatic
    fun setDetailButtonText(button: StyledCustomToggleButton, type: DetailButtonType) {
        val context: Context = button.context
        val isSelected = button.isSelected
        // first: button text, second: content description; -1 leaves the value unchanged
        val stringIds = when (type) {
            // NOTE, REMINDER and MESSAGE change only the content description and leave whatever
            // text the button already shows.
            DetailButtonType.NOTE ->
                if (isSelected) {
                    Pair(-1, R.string.description_buttonbar_note_active)
                } else {
                    Pair(-1, R.string.description_buttonbar_note)
                }
            DetailButtonType.REMINDER ->
                if (isSelected) {
                    Pair(-1, R.string.description_session_buttonbar_reminder_active)
                } else {
                    Pair(-1, R.string.description_session_buttonbar_reminder)
                }
            DetailButtonType.ADD_SESSION ->
                if (isSelected) {
                    Pair(R.string.detail_page_action_bar_added, R.string.description_session_buttonbar_schedule_active)
                } else {
                    Pair(R.string.detail_page_action_bar_add, R.string.description_session_buttonbar_schedule)
                }
            DetailButtonType.BOOKMARK ->
                if (isSelected) {
                    Pair(R.string.detail_page_action_bar_bookmarked, R.string.description_buttonbar_bookmark_active)
                } else {
                    Pair(R.string.detail_page_action_bar_bookmark, R.string.description_buttonbar_bookmark)
                }
            // PHOTO and MEETING change neither value, so the call leaves these buttons as they
            // are.
            DetailButtonType.PHOTO -> Pair(-1, -1)
            DetailButtonType.MESSAGE ->
                if (isSelected) {
                    Pair(-1, R.string.description_session_buttonbar_message_active)
                } else {
                    Pair(-1, R.string.description_session_buttonbar_message)
                }
            DetailButtonType.CONTACT ->
                if (isSelected) {
                    Pair(R.string.detail_page_action_bar_connected_contact, R.string.description_session_buttonbar_contact_connected)
                } else {
                    Pair(R.string.detail_page_action_bar_pending_contact, R.string.description_session_buttonbar_contact_pending)
                }
            DetailButtonType.MEETING -> Pair(-1, -1)
        }

        val textId = stringIds.first
        val contentDescriptionId = stringIds.second

        // The -1 check skips the string lookup for types that keep their current text or
        // description.
        if (textId != -1) {
            button.text = context.getString(textId)
        }
        if (contentDescriptionId != -1) {
            button.setContentDescription(context.getString(contentDescriptionId))
        }
    }

    enum class DetailButtonType {
        NOTE,
        REMINDER,
        ADD_SESSION,
        BOOKMARK,
        PHOTO,
        MESSAGE,
        CONTACT,
        MEETING
    }
}

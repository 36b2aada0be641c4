/*
 * Defines what a schedule action card shows and does: implementers supply icons, texts and a click
 * action, and the default onButtonClick passes the clicked view to that action.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.pelnenix.bearing.client.ApplicationDelegate

interface ScheduleActionViewModel {
    @get:DrawableRes
    val actionIcon: Int
    @get:DrawableRes
    val iconResId: Int
    val heading: String
    val description: String
    val actionText: String
    val action: (View) -> Unit

    fun onButtonClick(view: View) {
        action(view)
    }

    fun getString(@StringRes resId: Int): String = ApplicationDelegate.getContext().getString(resId)
}

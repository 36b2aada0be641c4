@file:JvmName("ElevationUtility")

package com.pelnenix.bearing.client.util

import android.app.Activity

import androidx.appcompat.app.AppCompatActivity

import com.pelnenix.bearing.R

/**
 * Sets the elevation of the toolbar.
 *
 * @param activity [Activity]
 * @param show Boolean, determines whether to add toolbar elevation.
 */
fun setToolbarElevation(activity: Activity, show: Boolean) {
    // Any other Activity has no support action bar, so the call is a no-op.
    if (activity is AppCompatActivity) {
        if (show) {
            // When there is no support action bar nothing is changed.
            activity.supportActionBar?.let { actionBar ->
                // getDimension returns pixels already scaled for the screen density.
                actionBar.elevation = activity.resources.getDimension(R.dimen.app_bar_elevation)
            }
        } else {
            activity.supportActionBar?.let { actionBar ->
                // Elevation is set to a dimension rather than left alone, so a previously
                // raised toolbar is flattened.
                actionBar.elevation = activity.resources.getDimension(R.dimen.no_elevation)
            }
        }
    }
}

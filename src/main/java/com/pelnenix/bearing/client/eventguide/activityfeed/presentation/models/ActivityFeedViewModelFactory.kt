/*
 * Builds view models by reflection with their no-argument constructor. A class is accepted when
 * ActivityFeedViewModel is assignable to it, and any other class throws IllegalArgumentException.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ActivityFeedViewModelFactory : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ActivityFeedViewModel::class.java)) {
            return modelClass.newInstance()
        }
        throw IllegalArgumentException("Expected different model class from ${modelClass.simpleName}")
    }


}

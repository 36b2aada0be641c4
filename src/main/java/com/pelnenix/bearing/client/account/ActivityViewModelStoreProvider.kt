package com.pelnenix.bearing.client.account

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * Supplies the ViewModelStore of the activity hosting the given fragment.
 */
class ActivityViewModelStoreProvider(private val thisActivityViewModels: Fragment) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        // Throws IllegalStateException if the fragment is not attached to an activity.
        val activity = thisActivityViewModels.requireActivity()
        return activity.viewModelStore
    }
}

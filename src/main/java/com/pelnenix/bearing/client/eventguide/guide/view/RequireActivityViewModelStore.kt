package com.pelnenix.bearing.client.eventguide.guide.view

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * Supplies the Activity scope [ViewModelStore] of a fragment.
 */
internal class RequireActivityViewModelStore(
    private val fragment: Fragment
) : () -> ViewModelStore {
    /**
     * Resolved on each call, so it throws if the fragment is not attached to an activity at that
     * moment.
     */
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}

package com.pelnenix.arch.lifecycle

import androidx.lifecycle.ViewModel
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * A ViewModel whose coroutines ([uiScope], on the main thread) end when it is cleared.
 */
abstract class ScopedViewModel : ViewModel() {
    /**
     * With SupervisorJob, a failing child coroutine does not cancel its siblings or the scope.
     */
    protected val uiScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCleared() {
        super.onCleared()
        // Cancels every coroutine launched in uiScope; anything launched after this is cancelled
        // at once.
        uiScope.cancel()
    }
}

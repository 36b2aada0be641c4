package com.pelnenix.util.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * The app's dispatchers, in one place so that tests and the app agree on them.
 */
object Dispatchers {
    /**
     * Read on every access rather than stored, so a dispatcher swapped in after this object is
     * first used is still the one returned.
     */
    val Main: CoroutineDispatcher get() = kotlinx.coroutines.Dispatchers.Main
    val IO: CoroutineDispatcher get() = kotlinx.coroutines.Dispatchers.IO
    val Default: CoroutineDispatcher get() = kotlinx.coroutines.Dispatchers.Default
}

/**
 * Runs [block] in the background (on [context], IO by default) as a named coroutine that
 * outlives its caller.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun work(
    name: String,
    context: CoroutineContext = Dispatchers.IO,
    block: suspend CoroutineScope.() -> Unit
): Job = GlobalScope.launch(context + CoroutineName(name), block = block)

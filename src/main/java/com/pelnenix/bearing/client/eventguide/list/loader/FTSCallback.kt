package com.pelnenix.bearing.client.eventguide.list.loader

/**
 * Told by a loader handler when its loader delivers a result (a Cursor) or is reset.
 */
interface FTSCallback {
    /**
     * The result is untyped and may be null. The receiver casts it.
     */
    fun onLoaderResult(result: Any?)
    fun onLoaderReset()
}

/*
 * Holds one shared instance that records when a down sync starts and ends, and logs the difference
 * at verbose level when the end is recorded.
 */
package com.pelnenix.bearing.client.debug.util

import com.pelnenix.util.CCLogger

/**
 * Keeps the times of the last down sync for the diagnostics, and logs sync errors.
 */
class SyncLogger private constructor() {
    private var startTime: Long = 0
    private var endTime: Long = 0

    fun logStartTime(time: Long) {
        startTime = time
    }

    /**
     * Expects logStartTime first. For example, start 1000 and end 1350 logs "down sync took 350
     * ms".
     */
    fun logEndTime(time: Long) {
        endTime = time
        CCLogger.verbose(TAG, "logEndTime", "down sync took ${endTime - startTime} ms")
    }

    companion object {
        private const val TAG = "SyncLogger"
        private val logger = SyncLogger()

        /**
         * Declared nullable, but always returns the shared instance.
         */
        @JvmStatic
        fun getSyncLogger(): SyncLogger? = logger

        @JvmStatic
        fun logError(tag: String, method: String, message: String, e: Exception) {
            CCLogger.error(tag, method, message, e)
        }
    }
}

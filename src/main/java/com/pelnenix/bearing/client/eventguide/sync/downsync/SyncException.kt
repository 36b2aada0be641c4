package com.pelnenix.bearing.client.eventguide.sync.downsync

/**
 * A sync step that could not get or read what the server sent.
 */
class SyncException @JvmOverloads constructor(message: String?, cause: Throwable? = null) : Exception(message, cause)

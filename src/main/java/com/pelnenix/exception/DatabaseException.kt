package com.pelnenix.exception

/**
 * A database that can't be opened or written.
 */
class DatabaseException @JvmOverloads constructor(message: String?, cause: Throwable? = null) : Exception(message, cause)

package com.pelnenix.net.response

/** A reply that could not be read as the type asked for. */
class ResultException(cause: Throwable? = null) : Exception(cause)

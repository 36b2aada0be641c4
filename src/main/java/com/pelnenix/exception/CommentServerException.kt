package com.pelnenix.exception

/**
 * A comment page the server could not give (its HTTP [statusCode]; 0 when no request was made).
 */
class CommentServerException @JvmOverloads constructor(val statusCode: Int = 0) : Exception("Comment server error $statusCode")

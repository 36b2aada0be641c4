/*
 * Adapts an HttpRequest to a cold Flow. Each collection waits for the response and then either
 * emits the JSON once or throws an HttpRequestException that wraps the underlying error.
 */
@file:JvmName("HttpRequestKt")

package com.pelnenix.bearing.net.httpclient

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

fun HttpRequest.asFlow(): Flow<JSONObject> {
  // Created when asFlow is called, not inside the flow, so its stack trace marks where the flow
  // was built.
  val potentialException = HttpRequestException(this)
  return flow {
    when (val result = waitForResponse()) {
      is JsonHttpResult -> {
        // A JSON result with null json completes the flow without emitting anything.
        result.json?.let {
          emit(it)
        }
      }
      is ErrorHttpResult -> {
        // A fresh exception for each failed collection, with the caller's stack trace
        throw HttpRequestException(this@asFlow).apply {
          initCause(result.error.getException())
          stackTrace = potentialException.stackTrace
        }
      }
    }
  }
}

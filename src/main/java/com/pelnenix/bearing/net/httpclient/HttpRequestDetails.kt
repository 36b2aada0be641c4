package com.pelnenix.bearing.net.httpclient

import org.json.JSONObject

/**
 * What a request was made of; the callbacks get it with the result, and a stored retry is made
 * again from it.
 */
interface HttpRequestDetails {
  /**
   * A Volley Request.Method value, the same one the request was sent with.
   */
  fun httpMethod(): Int
  fun url(): String
  fun body(): JSONObject?
  /** Data of the caller's own, kept with the request for its callback; never sent. */
  fun context(): JSONObject?
}

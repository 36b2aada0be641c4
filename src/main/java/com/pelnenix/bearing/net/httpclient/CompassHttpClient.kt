package com.pelnenix.bearing.net.httpclient

import com.android.volley.Request
import org.json.JSONObject

/**
 * The app's client of its web API: each call gives an [HttpRequest] carrying the standard headers,
 * to wait for or dispatch. [body] is sent as JSON; [context] stays with the request for its callback.
 */
class CompassHttpClient private constructor() : CompassHttpRequestFactory() {

  /**
   * A null url becomes an empty string, and the headers are copied into a new mutable map.
   */
  override fun factory(method: Int, url: String?, headers: Map<String, String>,
                       body: JSONObject?, context: JSONObject?): HttpRequest =
    HttpRequest(method, url.orEmpty(), headers.toMutableMap(), body, context)

  fun get(url: String, body: JSONObject?, context: JSONObject?) = createRequest(Request.Method.GET, url, body, context)

  fun post(url: String, body: JSONObject?, context: JSONObject?) = createRequest(Request.Method.POST, url, body, context)

  fun put(url: String, body: JSONObject?, context: JSONObject?) = createRequest(Request.Method.PUT, url, body, context)

  fun patch(url: String, body: JSONObject?, context: JSONObject?) = createRequest(Request.Method.PATCH, url, body, context)

  fun delete(url: String, body: JSONObject?, context: JSONObject?) = createRequest(Request.Method.DELETE, url, body, context)

  companion object {
    // lazy is synchronized by default, so every thread gets the same client.
    private val client by lazy { CompassHttpClient() }

    /** The client; also starts sending the kept retries when the device comes online. */
    @JvmStatic
    fun getInstance(): CompassHttpClient {
      // Cheap after the first call: it returns early once registered in the app's context.
      HttpDispatch.listenForConnectivity()
      return client
    }
  }
}

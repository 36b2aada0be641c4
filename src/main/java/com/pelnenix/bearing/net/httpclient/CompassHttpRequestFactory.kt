/*
 * Attaches the standard header set to outgoing requests and passes it, with the method, url, body
 * and context, to a subclass's factory, which builds the concrete HttpRequest. Subclasses supply
 * only factory, and callers go through createRequest. The user agent, device id and access token
 * are read from shared singletons on each call, so later changes to them apply to the next
 * request.
 */
package com.pelnenix.bearing.net.httpclient

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper
import com.pelnenix.bearing.client.model.User
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale

@Suppress("NewApi")
abstract class CompassHttpRequestFactory {
  protected abstract fun factory(method: Int, url: String?, headers: Map<String, String>,
                        body: JSONObject?, context: JSONObject?): HttpRequest



  /**
   * Creates a new HttpRequest from url and body using options from this factory
   */
  fun createRequest(method: Int, url: String, body: JSONObject?,
                    context: JSONObject?): HttpRequest {


    val headers = HashMap<String, String>()
    headers["User-Agent"] = WebServiceClientHelper.getInstance().userAgent()
    headers["Udid"] = "${WebServiceClientHelper.getInstance().deviceUdid}"
    headers["Accept"] = "application/json"
    headers["Cache-Control"] = "no-cache"
    headers["PelneNix-Release"] = HttpHeaders.PELNENIX_RELEASE_VALUE

    val accessToken = User.getInstance().accessToken
    // The Access-Token header is sent only when a token exists, so requests made without a token
    // carry no such header.
    if (!accessToken.isNullOrEmpty()) {
      headers["Access-Token"] = accessToken
    }

    // Turns the Java locale form into a hyphenated tag, for example en_US becomes en-US.
    headers["Accept-Language"] = Locale.getDefault().toString().replace("_", "-")
    headers["Accept-Encoding"] = "gzip"

    return factory(method, url, headers, body, context)
  }

  /**
   * Unpacks the details into the four-argument overload, so both entry points send the same
   * headers.
   */
  fun createRequest(details: HttpRequestDetails): HttpRequest {
    return createRequest(details.httpMethod(), details.url(), details.body(), details.context())
  }
}

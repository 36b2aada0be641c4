package com.pelnenix.bearing.net.httpclient

import com.pelnenix.bearing.client.global.service.HubError
import org.json.JSONObject

/**
 * What an [HttpRequest] came back with: the reply's JSON, or the error. [statusCode] is the HTTP
 * status, 0 when no reply arrived.
 */
sealed class HttpResult(val statusCode: Int)

/** A 2xx reply; [json] is null when its body was empty. */
class JsonHttpResult(statusCode: Int, val json: JSONObject?) : HttpResult(statusCode)

/**
 * statusCode is the reply's status, even for a 2xx whose body was not JSON; 0 when no reply came.
 */
class ErrorHttpResult(statusCode: Int, val error: HubError) : HttpResult(statusCode)

package com.pelnenix.bearing.net.httpclient

/**
 * A 2xx reply as [NetworkQueue.CallbackRequest] delivers it: [result] is the body as text.
 */
class CallbackResponse(@JvmField val statusCode: Int, @JvmField val headers: HttpHeaders, @JvmField val result: Any?)

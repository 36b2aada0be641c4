package com.pelnenix.bearing.net.httpclient

import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.net.response.Result

/**
 * What [CompassSyncVolleyClient] returns: the parsed reply, or the error with its status.
 */
class CompassHttpResult(val result: Result?, val statusCode: Int, val hubError: HubError?, val headers: HttpHeaders)

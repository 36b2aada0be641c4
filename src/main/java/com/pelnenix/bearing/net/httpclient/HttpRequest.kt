package com.pelnenix.bearing.net.httpclient

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.RequestFuture
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.global.service.HubError.HubErrorCode
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONException
import org.json.JSONObject

/**
 * One request to the web API, made by [CompassHttpClient]. Either wait for it on a worker thread
 * ([waitForResponse]) or [dispatch] it; a [retryable] request that could not reach the server is
 * kept and sent again once the device is online.
 */
class HttpRequest(private val method: Int, private val url: String, private val headers: MutableMap<String, String>,
                  private val body: JSONObject?, private val context: JSONObject?) : HttpRequestDetails {

  /**
   * HIGH lets Volley take this request ahead of NORMAL ones still waiting in the queue.
   */
  private var priority = Request.Priority.NORMAL
  /**
   * Null until retryable() is called; it goes to HttpDispatch on dispatch(), and waitForResponse()
   * never uses it.
   */
  private var retryEventOid: String? = null

  override fun httpMethod() = method

  override fun url() = url

  override fun body() = body

  override fun context() = context

  /** The headers to send, open to changes until the request goes out. */
  fun headers(): MutableMap<String, String> = headers

  fun setHighPriority() {
    priority = Request.Priority.HIGH
  }

  /** Keeps the request for the event [eventOid] when it fails to reach the server; null keeps nothing. */
  fun retryable(eventOid: String?) {
    retryEventOid = eventOid
  }

  /**
   * Sends the request in the background, in order with the other dispatched requests; a new
   * instance of [callbackClass] gets the result on the main thread.
   */
  fun dispatch(callbackClass: Class<out HttpDispatch.Callback>?) {
    HttpDispatch.dispatch(this, callbackClass, retryEventOid)
  }

  /** Sends the request and blocks until the reply (or the timeout); never on the main thread. */
  fun waitForResponse(): HttpResult {
    // Checked first so an offline device fails at once, with status 0, instead of waiting out the
    // timeout.
    if (!NetworkAvailabilityCheck.isOnline()) {
      return errorResult(0, HubErrorCode.DEVICE_OFFLINE, "The device is offline", NoConnectionError())
    }
    // The future is both listener and error listener, so either a reply or a VolleyError completes
    // it.
    val future = RequestFuture.newFuture<CallbackResponse>()
    val request = NetworkQueue.CallbackRequest(method, url, body?.toString(), future, future).also {
      it.addAllHeaders(headers)
      it.priorityLevel = priority
      // Each reply comes from the network; the queue's NoCache would store nothing anyway.
      it.setShouldCache(false)
      // One attempt, no retries and no backoff growth: after 8000 ms Volley gives a TimeoutError.
      it.retryPolicy = DefaultRetryPolicy(TIMEOUT_MS, 0, 1f)
    }
    NetworkQueue.getInstance().addToRequestQueue(request)
    return try {
      // One millisecond past Volley's own timeout, so Volley's TimeoutError normally arrives
      // before this wait gives up.
      val response = future.get(TIMEOUT_MS + 1L, TimeUnit.MILLISECONDS)
      // A missing body reads as empty text, which yields a JsonHttpResult with null json rather
      // than an error.
      val text = response.result?.toString().orEmpty()
      try {
        JsonHttpResult(response.statusCode, if (text.isBlank()) null else JSONObject(text))
      } catch (e: JSONException) {
        // A body that is not a JSON object keeps the reply's status but becomes an error.
        errorResult(response.statusCode, HubErrorCode.ERROR_PROCESSING_ITEM, "Unreadable reply from $url", VolleyError(e))
      }
    } catch (e: ExecutionException) {
      // Volley's failures arrive as the future's cause; any other cause is wrapped so the mapping
      // below always sees a VolleyError.
      errorResult(e.cause as? VolleyError ?: VolleyError(e.cause))
    } catch (e: TimeoutException) {
      errorResult(TimeoutError())
    } catch (e: InterruptedException) {
      errorResult(VolleyError(e))
    }
  }

  private fun errorResult(error: VolleyError): ErrorHttpResult {
    // 0 when no response arrived, as for a timeout or no connection.
    val status = error.networkResponse?.statusCode ?: 0
    val code = when {
      // Checked before the status, so a failure with no reply maps to NETWORK_REQUEST_TIMEOUT even
      // with status 0.
      error is TimeoutError || error is NoConnectionError -> HubErrorCode.NETWORK_REQUEST_TIMEOUT
      status == 401 || status == 403 -> HubErrorCode.UNAUTHORIZED_REQUEST
      status == 404 -> HubErrorCode.ITEM_NOT_FOUND
      status == 408 -> HubErrorCode.NETWORK_REQUEST_TIMEOUT
      status == 504 -> HubErrorCode.GATEWAY_TIMEOUT
      else -> HubErrorCode.ERROR_PROCESSING_ITEM
    }
    // The server explains a refusal in the "message" of its JSON body.
    val serverMessage = error.networkResponse?.data?.let {
      try {
        JSONObject(String(it, Charsets.UTF_8)).optString("message")
      } catch (e: JSONException) {
        null
      }
    }
    // Message order: the server's non-empty "message", then the exception's message, then a fixed
    // text naming the URL.
    return errorResult(status, code, serverMessage?.ifEmpty { null } ?: error.localizedMessage ?: "Request to $url failed", error)
  }

  private fun errorResult(status: Int, code: HubErrorCode, message: String, exception: Exception) =
    ErrorHttpResult(status, HubError().apply {
      statusCode = code
      hubErrorMessage = message
      this.exception = exception
    })

  companion object {
    // Shared by Volley's socket timeout and the future's wait, which adds 1 ms.
    private const val TIMEOUT_MS = 8000
  }
}

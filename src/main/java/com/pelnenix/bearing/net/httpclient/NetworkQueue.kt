package com.pelnenix.bearing.net.httpclient

import com.android.volley.ExecutorDelivery
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.NoCache
import java.nio.charset.Charset
import java.util.concurrent.Executor

/**
 * The app's one Volley queue. Every request goes out through [OkHttpStack]; replies are handed
 * over on the network thread, since the callers wait on futures (a wait on the main thread would
 * never see a reply posted to it).
 */
class NetworkQueue private constructor() {

  /**
   * No cache and four network threads; delivery runs inline on the network thread, never posted to
   * the main thread.
   */
  private val requestQueue = RequestQueue(NoCache(), BasicNetwork(OkHttpStack()), 4,
    ExecutorDelivery(Executor { it.run() })).apply { start() }

  fun addToRequestQueue(request: Request<*>) {
    requestQueue.add(request)
  }

  /**
   * A request whose body is text (JSON) and whose 2xx reply comes back as a [CallbackResponse].
   */
  class CallbackRequest(method: Int, url: String, private val body: String?,
                        private val listener: Response.Listener<CallbackResponse>,
                        errorListener: Response.ErrorListener) : Request<CallbackResponse>(method, url, errorListener) {
    /**
     * The caller's entries are copied in, so later changes to the caller's map don't reach this
     * request.
     */
    private val headers = HashMap<String, String>()
    var priorityLevel = Priority.NORMAL

    fun addAllHeaders(headers: Map<String, String>) {
      this.headers.putAll(headers)
    }

    override fun getHeaders(): Map<String, String> = headers

    override fun getPriority(): Priority = priorityLevel

    override fun getBodyContentType() = "application/json; charset=utf-8"

    /**
     * An empty body is sent as none, the same as a null one.
     */
    override fun getBody(): ByteArray? = body?.takeIf { it.isNotEmpty() }?.toByteArray(Charsets.UTF_8)

    override fun parseNetworkResponse(response: NetworkResponse): Response<CallbackResponse> {
      // The charset the reply declares, or UTF-8 when it names none.
      val charset = Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8"))
      val text = String(response.data ?: ByteArray(0), charset)
      // A null cache entry: nothing is stored. Volley sends non-2xx replies to the error listener
      // before this point.
      return Response.success(CallbackResponse(response.statusCode, HttpHeaders(response.headers ?: emptyMap()), text), null)
    }

    override fun deliverResponse(response: CallbackResponse) {
      listener.onResponse(response)
    }
  }

  /** A GET whose reply is taken as bytes (images and other files). */
  class CCBinaryRequest(url: String, private val listener: Response.Listener<ByteArray>,
                        errorListener: Response.ErrorListener) : Request<ByteArray>(Method.GET, url, errorListener) {
    /**
     * A missing body yields an empty array, never null.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> =
      Response.success(response.data ?: ByteArray(0), null)

    override fun deliverResponse(response: ByteArray) {
      listener.onResponse(response)
    }
  }

  companion object {
    @Volatile
    private var instance: NetworkQueue? = null

    @JvmStatic
    fun getInstance(): NetworkQueue = instance ?: synchronized(this) {
      instance ?: NetworkQueue().also { instance = it }
    }
  }
}

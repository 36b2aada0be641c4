/*
 * A Volley HTTP stack that runs each request through OkHttp with certificate transparency checks.
 * The interceptor is built once per stack, covering the hosts of the environment named in
 * resources. Each call derives a client from the shared base client, adds that interceptor and
 * applies the Volley request's timeout to the call and to the connect, read and write phases.
 * Failures are logged and rethrown unchanged.
 */
package com.pelnenix.bearing.net.httpclient

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.toolbox.BaseHttpStack
import com.android.volley.toolbox.HttpResponse
import com.babylon.certificatetransparency.CTLogger
import com.babylon.certificatetransparency.VerificationResult
import com.babylon.certificatetransparency.certificateTransparencyInterceptor
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.util.CCLogger
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class OkHttpStack : BaseHttpStack() {

  private val transparencyInterceptor = certificateTransparencyInterceptor {
    val hosts = CertificateTransparencyUtil.getHosts(ApplicationDelegate.getContext().getString(R.string.cc_environment))
    for (host in hosts) includeHost(host)
    // The logger ignores every verification result, so nothing is logged for each host.
    setLogger(object : CTLogger {
      override fun log(host: String, result: VerificationResult) {
      }
    })
  }

  private val client = OkHttpClient.Builder().build()

  /**
   * Execute a request
   *
   * Rethrow any errors
   */
  @Throws(IOException::class, AuthFailureError::class)
  override fun executeRequest(request: Request<*>, additionalHeaders: Map<String, String>?): HttpResponse {
    // Volley's timeout is in milliseconds; for example, 2500 gives a 2.5 second limit on the whole
    // call and on each phase.
    val timeOut = request.timeoutMs.toLong()
    return try {
      // build a new client with particular interceptors
      val client = client.newBuilder().apply {
        addNetworkInterceptor(transparencyInterceptor)
        callTimeout(timeOut, TimeUnit.MILLISECONDS)
        connectTimeout(timeOut, TimeUnit.MILLISECONDS)
        readTimeout(timeOut, TimeUnit.MILLISECONDS)
        writeTimeout(timeOut, TimeUnit.MILLISECONDS)
      }.build()

      // build okhttp request
      val httpRequest: okhttp3.Request = toRequest(request, additionalHeaders)
      toResponse(client.newCall(httpRequest).execute())
    } catch (e: Exception) {
      CCLogger.error(TAG, "executeRequest", "Error converting request $request to OkHttpClient", e)
      throw e
    }
  }

  companion object {
    private const val TAG = "OkHttpStack"
  }
}

package com.pelnenix.bearing.net.httpclient

import com.android.volley.Header
import com.android.volley.Request
import com.android.volley.toolbox.HttpResponse
import java.util.zip.GZIPInputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The Volley request as an OkHttp request: its URL, headers (with Volley's own [additionalHeaders]),
 * method and body.
 */
fun toRequest(request: Request<*>, additionalHeaders: Map<String, String>?): okhttp3.Request {
  val builder = okhttp3.Request.Builder().url(request.url)
  (request.headers + (additionalHeaders ?: emptyMap())).forEach { (name, value) -> builder.header(name, value) }
  val body = request.body?.toRequestBody(request.bodyContentType.toMediaTypeOrNull())
  // OkHttp requires a body for POST, PUT and PATCH, so a missing one becomes an empty body with no
  // content type.
  val emptyBody = ByteArray(0).toRequestBody(null)
  // A method not listed here is sent as POST when it has a body, otherwise as GET.
  when (request.method) {
    Request.Method.GET -> builder.get()
    Request.Method.POST -> builder.post(body ?: emptyBody)
    Request.Method.PUT -> builder.put(body ?: emptyBody)
    Request.Method.PATCH -> builder.patch(body ?: emptyBody)
    Request.Method.DELETE -> builder.delete(body)
    Request.Method.HEAD -> builder.head()
    Request.Method.OPTIONS -> builder.method("OPTIONS", null)
    Request.Method.TRACE -> builder.method("TRACE", null)
    else -> if (body != null) builder.post(body) else builder.get()
  }
  return builder.build()
}

/**
 * The OkHttp reply as Volley's. The request asks for gzip itself, so OkHttp leaves a gzipped body
 * as it came; it is unpacked here.
 */
fun toResponse(response: okhttp3.Response): HttpResponse {
  val gzipped = "gzip".equals(response.header("Content-Encoding"), ignoreCase = true)
  // Once the body is unpacked, the gzip Content-Encoding and the packed Content-Length no longer
  // hold, so both are dropped.
  val headers = response.headers
    .filterNot { gzipped && (it.first.equals("Content-Encoding", true) || it.first.equals("Content-Length", true)) }
    .map { Header(it.first, it.second) }
  val body = response.body
  val content = body?.byteStream()?.let { if (gzipped) GZIPInputStream(it) else it }
  // -1 tells Volley the length is unknown, which is always true of an unpacked body.
  val length = if (gzipped || body == null) -1 else body.contentLength().toInt()
  return HttpResponse(response.code, headers, length, content)
}

// Stand-in for com.babylon.certificatetransparency, which is not served: the same calls, handed on
// to the served com.appmattus.certificatetransparency package, which does the checking.
package com.babylon.certificatetransparency

import okhttp3.Interceptor

typealias CTLogger = com.appmattus.certificatetransparency.CTLogger

typealias VerificationResult = com.appmattus.certificatetransparency.VerificationResult

typealias CTInterceptorBuilder = com.appmattus.certificatetransparency.CTInterceptorBuilder

/** An OkHttp network interceptor checking certificate transparency for the hosts [init] includes. */
fun certificateTransparencyInterceptor(init: CTInterceptorBuilder.() -> Unit = {}): Interceptor =
  com.appmattus.certificatetransparency.certificateTransparencyInterceptor(init)

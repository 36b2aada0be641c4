package com.pelnenix.bearing.net.httpclient

import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import kotlinx.coroutines.withContext

/**
 * A dispatch callback whose work on the result runs in the background, followed (on success) by a
 * step on the main thread.
 */
abstract class AsyncDispatchCallback : HttpDispatch.Callback() {

  open fun onBackgroundComplete(details: HttpRequestDetails, result: JsonHttpResult) {
  }

  open fun onPostExecuteComplete(details: HttpRequestDetails, result: JsonHttpResult) {
  }

  open fun onBackgroundError(details: HttpRequestDetails, errorResult: ErrorHttpResult) {
  }

  /**
   * HttpDispatch calls this on the main thread; the work moves to the background here.
   */
  override fun onComplete(details: HttpRequestDetails, result: JsonHttpResult, retried: Boolean) {
    work(javaClass.simpleName) {
      onBackgroundComplete(details, result)
      // Runs only after onBackgroundComplete returns normally.
      withContext(Dispatchers.Main) {
        onPostExecuteComplete(details, result)
      }
    }
  }

  /**
   * There is no main-thread step after an error.
   */
  override fun onError(details: HttpRequestDetails, result: ErrorHttpResult, retried: Boolean) {
    work(javaClass.simpleName) {
      onBackgroundError(details, result)
    }
  }
}

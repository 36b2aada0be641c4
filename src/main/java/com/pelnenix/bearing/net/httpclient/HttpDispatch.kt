package com.pelnenix.bearing.net.httpclient

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.service.HubError.HubErrorCode
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Sends dispatched requests one at a time, in the order they were dispatched, and hands each
 * result to a new instance of the request's [Callback] on the main thread. A retryable request
 * that did not reach the server is kept in [HttpRetryContentProvider] and sent again, oldest
 * first, once the device is online (then its callback hears of it with retried set).
 */
object HttpDispatch {

  open class Callback {
    open fun onComplete(details: HttpRequestDetails, result: JsonHttpResult, retried: Boolean) {
    }

    open fun onError(details: HttpRequestDetails, result: ErrorHttpResult, retried: Boolean) {
    }
  }

  /**
   * Only these codes count as not having reached the server; any other error ends the request for
   * good.
   */
  private val RETRY_ON = setOf(HubErrorCode.DEVICE_OFFLINE, HubErrorCode.NETWORK_REQUEST_TIMEOUT, HubErrorCode.GATEWAY_TIMEOUT)

  /**
   * One thread gives the one-at-a-time, in-order sending, and resends share this queue with new
   * sends.
   */
  private val sender = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Only events kept for in this process; after a restart, older kept requests are reached only
   * through the selected event.
   */
  private val eventsWithRetries: MutableSet<String> = ConcurrentHashMap.newKeySet()
  /**
   * The context the receiver was registered in, so registration happens once.
   */
  private var listeningIn: Context? = null

  private val connectivityReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (NetworkAvailabilityCheck.isOnline()) {
        sendPendingRequests()
        com.pelnenix.bearing.client.account.CheckAccessTokenExpiry.checkWhileOnline()
      }
    }
  }

  fun dispatch(request: HttpRequest, callbackClass: Class<out Callback>?, retryEventOid: String?) {
    sender.execute {
      // The first failure still reaches the callback with retried false, before the request is
      // kept.
      val result = send(request, callbackClass, false)
      // Without an event oid a failed request is never kept.
      if (retryEventOid != null && shouldRetry(result)) {
        keep(retryEventOid, request, callbackClass)
      }
    }
  }

  /**
   * Listens, in the app's context, for the device coming online, and sends what is pending now if
   * it is online already.
   */
  @Synchronized
  fun listenForConnectivity() {
    val context = ApplicationDelegate.getContext()
    // @Synchronized stops two callers from both registering the receiver.
    if (listeningIn === context) return
    listeningIn = context
    context.registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    if (NetworkAvailabilityCheck.isOnline()) {
      sendPendingRequests()
    }
  }

  /** Sends again the kept requests of the selected event and of those kept for since the start. */
  private fun sendPendingRequests() {
    // Runs on the sender, so resends queue behind requests already dispatched.
    sender.execute {
      (eventsWithRetries + listOfNotNull(Event.getSelectedEventOid())).forEach { eventOid ->
        sendPendingRequests(eventOid)
      }
    }
  }

  private fun sendPendingRequests(eventOid: String) {
    val resolver = ApplicationDelegate.getContext().contentResolver
    val uri = HttpRetryContentProvider.getUri(eventOid).build()
    // Sorted by created_at for oldest-first sending; a null cursor means nothing is sent.
    val pending = resolver.query(uri, null, null, null, "created_at")?.use { cursor ->
      generateSequence { if (cursor.moveToNext()) cursor else null }.map {
        KeptRequest(it.getString(it.getColumnIndexOrThrow("oid")), it.getInt(it.getColumnIndexOrThrow("method")),
          it.getString(it.getColumnIndexOrThrow("url")), it.getString(it.getColumnIndexOrThrow("body")),
          it.getString(it.getColumnIndexOrThrow("context")), it.getString(it.getColumnIndexOrThrow("callback")))
      }.toList()
    } ?: return
    for (kept in pending) {
      @Suppress("UNCHECKED_CAST")
      val callbackClass = kept.callback?.let { Class.forName(it) as Class<out Callback> }
      val result = send(CompassHttpClient.getInstance().createRequest(kept), callbackClass, true)
      // Still out of reach: this one and those after it wait for the next time.
      if (shouldRetry(result)) return
      // Any other result, success or a non-retryable error, removes the request.
      resolver.delete(uri, "oid = ?", arrayOf(kept.oid))
    }
    // Cleared only when every kept request went through; the early return leaves the event in the
    // set.
    eventsWithRetries.remove(eventOid)
  }

  private fun send(request: HttpRequest, callbackClass: Class<out Callback>?, retried: Boolean): HttpResult {
    val result = request.waitForResponse()
    if (callbackClass != null) {
      mainHandler.post {
        // A new instance for each result, so callback classes need a no-argument constructor and
        // keep no state between results.
        val callback = callbackClass.getDeclaredConstructor().newInstance()
        when (result) {
          is JsonHttpResult -> callback.onComplete(request, result, retried)
          is ErrorHttpResult -> callback.onError(request, result, retried)
        }
      }
    }
    return result
  }

  private fun shouldRetry(result: HttpResult) = result is ErrorHttpResult && result.error.statusCode in RETRY_ON

  private fun keep(eventOid: String, request: HttpRequest, callbackClass: Class<out Callback>?) {
    val values = ContentValues().apply {
      // A random oid, the key used to delete the row once it is sent.
      put("oid", UUID.randomUUID().toString())
      put("method", request.httpMethod())
      put("url", request.url())
      put("body", request.body()?.toString())
      put("context", request.context()?.toString())
      put("callback", callbackClass?.name)
      // created_at sets the resend order.
      put("created_at", System.currentTimeMillis())
    }
    ApplicationDelegate.getContext().contentResolver.insert(HttpRetryContentProvider.getUri(eventOid).build(), values)
    eventsWithRetries.add(eventOid)
  }

  /** A request as kept in [HttpRetryContentProvider]. */
  private class KeptRequest(val oid: String, private val method: Int, private val url: String, private val body: String?,
                            private val context: String?, val callback: String?) : HttpRequestDetails {
    override fun httpMethod() = method
    override fun url() = url
    override fun body() = body?.let { JSONObject(it) }
    override fun context() = context?.let { JSONObject(it) }
  }
}

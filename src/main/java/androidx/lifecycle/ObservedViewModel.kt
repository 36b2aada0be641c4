/*
 * Holds a screen's latest result in LiveData and flags itself when anything under the watched
 * content URI changes. The content observer is registered at construction on the main looper and
 * removed in onCleared. The local broadcast receiver is registered when observe is called while
 * the LiveData has no observers, and it is unregistered on clearing whenever a filter exists.
 * Subclasses push results with deliverResult, react through onContentChanged and
 * onBroadcastReceived, and opt into broadcasts by overriding getBroadcastIntentFilter.
 */
package androidx.lifecycle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.annotation.UiThread
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate

/**
 * The app's view model that holds one loaded result, watches [observedUri] for changes and, when a
 * subclass gives a filter, listens for local broadcasts. Screens observe the result through [observe].
 */
abstract class ObservedViewModel<T>(private val observedUri: Uri) : ViewModel() {

  var contentChanged: Boolean = false
  var enableReloadWhenContentChanged: Boolean = false

  private val result = MutableLiveData<T>()

  /**
   * Before the first deliverResult this reads null, even when T is non-nullable.
   */
  @Suppress("UNCHECKED_CAST")
  val data: T
    get() = result.value as T

  private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
    override fun onChange(selfChange: Boolean) = onContentChanged()
  }

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = onBroadcastReceived(context, intent)
  }

  private val filter: IntentFilter? by lazy { getBroadcastIntentFilter() }

  private val context: Context get() = ApplicationDelegate.getContext()

  init {
    // Passing true also reports changes to URIs beneath observedUri.
    context.contentResolver.registerContentObserver(observedUri, true, observer)
  }

  fun observe(owner: LifecycleOwner, observer: Observer<T>) {
    filter?.let { if (!result.hasObservers()) LocalBroadcastManager.getInstance(context).registerReceiver(receiver, it) }
    result.observe(owner, observer)
  }

  @UiThread
  open fun deliverResult(result: T) {
    this.result.value = result
  }

  open fun onContentChanged() {
    contentChanged = true
  }

  open fun getBroadcastIntentFilter(): IntentFilter? = null

  open fun onBroadcastReceived(context: Context, intent: Intent) {}

  override fun onCleared() {
    super.onCleared()
    context.contentResolver.unregisterContentObserver(observer)
    if (filter != null) LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
  }
}

/*
 * Keeps the locally stored event theme in step with the server's copy. sync fetches the theme JSON
 * with a blocking GET, and updateThemes diffs its colors and images sections against the saved
 * theme. Changed colors cause the new JSON to be saved, the cached copy refreshed and a
 * theme-updated local broadcast sent straight away. Image differences become a flow of per-image
 * download flows, merged and collected in a coroutine that writes each file through a .tmp copy
 * and a rename. When colors are unchanged, the save and broadcast wait until that collection
 * finishes normally with no file write failing and at least one image added, changed or removed.
 */
package com.pelnenix.bearing.client.eventguide.sync.themesync

import android.content.Intent
import android.os.Messenger
import android.text.TextUtils

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.RequestFuture
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Theme
import com.pelnenix.bearing.client.util.file.FilesystemUtil
import com.pelnenix.bearing.client.util.resource.BucketUtil
import com.pelnenix.bearing.client.util.resource.ResourceProxy
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.bearing.net.httpclient.NetworkQueue
import com.pelnenix.util.CCLogger
import com.pelnenix.util.JSONHelper
import com.pelnenix.util.coroutines.Dispatchers

import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flattenMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion

import org.json.JSONException
import org.json.JSONObject

/**
 * One instance is driven by the interrupt flag passed in. The flag is only read here, never reset,
 * so once it is set every later sync call throws InterruptedException before fetching.
 */
@FlowPreview
@ExperimentalCoroutinesApi
class ThemeSync constructor(private val interrupt: AtomicBoolean)
    : ISyncTask, CoroutineScope {

    companion object {
        private const val TAG = "ThemeSync"
    }

    /**
     * Handle of the image-download coroutine launched by updateThemes. interrupt cancels it and
     * clears the reference, and a later updateThemes call overwrites it.
     */
    private var job: Job? = null
    /**
     * Counts image keys that were added, changed or removed. It is reset to 0 when
     * compareAndUpdate is called and incremented as its flow is collected, so its value is final
     * only in the onCompletion handler of that collection.
     */
    private var changes: Int = 0

    /**
     * Rebuilt on each access and has no Job element, so coroutines launched from this scope have
     * no parent and can be stopped only through the stored job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + CoroutineName("ThemeSync")

    override fun sync(replyTo: Messenger?) {
        // Fails fast with InterruptedException if the shared flag is already set, before any
        // network call.
        checkInterrupt()
        getThemeFromServer(replyTo)
    }

    override fun sync() {
        sync(null)
    }

    /**
     * Only cancels and clears the download job; it leaves the shared flag as it is.
     */
    override fun interrupt() {
        job?.cancel("interrupted ThemeSync")
        job = null
    }

    /**
     * Called before the fetch and after every saved image. On a set flag it first cancels the
     * download job, then throws so the caller's work stops too.
     */
    fun checkInterrupt() {
        if (interrupt.get()) {
            interrupt()
            throw InterruptedException()
        }
    }

    private fun getThemeFromServer(replyTo: Messenger?) {
        val bearingThemeUri = CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_THEME).toString()

        // An empty URI means no theme endpoint can be built, yet the caller is still told the task
        // is done.
        if (TextUtils.isEmpty(bearingThemeUri)) {
            SyncTaskHelper.sendDoneMessage(this, replyTo)
            return
        }

        // Blocks the calling thread until the response arrives. Any result that isn't a
        // JsonHttpResult leaves the stored theme untouched.
        val result = CompassHttpClient.getInstance().get(bearingThemeUri, null, null).waitForResponse()
        if (result is JsonHttpResult) {
            updateThemes(result.json)
        }
        // Sent as soon as updateThemes returns, which can be before the launched image downloads
        // have finished.
        SyncTaskHelper.sendDoneMessage(this, replyTo)
    }

    private fun updateThemes(newThemeJson: JSONObject?) {
        newThemeJson ?: return
        // Read before anything is saved, so both comparisons diff against the theme as it stood
        // before this sync.
        val oldThemeJson = Theme.getThemeAsJson()
        //check for new and changed theme colors first.
        val colorsChanged = didThemeColorsChange(
            getAllThemedColors(oldThemeJson),
            getAllThemedColors(newThemeJson)
        )

        // Captured by the collector and onCompletion. Any file write that throws sets it false,
        // which blocks the deferred save.
        var imagesSaved = true
        job = launch {
            //download new and changed icons in the background.
            compareAndUpdate(
                getAllThemedImages(oldThemeJson),
                getAllThemedImages(newThemeJson)
            )
                .filterNotNull()
                .flattenMerge()
                .onCompletion {
                    // Exceptions other than InterruptedException are logged. A null cause means
                    // the flow finished normally.
                    if (it is Exception && it !is InterruptedException) {
                        CCLogger.error(
                            TAG, "updateThemes",
                            "themesync failed", it
                        )
                    }
                    //colors unchanged but images changed: save the new theme once they are all saved
                    if (it == null && imagesSaved && !colorsChanged && changes > 0) {
                        // The colorsChanged case is excluded because that branch already saved and
                        // broadcast. Example: colors are identical and one icon uri changed, and
                        // its file is written without error; changes is 1, so the theme is saved
                        // here.
                        saveTheme(newThemeJson)
                        Theme.refreshCachedThemeJson()
                        LocalBroadcastManager
                            .getInstance(ApplicationDelegate.getContext())
                            .sendBroadcast(Intent("com.pelnenix.themeUpdated"))
                    }
                }
                .collect { (data, path) ->
                    try {
                        // Writing to a .tmp file and then renaming keeps a partly written image
                        // from replacing the existing file at path. The rename's boolean result is
                        // not checked.
                        FilesystemUtil.bufferedSaveDataToFile(data, "$path.tmp")
                        File("$path.tmp").renameTo(File(path))
                    } catch (e: Exception) {
                        CCLogger.error(TAG, "updateThemes", "failed to save $path", e)
                        imagesSaved = false
                    }

                    // Polls the shared flag after each image, so an interrupt stops further
                    // downloads between files.
                    runInterruptible {
                        checkInterrupt()
                    }
                }
        }

        //save the new theme.
        if (colorsChanged) {
            // Runs right after launch returns, without waiting for images. A color change is
            // therefore saved and broadcast even while downloads are still running or if they
            // later fail.
            saveTheme(newThemeJson)
            Theme.refreshCachedThemeJson()
            LocalBroadcastManager
                .getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(Intent("com.pelnenix.themeUpdated"))
        }
    }

    /**
     * Overwrites the JSON column of the existing event theme record. A failing save is logged
     * without the exception and is not rethrown.
     */
    internal fun saveTheme(themeJson: JSONObject?) {
        val dbTheme = Theme.getEventTheme()
        dbTheme.setColThemeJson(themeJson.toString())
        try {
            dbTheme.save()
        } catch (e: Exception) {
            CCLogger.error(TAG, "saveTheme", "failed to save new theme!")
        }
    }

    /**
     * Returns theme.images, or null when the JSON, its theme object or the images object is
     * missing or is not an object.
     */
    private fun getAllThemedImages(rawThemeJson: JSONObject?): JSONObject? {
        if (rawThemeJson == null) return null
        var images: JSONObject? = null
        try {
            rawThemeJson.optJSONObject("theme")?.let {
                images = it.optJSONObject("images")
            }
        } catch (e: JSONException) {
            CCLogger.error(ResourceProxy::class.java, "getDrawableAssetJsonForKey", "failed to parse. $e")
            return null
        }
        return images
    }

    /**
     * Same lookup as getAllThemedImages, but for theme.colors.
     */
    private fun getAllThemedColors(rawThemeJson: JSONObject?): JSONObject? {
        if (rawThemeJson == null) return null
        var colors: JSONObject? = null
        try {
            rawThemeJson.optJSONObject("theme")?.let {
                colors = it.optJSONObject("colors")
            }
        } catch (e: JSONException) {
            CCLogger.error(ResourceProxy::class.java, "getColorJsonForKey", "failed to parse. $e")
            return null
        }
        return colors
    }

    /**
     * A missing colors section on either side counts as a change. Keys from both sides are merged
     * so that additions and removals are both caught. Each value is read with optJSONObject, so
     * entries that aren't JSON objects read as null on both sides and compare as unchanged.
     * Example: old primary and new primary with differing content give IMAGE_CHANGED, so the
     * result is true.
     */
    private fun didThemeColorsChange(jsonA: JSONObject?, jsonB: JSONObject?): Boolean {
        jsonA ?: return true
        jsonB ?: return true
        val allkeys = HashSet<String>()
        val aIter = jsonA.keys()
        val bIter = jsonB.keys()
        while(aIter.hasNext()) {
            allkeys.add(aIter.next())
        }
        while(bIter.hasNext()) {
            allkeys.add(bIter.next())
        }
        for (key in allkeys) {
            val colA = jsonA.optJSONObject(key)
            val colB = jsonB.optJSONObject(key)
            val comparison = compare(colA, colB)
            //we don't care which kind of change it is. as long as there is SOME kind of change.
            if (comparison != ThemeComparisonResult.NO_CHANGE) {
                return true
            }
        }
        return false //no changes.
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun compareAndUpdate(jsonA: JSONObject?, jsonB: JSONObject?): Flow<Flow<Pair<ByteArray, String>>?> {
        // Keys from both sides are unioned, so a key present on only one side still gets compared.
        // A null section contributes no keys.
        val allkeys = HashSet<String>()
        addKeys(jsonA, allkeys)
        addKeys(jsonB, allkeys)
        var comparison: ThemeComparisonResult
        // Reset at the moment of the call, while increments happen only as the returned cold flow
        // is collected.
        changes = 0

        // Each emitted element is a download flow for one image, or null when enqueueImage
        // declines it. The collector filters out the nulls.
        return flow<Flow<Pair<ByteArray, String>>?> {
            for (key in allkeys) {
                val imgA = jsonA?.optJSONObject(key)
                val imgB = jsonB?.optJSONObject(key)
                comparison = compare(imgA, imgB)
                when (comparison) {
                    // Removed images are deleted locally and emit nothing, but they still count as
                    // changes. Example: old has the key logo and new does not, so changes becomes
                    // 1 with no download.
                    ThemeComparisonResult.IMAGE_REMOVED -> {
                        changes++
                        removeImage(imgA)
                    }
                    // The old file is deleted, but only if it is marked custom, before the new
                    // download is emitted.
                    ThemeComparisonResult.IMAGE_CHANGED -> {
                        changes++
                        removeImage(imgA)
                        emit(enqueueImage(imgB))
                    }
                    ThemeComparisonResult.NEW_IMAGE -> {
                        changes++
                        emit(enqueueImage(imgB))
                    }
                    //unchanged.  do nothing
                    else -> {}
                }
            }
        }
    }

    /**
     * Returns null when the local path or the parsed bucket URL is empty, or when the temp file
     * can't be set up. The parent directories and the empty .tmp file are created right away,
     * before the returned flow is collected. The download itself starts only on collection.
     */
    internal fun enqueueImage(imageJson: JSONObject?): Flow<Pair<ByteArray, String>>? {
        imageJson ?: return null
        val path = FilesystemUtil.getFullLocalPathFor(imageJson.optString("path"))
        val bucketUrl = BucketUtil.parseBucketFlag(imageJson.optString("uri"))
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(bucketUrl)) {
            val tempPath = "$path.tmp"
            val file = File(tempPath)
            if (file.parentFile == null) {
                CCLogger.error(
                    TAG, "enqueueImage", "failed to get local file. " +
                        "File will not be downloaded. tempPath=$tempPath"
                )
                return null
            }
            file.parentFile?.mkdirs()
            try {
                file.createNewFile()
            } catch (e: IOException) {
                CCLogger.error(
                    TAG, "enqueueImage", "failed to create temp file. " +
                        "File will not be downloaded. tempPath=$tempPath"
                )
                return null
            }

            // The blocking wait below runs upstream on Dispatchers.IO via flowOn, and flattenMerge
            // collects several of these flows concurrently.
            return flow<Pair<ByteArray, String>> {
                val future: RequestFuture<ByteArray> = RequestFuture.newFuture()
                val request = NetworkQueue.CCBinaryRequest(
                    bucketUrl, future, future
                )
                // Volley DefaultRetryPolicy arguments: 8000 ms per attempt, 0 retries and a
                // backoff multiplier of 1.
                request.setRetryPolicy(DefaultRetryPolicy(8000, 0, 1f))
                //queue the download
                NetworkQueue.getInstance().addToRequestQueue(request)

                var data: ByteArray?
                try {
                    // Waits one millisecond longer than the single 8000 ms request attempt.
                    data = future.get(8001, TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    // Any failure leaves data null. Exception types other than those listed are
                    // not logged.
                    data = null
                    when (e) {
                        is TimeoutException -> {
                            CCLogger.error(TAG, "enqueueImage", "request for asset timed out", e)
                        }
                        is InterruptedException,
                        is ExecutionException -> {
                            CCLogger.error(TAG, "enqueueImage", "request for asset failed", e)
                        }
                    }
                }
                // A failed download emits nothing, so the collector never writes the file and
                // imagesSaved stays true.
                if (data != null) {
                    // Emits the final path; the collector adds the .tmp suffix itself.
                    emit(Pair(data, path))
                }
            }
                .flowOn(Dispatchers.IO)
        }
        return null
    }

    /**
     * Deletes the local file only when the image's custom flag is true. A missing or non-boolean
     * flag counts as false, so such images stay on disk.
     */
    internal fun removeImage(imageJson: JSONObject?) {
        imageJson ?: return
        var custom: Boolean = false
        try {
            custom = imageJson.getBoolean("custom")
        } catch (e: JSONException) {
            CCLogger.warn(
                TAG,
                "removeImage: failed to detect if icon is custom.  assuming not." +
                    "  json=$imageJson"
            )
        }
        if (!custom) return
        val imagePath = imageJson.optString("path")
        if (TextUtils.isEmpty(imagePath)) return
        val file = File(FilesystemUtil.getFullLocalPathFor(imagePath))
        if (file.exists()) {
            CCLogger.verbose(TAG, "removeImage: ", "deleted icon at $imagePath")
            if (!file.delete()) {
                CCLogger.warn(TAG, "removeImage", "Failed to delete asset at path $imagePath")
            }
        }
    }

    private fun addKeys(keySource: JSONObject?, allKeys: MutableSet<String>) {
        keySource ?: return
        allKeys.addAll(keySource.keys().asSequence())
    }

    /**
     * Compare [valueA] to [valueB].
     */
    fun compare(valueA: JSONObject?, valueB: JSONObject?): ThemeComparisonResult {
        // Null checks decide first: both null is NO_CHANGE, only A null is NEW_IMAGE, and only B
        // null is IMAGE_REMOVED. Two objects are IMAGE_CHANGED unless JSONHelper.jsonEquals
        // reports them equal.
        return when {
            valueA == null && valueB == null -> ThemeComparisonResult.NO_CHANGE
            valueA != null -> when {
                valueB == null -> ThemeComparisonResult.IMAGE_REMOVED
                JSONHelper.jsonEquals(valueA, valueB) -> ThemeComparisonResult.NO_CHANGE
                else -> ThemeComparisonResult.IMAGE_CHANGED
            }
            else -> ThemeComparisonResult.NEW_IMAGE
        }
    }

    /**
     * Used for both image and color diffs. didThemeColorsChange only checks for anything other
     * than NO_CHANGE.
     */
    enum class ThemeComparisonResult {
        NO_CHANGE,
        NEW_IMAGE,
        IMAGE_CHANGED,
        IMAGE_REMOVED
    }
}

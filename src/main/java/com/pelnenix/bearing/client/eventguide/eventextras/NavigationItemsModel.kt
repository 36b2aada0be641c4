package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.view.util.ColorSetter
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import java.util.Observable
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

/**
 * This is a base class that can build sub navigation items to be displayed in a list. Subclasses
 * can override functions for the specifics of the list.
 *
 */
abstract class NavigationItemsModel(protected val resources: Resources, protected var event: Event) : Observable(), CoroutineScope {
    /**
     * Zero until finishPopulatingItems has stored an array, since data starts null.
     */
    val count: Int
        get() = data?.length() ?: 0

    private var data: JSONArray? = null
    abstract val sectionTitle: String?

    private val scope = CoroutineScope(
        Dispatchers.Main + SupervisorJob() + CoroutineName("Navigation items coroutine scope")
    )

    /**
     * Delegates to the private scope, so a subclass's launch runs on Main and is cancelled by
     * onStop.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    companion object {
        private val TAG: String = NavigationItemsModel::class.java.simpleName
    }

    abstract fun bindHeaderView(
        inflater: LayoutInflater, convertView: View?,
        parent: ViewGroup, colorSetter: ColorSetter, expanded: Boolean
    ): View

    @get:LayoutRes
    abstract val headerViewLayoutRes: Int
    open fun setAccessibilityInfo(isExpanded: Boolean, convertView: View) {

    }

    open fun onExpanded() {
        // do nothing
    }

    open fun onCollapsed() {
        // do nothing
    }

    open val expandedState: Boolean
        get() = true

    protected open class Builder {
        /*
         * Array to contain all builder list items.
         */
        val data: JSONArray = JSONArray()

        protected fun createListItem(title: String, nxurl: String, addItem: Boolean): JSONObject {
            val listItem = JSONObject()
            listItem.put("title", title)

            // An empty url is stored as is; only a non-empty one goes through CompassUriBuilder.
            val nxurlParsed = if (nxurl.isNotEmpty()) {
                val builder = CompassUriBuilder()
                builder.encodedPath(nxurl)
                builder.toString()
            } else {
                nxurl
            }

            listItem.put("nxurl", nxurlParsed)

            // With addItem false the object is returned without being appended, so the caller
            // decides where it goes.
            if (addItem) {
                data.put(listItem)
            }
            return listItem
        }

        fun buildListItem(title: String, res: Int, nxurl: String) {
            buildListItem(title, res, nxurl, true)
        }

        /*
         * Creates a JSONObject for the list item and, if requested, appends it to the end
         * of the list.
         *
         * @param title The string for the menu item title
         * @param res The resource id for the menu item icon
         * @param nxurl The url for the menu item action
         * @param pushItem Push this value (false if the caller will do something else with it)
         *
         * @return The JSONObject for the list item
         */
        fun buildListItem(
            title: String,
            res: Int,
            nxurl: String,
            pushItem: Boolean
        ): JSONObject {
            val listItem = createListItem(title, nxurl, pushItem)
            // On failure the item is still returned without "res_id"; if pushItem was true it is
            // already in the list.
            try {
                listItem.put("res_id", res)
            } catch (e: JSONException) {
                CCLogger.error(TAG, "buildListItem", "encountered exception " + e.message)
            }

            return listItem
        }

        /*
         * Get the JSONArray representation of all items.
         */
        fun build(): JSONArray {
            // Returns the builder's own array, so later buildListItem calls on this builder change
            // it too.
            return data
        }
    }

    open fun onStop() {
        // A cancelled scope cannot be restarted: pending loads are dropped and later launches
        // never run.
        scope.cancel()
    }

    protected open fun populateItems() {
        scope.launch {
            // The builder is made on IO; the result is applied back on Main, so data and observer
            // calls stay on one thread.
            val itemsBuilder = withContext(Dispatchers.IO) { populateItemsBuilder() }
            finishPopulatingItems(itemsBuilder)
        }
    }

    protected open fun finishPopulatingItems(builder: Builder) {
        data = builder.build()
        // Observable.notifyObservers does nothing unless the changed flag is set first.
        setChanged()
        notifyObservers()
    }

    protected abstract fun populateItemsBuilder(): Builder
    open fun getItem(position: Int): JSONObject? {
        var item: JSONObject? = null
        try {
            // Returns null when nothing is loaded yet; an out-of-range position or a non-object
            // entry throws, is logged and also gives null.
            item = data?.getJSONObject(position)
        } catch (e: JSONException) {
            CCLogger.error(javaClass, "getItem", "encountered exception " + e.message)
        }

        return item
    }
}

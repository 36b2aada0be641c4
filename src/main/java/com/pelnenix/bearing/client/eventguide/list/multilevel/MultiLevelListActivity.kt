/*
 * Builds the list screen from the intent's extras and makes this activity both the context and the
 * callback of a loader handler. It then starts the handler's loader. Results come back through
 * onLoaderResult and onLoaderReset, which swap the rows in the adapter's data source. Tapping a
 * row follows the url field of that row's JSON as an nx link.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel

import android.os.Bundle
import android.widget.ListView
import android.widget.TextView
import androidx.loader.app.LoaderManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback
import com.pelnenix.bearing.client.global.controller.AViewController
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter
import com.pelnenix.bearing.client.model.ListTemplate
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType
import org.json.JSONObject

/**
 * A level of a multi-level list (nx://customList?listName=name[&listLevel=n&variable=value...]):
 * the rows of the named list template's level, in sections; a row opens its link (the next level
 * or a detail).
 */
class MultiLevelListActivity : AViewController(), FTSCallback {

    private lateinit var handler: MLLLoaderHandler
    private var adapter: SectionedListDataSourceAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        val extras = intent.extras ?: Bundle()
        handler = MLLLoaderHandler(this, this, extras, ListTemplate.forName(extras.getString("listName")))
        // A title extra takes precedence over the template's title.
        title = extras.getString("title") ?: handler.listTitle
        val list = layoutInflater.inflate(R.layout.view_list, findViewById(R.id.container), true).findViewById<ListView>(android.R.id.list)
        list.emptyView = findViewById<TextView>(android.R.id.empty).apply { setText(R.string.lists_empty_message) }
        // The safe cast leaves adapter null if the handler returns another type, and then the
        // loader callbacks below do nothing.
        adapter = handler.getAdapter(this, false) as? SectionedListDataSourceAdapter
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val url = (list.getItemAtPosition(position) as? JSONObject)?.optString("url").orEmpty()
            // A row without a url, or one that is not a JSONObject, does nothing when tapped.
            if (url.isNotEmpty()) startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(this, url))
        }
        // Without a model no loader starts, so the list stays on its empty view. initLoader reuses
        // a loader the LoaderManager already holds under this id instead of creating a new one.
        if (handler.model != null) LoaderManager.getInstance(this).initLoader(handler.loaderID, null, handler)
    }

    override fun onStart() {
        super.onStart()
        val parameterMap = TrackedParameterMap()
        parameterMap[TrackedParameterType.VIEW_TITLE] = title?.toString()
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, intent.extras, parameterMap)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onLoaderResult(result: Any?) {
        // A result that is not a List makes the cast give null, which is passed on the same way a
        // reset passes null.
        adapter?.dataSource?.swapRows(result as? List<JSONObject>)
    }

    override fun onLoaderReset() {
        adapter?.dataSource?.swapRows(null)
    }
}

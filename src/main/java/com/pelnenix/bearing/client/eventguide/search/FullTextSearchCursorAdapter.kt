/*
 * Binds full-text search rows from a cursor to list items grouped under section headers. Each
 * row's title comes straight from the cursor, while the subtitle and image are filled in later by
 * a coroutine that loads the matching organization, person or session by oid off the main
 * dispatcher. Each view's tag holds a map that keeps both the cached view holder and that view's
 * most recent lookup Job, so a rebind can cancel the stale lookup. Section headers turn the group
 * column's value into a plural display name.
 */
package com.pelnenix.bearing.client.eventguide.search

import android.content.Context
import android.database.Cursor
import android.view.View
import android.view.ViewGroup
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.controller.SectionCursorAdapter
import com.pelnenix.bearing.client.model.Asset
import com.pelnenix.bearing.client.model.Organization
import com.pelnenix.bearing.client.model.Person
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.EntityMetadata
import com.pelnenix.bearing.client.util.ImageLoader
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * List Adapter for full-text searching
 */
class FullTextSearchCursorAdapter(context: Context?, cursor: Cursor?, headerLayout: Int, groupColumn: Int, coroutineScope: CoroutineScope
) : SectionCursorAdapter(context, cursor, headerLayout, groupColumn), CoroutineScope by coroutineScope {

    /**
     * Only inflates the row; the holder and content are set up later in bindView.
     */
    override fun newView(context: Context?, cursor: Cursor?, parent: ViewGroup?): View {
        return layoutInflater.inflate(R.layout.list_item_search_entry, parent, false)
    }

    override fun bindView(view: View?, context: Context?, cursor: Cursor?) {
        // With no view there is nothing to bind or cache, so no lookup starts.
        if (view == null) {
            return
        }
        //the view tag is a map that caches the view holder
        val tagMap = view.tag as? MutableMap<String, Any?>
                ?: with(LinkedHashMap<String, Any?>()) {
                    // A view whose tag is not a map gets a new map, which replaces that tag.
                    view.tag = this
                    this
                }

        // Reuses the holder stored in the tag map, or builds one once and stores it for later
        // binds.
        val viewHolder: FullTextSearchViewHolder = when (val viewHolder = tagMap[VIEW_HOLDER]) {
            is FullTextSearchViewHolder -> {
                viewHolder
            }
            else -> {
                FullTextSearchViewHolder(view).also {
                    tagMap[VIEW_HOLDER] = it
                }
            }
        }

        //unpack our cursor:
        val entityType = cursor?.getString(1)
        // A null cursor leaves all three values null, so the when below takes its else branch and
        // no lookup is done.
        val oid = cursor?.getString(2)
        val text = cursor?.getString(3)

        // Resets the parts a recycled view may still show from its previous row, before the lookup
        // fills them in.
        with(viewHolder) {
            title?.text = text
            subtitle?.visibility = View.GONE
            image?.setImageDrawable(null)
        }

        // The lookup runs in this adapter's scope; one still running for the row a recycled view
        // showed before is cancelled, so it can't overwrite this row.
        (tagMap[LOOKUP] as? Job)?.cancel()
        tagMap[LOOKUP] = launch {
            // Each branch yields a subtitle-to-image-URL pair; an unknown type or a missing record
            // ends the coroutine, so the row keeps only its title.
            val (subtitleText, thumbnailUrl) = when(entityType) {
                "organizations" -> {
                    val organization: Organization = withContext(Dispatchers.Default) { SyncObject.findFirstByOid(Organization::class.java, oid) } ?: return@launch
                    val subtitleText : String? = organization.locationName?.takeIf { it.isNotEmpty() }
                    val mainAsset = organization.imageMainAsset()
                    // Prefers the thumbnail and falls back to the full asset URL when it is null
                    // or empty; with no asset the URL is null and no image loads.
                    subtitleText to (if (!mainAsset?.thumbnailUrl.isNullOrEmpty()) {
                        mainAsset?.thumbnailUrl
                    } else {
                        mainAsset?.assetUrl
                    })
                }
                "people" -> {
                    val person: Person = withContext(Dispatchers.Default){ SyncObject.findFirstByOid(Person::class.java, oid) } ?: return@launch
                    // For example, title "Chair" with no organization gives "Chair"; if both are
                    // empty the joined "" becomes null and the subtitle stays hidden.
                    val subtitleText : String? = listOf(person.title, person.organization).filter { it.isNullOrEmpty().not() }.joinToString(", ").takeIf { it.isNotEmpty() }
                    val mainAsset = person.imageMainAsset()
                    subtitleText to (if (!mainAsset?.thumbnailUrl.isNullOrEmpty()) {
                        mainAsset?.thumbnailUrl
                    } else {
                        mainAsset?.assetUrl
                    })
                }
                "activities" -> {
                    val session: Session = withContext(Dispatchers.Default) { SyncObject.findFirstByOid(Session::class.java, oid) } ?: return@launch
                    val subtitleText : String? = session.locationName?.takeIf { it.isNotEmpty() }
                    val mainAsset : Asset? = session.imageMainAsset()
                    subtitleText to (if (!mainAsset?.thumbnailUrl.isNullOrEmpty()) {
                        mainAsset?.thumbnailUrl
                    } else {
                        mainAsset?.assetUrl
                    })
                }
                else -> return@launch
            }

            // Runs after withContext returns, back in the adapter scope's own context; a null
            // subtitle leaves the view hidden.
            subtitleText?.let {
                viewHolder.subtitle?.run {
                    this.text = subtitleText
                    visibility = View.VISIBLE
                }
            }
            thumbnailUrl?.let {
                viewHolder.image?.let { ImageLoader.loadImage(it, thumbnailUrl) }
            }
        }
    }

    /**
     * The group column's value is passed as a table name and shown as that entity's plural display
     * name.
     */
    override fun formatGroup(group: String): String {
        return EntityMetadata.pluralDisplayNameForTableName(group)
    }

    companion object {
        /**
         * Keys into the per-view tag map for the cached holder and the running lookup Job.
         */
        private const val VIEW_HOLDER = "view_holder"
        private const val LOOKUP = "lookup"
    }
}

/*
 * Keeps the active schedule filters as a map from filter key to the set of selected oids. The map
 * is seeded from an intent Uri's query parameters and then changed through the add and remove
 * calls. Three outputs read from the map: getFilterQueryString rebuilds a Uri that carries only
 * the filter parameters and also drives equals and hashCode, buildFilterQuery turns the map into
 * an SQL selection with matching arguments, and FilterNames looks up display names for a banner.
 * The speaker filter is stored under "speaker_oid" but is read from and written to the Uri as
 * "person_oid". The bookmarked filter holds only a marker value and adds no selection arguments.
 */
package com.pelnenix.bearing.client.eventguide.schedule

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Person
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.Tag
import com.pelnenix.bearing.client.model.Track
import java.util.Collections

class ScheduleFilter {

    private val intentData: Uri

    /**
     * mutableMapOf keeps insertion order, which fixes the order of query parameters, SQL clauses
     * and names. A key only ever holds a non-empty set, because removeFilter drops sets that
     * become empty, so hasFilter() means at least one filter is active.
     */
    private val filterMap: MutableMap<String, MutableSet<String>> = mutableMapOf()

    /**
     * Builds the schedule filter from an intent's data string.
     *
     * @param intentDataString a non-null string, parsed into a [Uri] to read the filter parameters from.
     */
    constructor(intentDataString: String) : this(Uri.parse(intentDataString))

    /**
     * @param intentData a non-null [Uri]. Its query parameters identify the applied filters.
     */
    constructor(intentData: Uri) {
        this.intentData = intentData
        // getQueryParameters returns every value of a repeated parameter, so
        // "?track_oid=a&track_oid=b" yields [a, b], and duplicates collapse in the hash set. For
        // the bookmarked parameter, any value turns the filter on, so "bookmarked=false" enables
        // it too.
        var values: Collection<String>? = intentData.getQueryParameters(BOOKMARKED_FILTER)
        if (values?.isNotEmpty() == true) {
            filterMap[BOOKMARKED_FILTER] = hashSetOf(TRUE)
        }
        values = intentData.getQueryParameters(INTENT_URL_PARAM_PERSON_OID)
        if (values?.isNotEmpty() == true) {
            // The person_oid values are stored under the speaker key, so the SQL clause built
            // later uses the speaker_oid column.
            filterMap[SPEAKER_FILTER] = values.toHashSet()
        }
        values = intentData.getQueryParameters(INTENT_URL_PARAM_TRACK_OID)
        if (values?.isNotEmpty() == true) {
            filterMap[TRACK_FILTER] = values.toHashSet()
        }
        values = intentData.getQueryParameters(INTENT_URL_PARAM_TAG_OID)
        if (values?.isNotEmpty() == true) {
            filterMap[TAG_FILTER] = values.toHashSet()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ScheduleFilter) return false
        // Equality compares only the rebuilt filter query, so two filters with different
        // non-filter parameters are equal, and hashCode is taken from the same query.
        return TextUtils.equals(other.getFilterQueryString(), getFilterQueryString())
    }

    override fun hashCode(): Int {
        return getFilterQueryString().hashCode()
    }

    /**
     * @return a non-null [String] of the intent data whose query only contains the filter related
     * parameters.
     */
    fun getFilterQueryString(): String {
        // buildUpon keeps the scheme, authority, path and fragment. clearQuery then drops every
        // parameter, including those unrelated to filtering, before the filter parameters are
        // appended again.
        val uriBuilder = intentData.buildUpon()
        uriBuilder.clearQuery()
        // Parameters follow map insertion order, so speaker s1 added before bookmarked gives
        // "?person_oid=s1&bookmarked=true", and the same filters added in the other order give a
        // different string.
        filterMap.forEach { (name, values) ->
            val key = if (name == SPEAKER_FILTER) INTENT_URL_PARAM_PERSON_OID else name
            if (key == BOOKMARKED_FILTER) {
                uriBuilder.appendQueryParameter(key, TRUE)
            } else {
                values.forEach { value -> uriBuilder.appendQueryParameter(key, value) }
            }
        }
        return uriBuilder.toString()
    }

    fun hasFilter(): Boolean = filterMap.isNotEmpty()

    fun hasFilter(filterKey: String): Boolean = filterMap.containsKey(filterKey)

    /**
     * Returns false when the key has no filter at all.
     */
    fun hasOidInFilter(filterKey: String, oid: String): Boolean = filterMap[filterKey]?.contains(oid) == true

    fun getOidCountForFilter(filterKey: String): Int {
        return filterMap[filterKey].orEmpty().count()
    }

    fun clearAllFilter() {
        filterMap.clear()
    }

    fun addFilter(filterKey: String, filterOid: String) {
        // The bookmarked filter ignores filterOid and always stores the single marker, so adding
        // it twice changes nothing.
        if (filterKey == BOOKMARKED_FILTER) {
            filterMap[filterKey] = hashSetOf(TRUE)
        } else {
            if (filterMap.containsKey(filterKey)) {
                filterMap[filterKey]?.add(filterOid)
            } else {
                filterMap[filterKey] = hashSetOf(filterOid)
            }
        }
    }

    fun addBookmarkedFilter() {
        addFilter(BOOKMARKED_FILTER, TRUE)
    }

    /**
     * Passing null for a non-bookmarked key removes nothing. Removing an oid from a key that has
     * no filter is also a no-op.
     */
    fun removeFilter(filterKey: String, filterOid: String?) {
        if (filterKey == BOOKMARKED_FILTER) {
            filterMap.remove(BOOKMARKED_FILTER)
        } else {
            filterMap[filterKey]?.remove(filterOid)
            // Dropping an emptied set keeps hasFilter() and the SQL from seeing a key with no
            // values, which would otherwise produce "IN ()".
            if (filterMap[filterKey]?.size == 0) {
                filterMap.remove(filterKey)
            }
        }
    }

    fun removeBookmarkedFilter() {
        removeFilter(BOOKMARKED_FILTER, null)
    }

    /**
     * Builds the database filter, appending its clauses joined by " AND " to the selection for the
     * query, and loading the values into a list for adding to the selection arguments.
     *
     * @param selectionBuilder      The builder to which the filter query is added. Not null.
     * @param selectionArgsList     The list to which the filter arguments are added.  Not null.
     */
    fun buildFilterQuery(selectionBuilder: StringBuilder, selectionArgsList: MutableList<String>) {
        // Each key becomes one clause whose key is used as the column name, for example track {a,
        // b} plus bookmarked gives "track_oid IN (?, ?) AND bookmark_oid IS NOT NULL". An empty
        // map appends an empty string.
        selectionBuilder.append(filterMap.map { (key, values) ->
            if (key == BOOKMARKED_FILTER) {
                "bookmark_oid IS NOT NULL"
            } else {
                "$key IN (${values.joinToString(", ") { "?" }})"
            }
        }.joinToString(" AND "))
        // Arguments are added in the same map and set order as the placeholders above, and the
        // bookmarked key is skipped because it has none, so the nth "?" lines up with the nth
        // argument.
        filterMap.filterKeys { key -> key != BOOKMARKED_FILTER }.forEach { (_, values) ->
            selectionArgsList.addAll(values)
        }
    }

    /**
     * Each call builds a new FilterNames that queries the database immediately, so it reflects
     * only the filters active at that moment.
     */
    fun getFilterNames(): FilterNames {
        return FilterNames()
    }

    inner class FilterNames {

        private val nameMap: Map<String, List<String>>

        init {
            // For each key, the records are fetched by oid and their names are kept, with nulls
            // dropped and the rest sorted. Oids that match no record simply contribute no name.
            nameMap = filterMap.flatMap { (key, values) ->
                val namesSequence = when (key) {
                    BOOKMARKED_FILTER -> {
                        emptyList<String?>().asSequence()
                    }
                    SPEAKER_FILTER -> {
                        SyncObject.findByCriteria(Person::class.java, Person.COL_OID, values.toList())
                                .asSequence().map { it.name }
                    }
                    TRACK_FILTER -> {
                        SyncObject.findByCriteria(Track::class.java, Track.COL_OID, values.toList())
                                .asSequence().map(Track::name)
                    }
                    TAG_FILTER -> {
                        SyncObject.findByCriteria(Tag::class.java, Tag.COL_OID, values.toList()).asSequence().map(Tag::name)
                    }
                    else -> null
                }
                // A key with no lookup branch gets a null sequence here and is left out of
                // nameMap. The bookmarked key is kept with an empty list, which the banner relies
                // on.
                namesSequence?.run { listOf(key to filterNotNull().sorted().toList()).asSequence() }
                        ?: emptySequence()
            }.toMap()
        }

        fun getFilterBannerText(): String {
            // The bookmarked entry contributes the localized bookmark text and every other key
            // contributes its names, all joined in map order, for example "<bookmark text>, Alpha,
            // Beta".
            return nameMap.flatMap { (key, values) ->
                if (key == BOOKMARKED_FILTER) {
                    sequenceOf(BOOKMARK_TEXT)
                } else {
                    values.asSequence()
                }
            }.joinToString(", ")
        }

        fun getDisplayNameByFilterKey(filterKey: String): String {
            // Returns an empty string for a key with no names, including bookmarked, whose list is
            // always empty.
            return nameMap[filterKey]?.joinToString(", ").orEmpty()
        }

    }

    companion object {

        private const val SPEAKER_FILTER = "speaker_oid"
        private const val TRACK_FILTER = "track_oid"
        private const val TAG_FILTER = "tag_oid"
        private const val BOOKMARKED_FILTER = "bookmarked"
        private const val INTENT_URL_PARAM_PERSON_OID = "person_oid"
        private const val INTENT_URL_PARAM_TRACK_OID = "track_oid"
        private const val INTENT_URL_PARAM_TAG_OID = "tag_oid"
        // Stand-in oid stored for the bookmarked filter
        private const val TRUE = "true"

        /**
         * The string is resolved through the application context on first use rather than when the
         * class loads.
         */
        private val BOOKMARK_TEXT: String by lazy { ApplicationDelegate.getContext().getString(R.string.schedule_filter_bookmarked) }
        /**
         * Maps each list-style filter key to the SQL that loads its selectable options. Tags are
         * limited to those tagged on activities, and speakers are limited to presenters whose
         * group restriction is absent or accessible. The bookmarked key has no entry.
         */
        @JvmField
        val QUERY_MAP: Map<String, String> = Collections.unmodifiableMap(mapOf(
                TAG_FILTER to """select tags.oid as oid, tags.name as name from tags where tags.oid in (select tag_oid from taggings where entity_table_name = 'activities') order by tags.name collate nocase asc, tags.oid collate nocase asc;""",
                TRACK_FILTER to """select tracks.oid as oid, tracks.color as icon, tracks.name as name from tracks order by tracks.name collate nocase asc, tracks.oid collate nocase asc;""",
                SPEAKER_FILTER to """select people.oid as oid, people.display_name as name, people.first_name as firstName, people.last_name as lastName, people.suffix as suffix, coalesce(nullif(people.display_name, ''), people.last_name) as sort_display_last_name, coalesce(nullif(people.display_name, ''), people.first_name) as sort_display_first_name, assets.asset_url as asset_url, assets.asset_path as asset_path from people left outer join assets on assets.entity_record_oid = people.oid and assets.entity_table_name = 'people' and assets.asset_type = 'IMAGE_MAIN' LEFT OUTER JOIN (SELECT entity_record_oid, COUNT(user_groups.oid) > 0 AS accessible FROM group_restrictions LEFT JOIN user_groups ON (group_restrictions.group_oid = user_groups.oid) WHERE entity_table_name = 'people' GROUP BY group_restrictions.entity_record_oid) group_restriction ON (people.oid = group_restriction.entity_record_oid) WHERE (group_restriction.accessible is null or group_restriction.accessible == 1) and people.oid in (select person_oid from presenters) order by coalesce(nullif(people.display_name, ''), people.first_name) collate nocase asc, coalesce(nullif(people.display_name, ''), people.last_name) collate nocase asc, people.oid collate nocase asc;"""
        ))

        @JvmStatic
        fun getCategoryName(context: Context, filterCategory: String): String {
            // Any key other than the four filter keys, such as "person_oid", yields an empty
            // string.
            return when (filterCategory) {
                TAG_FILTER -> context.getString(R.string.schedule_filter_tags)
                BOOKMARKED_FILTER -> context.getString(R.string.schedule_filter_bookmarked)
                TRACK_FILTER -> context.getString(R.string.schedule_filter_tracks)
                SPEAKER_FILTER -> context.getString(R.string.schedule_filter_speakers)
                else -> ""
            }
        }

    }

}

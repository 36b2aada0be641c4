package com.pelnenix.bearing.client.eventguide.search

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The state of a screen's search view, kept across recreation: the text being typed, the last
 * search submitted and whether the search view is open.
 */
@Parcelize
class SearchParcel(
    var ongoingSearch: CharSequence? = null,
    var submittedSearch: String = "",
    var isSearchExpanded: Boolean = false,
) : Parcelable

package com.pelnenix.bearing.client.eventguide.list

import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter

/**
 * A level of a multi-level list: its rows (a [JSONListAdapter]) in sections.
 */
class PagedListAdapter(
    activity: FragmentActivity,
    listAdapter: JSONListAdapter,
    sectionKey: String?,
    headerLayout: Int,
    headerTitleId: Int
) : SectionedListDataSourceAdapter(activity, listAdapter, sectionKey, headerLayout, headerTitleId)

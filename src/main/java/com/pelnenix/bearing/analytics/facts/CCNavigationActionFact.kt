/*
 * Builds a cc_navigation_action fact from plain strings, packing item type and ref into one
 * common-data object and context area, type and ref into another; context type and ref may be
 * null.
 */
package com.pelnenix.bearing.analytics.facts

import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

class CCNavigationActionFact(itemType: String,
                             itemRef: String,
                             contextArea: String,
                             contextType: String?,
                             contextRef: String?) : CoreAnalyticsFact(
        name = "cc_navigation_action",
        properties = mapOf(
                toProp("item", CCAnalyticsCommonData(type = itemType, ref = itemRef)),
                toProp("context", CCAnalyticsCommonData(contextArea, contextType, contextRef))
        )
)

/*
 * Describes a directory action as a cc_directory_action fact with action, item and context
 * properties; action defaults to download and context to a new common-data object.
 */
package com.pelnenix.bearing.analytics.facts

import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

class CCDirectoryActionFact(
        action: String = "download",
        item: CCDirectoryActionItem,
        context: CCAnalyticsCommonData = CCAnalyticsCommonData()
) : CoreAnalyticsFact(
        name = "cc_directory_action",
        properties = mapOf(
                toProp("action", action),
                toProp("item", item),
                toProp("context", context)
        )
) {
    /**
     * Lets a caller pass just the item by position, since the primary constructor's first
     * parameter is the action string.
     */
    constructor(item: CCDirectoryActionItem) : this(item = item, context = CCAnalyticsCommonData())

}

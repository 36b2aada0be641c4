/*
 * Builds a cc_user_action fact from an action name, an item that holds only its type, and a
 * context that holds the type, area, ref and external reference and source. Only ref, extRef and
 * extSource may be null.
 */
package com.pelnenix.bearing.analytics.facts

import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

class CCUserActionFact(action: String,
                       itemType: String,
                       contextType: String,
                       area: String,
                       ref: String?,
                       extRef: String?,
                       extSource : String?) : CoreAnalyticsFact(
        name = "cc_user_action",
        properties = mapOf(
                toProp("action", action),
                toProp("item", CCAnalyticsCommonData(type = itemType)),
                toProp("context", CCAnalyticsCommonData(
                        type = contextType,
                        contextArea = area,
                        ref = ref,
                        extRef = extRef,
                        extSource = extSource
                ))
        )
)

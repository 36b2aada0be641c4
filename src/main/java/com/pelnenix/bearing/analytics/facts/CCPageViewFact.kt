/*
 * Reports detail page views as cc_page_view facts, with the item's type, refs and source held in
 * one common-data object whose context area is detail. Callers use track, which keeps the last
 * page key in the companion and drops a report identical to the one before it.
 */
package com.pelnenix.bearing.analytics.facts

import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

class CCPageViewFact private constructor(itemType: String?,
                                         itemRef: String?,
                                         extRef: String?,
                                         extSource: String?) : CoreAnalyticsFact(
        name = "cc_page_view",
        properties = mapOf(
                toProp("item", CCAnalyticsCommonData(
                        contextArea = "detail",
                        type = itemType,
                        ref = itemRef,
                        extRef = extRef,
                        extSource = extSource
                ))
        )
) {
    /**
     * Data class equality compares all four fields, so two views that differ only in extSource
     * count as different pages.
     */
    private data class PageKey(
            val type: String?,
            val ref: String?,
            val extRef: String?,
            val extSource: String?)
    
    companion object {
        /**
         * Starts as null, so the first view is always tracked.
         */
        private var lastPageKey: PageKey? = null

        // Skips tracking when the same page is reported twice in a row
        @JvmStatic
        fun track(type: String?, ref: String?, extRef: String?, extSource: String?) {
            val key = PageKey(type, ref, extRef, extSource)
            if (key != lastPageKey) {
                // The key is stored even when both analytics flags are off and trackFact sends
                // nothing, so a repeat is still skipped.
                lastPageKey = key
                CCAnalyticsExtentions.trackFact { CCPageViewFact(type, ref, extRef, extSource) }
            }
        }
    }
}

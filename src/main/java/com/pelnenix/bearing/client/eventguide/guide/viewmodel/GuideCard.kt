/*
 * Describes one guide card: an id, a header, footer text, a footer click action and an ordered
 * list of content pieces. bindContentsToParent asks each piece, in the order added, to add its
 * views to one shared parent.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import android.view.ViewGroup

class GuideCard(
        val id: Int = View.NO_ID,
        val header: String = "",
        var footer: String = "",
        var footerAction: (View) -> Unit = { _ -> }
) {

    // Implementations add their own views to the given parent.
    interface BindableContent {
        fun bindToParent(parent: ViewGroup)
    }

    // All four padding values start at zero and can only be set from inside this class.
    var paddingTop = 0
        private set
    var paddingBottom = 0
        private set
    var paddingLeft = 0
        private set
    var paddingRight = 0
        private set

    val contents: MutableList<BindableContent> = mutableListOf()

    fun onFooterClick(view: View) {
        footerAction.invoke(view)
    }

    fun addContent(content: BindableContent) {
        contents.add(content)
    }

    fun bindContentsToParent(parent: ViewGroup) {
        contents.forEach { it.bindToParent(parent) }
    }

}

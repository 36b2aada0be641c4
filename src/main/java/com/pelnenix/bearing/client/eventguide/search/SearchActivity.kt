package com.pelnenix.bearing.client.eventguide.search

import android.os.Bundle
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.global.controller.AViewController

/**
 * The guide's search (nx://search[?query=...]): the full-text search with its search view open in
 * the toolbar; closing the search view leaves the screen.
 */
class SearchActivity : AViewController() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        // Only on first creation. After recreation the fragment manager restores the fragment, so
        // adding again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, FullTextSearchFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}

package com.pelnenix.bearing.client.global.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.ListFragment

/**
 * A list screen: its content is [specifyContentViewId] (a layout with a ListView android.R.id.list
 * and an empty view android.R.id.empty), and its data source is set up from its arguments.
 */
abstract class ABaseListViewFragment : ListFragment() {

    abstract fun setupDataSource(intentExtras: Bundle)

    @LayoutRes
    abstract fun specifyContentViewId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments an empty Bundle is passed, so setupDataSource never gets null. This
        // runs before the view exists.
        setupDataSource(arguments ?: Bundle())
    }

    /**
     * ListFragment looks for android.R.id.list in this view, so the layout must have it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(specifyContentViewId(), container, false)
}

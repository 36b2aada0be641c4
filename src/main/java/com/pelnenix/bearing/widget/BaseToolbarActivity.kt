package com.pelnenix.bearing.widget

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.pelnenix.bearing.R

/**
 * A screen with a toolbar as its action bar: the content view comes from [specifyContentViewId]
 * (a layout with R.id.toolbar and R.id.container), with an optional up button, a progress spinner
 * in the toolbar, and the fragments' search delegates told when a search view opens or closes.
 */
open class BaseToolbarActivity : AppCompatActivity() {

    /** Told when a collapsible search view of the menu expands or collapses. */
    interface ExpandSearchDelegate {
        fun onExpandSearchView(item: MenuItem)
        fun onCollapseSearchView()
    }

    /**
     * Delegates are held strongly, each at most once, until removeExpandSearchDelegate is called.
     */
    private val expandSearchDelegates = mutableListOf<ExpandSearchDelegate>()

    /**
     * Set only by the expand listeners below; stays false until an action view first expands.
     */
    var isSearchViewExpanded = false
        private set

    @LayoutRes
    open fun specifyContentViewId(): Int = R.layout.view_simple_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(specifyContentViewId())
        // A layout without R.id.toolbar keeps whatever action bar the theme gives.
        findViewById<Toolbar?>(R.id.toolbar)?.let { setSupportActionBar(it) }
    }

    fun showUpButton() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun addExpandSearchDelegate(delegate: ExpandSearchDelegate) {
        // Adding the same delegate twice does nothing, so it never hears one event twice.
        if (delegate !in expandSearchDelegates) expandSearchDelegates.add(delegate)
    }

    fun removeExpandSearchDelegate(delegate: ExpandSearchDelegate) {
        expandSearchDelegates.remove(delegate)
    }

    fun showProgressBarIndeterminateOnActionBar() {
        findViewById<View?>(R.id.toolbar_progress)?.visibility = View.VISIBLE
    }

    fun hideProgressBarIndeterminateOnActionBar() {
        findViewById<View?>(R.id.toolbar_progress)?.visibility = View.GONE
    }

    /** Menu items with a collapsible action view (search) report their state to the delegates. */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Runs on every menu preparation and replaces each item's listener, so items that appear
        // in a later menu are covered too.
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (item.actionView == null) continue
            item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    isSearchViewExpanded = true
                    // Iterates over a copy so a delegate may remove itself while being told.
                    expandSearchDelegates.toList().forEach { it.onExpandSearchView(item) }
                    // Returning true lets the action view expand; false would keep it closed.
                    return true
                }

                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    isSearchViewExpanded = false
                    expandSearchDelegates.toList().forEach { it.onCollapseSearchView() }
                    return true
                }
            })
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up button acts as back rather than navigating to a parent screen.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

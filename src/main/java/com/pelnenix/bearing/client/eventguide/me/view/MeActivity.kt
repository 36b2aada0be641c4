/*
 * Hosts the signed-in user's own screen: a data-bound header toolbar stands in for the action bar,
 * and a list fragment fills the container. The header's view model is rebuilt from the current
 * user on resume and whenever a local broadcast with action com.pelnenix.userUpdated arrives
 * between onStart and onStop, where the receiver is registered and unregistered. Header taps and
 * menu items switch between login and profile actions depending on whether the user is
 * authenticated.
 */
package com.pelnenix.bearing.client.eventguide.me.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeHeaderViewModel
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.databinding.ViewMeHeaderBinding
import com.pelnenix.bearing.widget.GuideActivity

class MeActivity : GuideActivity() {

    private var viewBinding: ViewMeHeaderBinding? = null
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideProgressBarIndeterminateOnActionBar()
        // The default action bar is hidden because initUserToolbar installs the header toolbar as
        // the support action bar.
        supportActionBar?.hide()
        initUserToolbar(MeHeaderViewModel(User.getInstance()))
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would stack a duplicate.
        savedInstanceState ?: supportFragmentManager.beginTransaction().replace(R.id.container, MeListFragment(), MeListFragment.ME_LIST_FRAGMENT_TAG).commit()
    }

    override fun onStart() {
        super.onStart()
        registerBroadcastReceiver()
    }

    override fun onResume() {
        // Refreshes the header so changes to the user show when returning; if there is no binding
        // yet, it is inflated instead.
        updateUserToolbar(MeHeaderViewModel(User.getInstance()))
        super.onResume()
    }

    override fun onStop() {
        unregisterBroadcastReceiver()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls return it rather than the launching one.
        setIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.me_header_menu, menu)
        // Authenticated users lose the login item, and anonymous users lose view, edit and logout.
        if (AuthenticationHelper.isAuthenticated()) {
            menu.findItem(R.id.action_login).isVisible = false
        } else {
            menu.findItem(R.id.action_view).isVisible = false
            menu.findItem(R.id.action_edit).isVisible = false
            menu.findItem(R.id.action_logout).isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit -> {
                showProfileSettings()
            }
            R.id.action_login -> {
                logIn()
            }
            R.id.action_logout -> {
                logOut()
            }
            R.id.action_view -> {
                showProfile(User.getInstance().oid)
            }
        }
        // Returns true for every item, even unmatched ones, so no selection falls through to
        // super.
        return true
    }

    private fun initUserToolbar(viewModel: MeHeaderViewModel) {
        // Inflated with no parent; the toolbar is attached below with addContentView.
        viewBinding = DataBindingUtil.inflate(layoutInflater, R.layout.view_me_header, null, false)
        viewBinding?.viewModel = viewModel
        val layoutParams = android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.WRAP_CONTENT)
        viewBinding?.let {
            it.ccUserToolbar?.let {
                // An anonymous user goes to login. An authenticated user visible on the selected
                // event's attendee list goes to their profile; otherwise the user goes to profile
                // settings.
                it.setOnClickListener {
                    if (AuthenticationHelper.isAuthenticated()) {
                        if (User.getInstance().isVisibleOnAttendeeList(Event.getSelectedEventOid())) {
                            showProfile(User.getInstance().oid)
                        } else {
                            showProfileSettings()
                        }
                    } else {
                        logIn()
                    }
                }
                addContentView(it, layoutParams)
                // Making the toolbar the support action bar is what lets the onCreateOptionsMenu
                // items appear in it.
                setSupportActionBar(it)
            }
        }
    }

    private fun updateUserToolbar(viewModel: MeHeaderViewModel) {
        viewBinding?.let {
            it.viewModel = viewModel
            // The menu is rebuilt because the authentication state that decides item visibility
            // may have changed.
            invalidateOptionsMenu()
        } ?: initUserToolbar(viewModel)
    }

    private fun registerBroadcastReceiver() {
        // The receiver is created once and reused across start and stop cycles.
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if ("com.pelnenix.userUpdated" == intent.action) {
                        updateUserToolbar(MeHeaderViewModel(User.getInstance()))
                    }
                }
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.pelnenix.userUpdated")
        // LocalBroadcastManager is kept per application, so this and the unregister call with the
        // activity context reach the same instance.
        val broadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
        receiver?.let {
            broadcastManager.registerReceiver(it, intentFilter)
        }
    }

    private fun unregisterBroadcastReceiver() {
        receiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
    }

    private fun showProfile(oid: String) {
        val uri = CompassUriBuilder().apply {
            encodedPath("nx://detail")
            appendQueryParameter("tableName", "attendees")
            appendQueryParameter("oid", oid)
        }
        startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(this, uri.toString()))
    }
}

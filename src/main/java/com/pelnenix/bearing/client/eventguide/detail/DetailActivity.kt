/*
 * Routes an incoming navigation URI to the matching detail screen: the URI's host and query
 * parameters choose a fragment for the container, or start a survey or map activity instead.
 * openFragment runs from onCreate and onNewIntent; its coroutine checks the group restriction on
 * Dispatchers.IO and then commits a replace transaction. isLoadingFinished and
 * shouldAddToBackStack are saved with the instance state so that a load cut short by recreation
 * runs again. While started, phones also listen for local broadcasts that switch orientation or
 * leave a survey, and onDestroy cancels any load still running.
 */
package com.pelnenix.bearing.client.eventguide.detail

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.ContactablePersonDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.LocationDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.OrganizationDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.PageDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.PersonDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailFragment
import com.pelnenix.bearing.client.eventguide.grouprestriction.RestrictedContentFragment
import com.pelnenix.bearing.client.eventguide.map.MapDispatchActivity
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.EditNotesFragment
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.MyNoteDetailFragment
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.GroupRestriction
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.navigation.NavigatorUrl
import com.pelnenix.bearing.widget.GuideActivity
import com.pelnenix.pollingsdk.client.SurveyHelper
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

/**
 * An activity presenting a single detail of an event's content, according to the provided intent.
 */
class DetailActivity : GuideActivity(), CoroutineScope by CoroutineScope(Dispatchers.Main) + SupervisorJob() + CoroutineName("DetailActivity") {

    /**
     * Set false when a load begins and true when its coroutine ends; onCreate uses the restored
     * value to decide whether the load must run again.
     */
    private var isLoadingFinished = false
    /**
     * The back-stack choice of the last load, reused when an unfinished load is restarted after
     * recreation.
     */
    private var shouldAddToBackStack = false
    /**
     * Built on the first registration and reused across later onStart/onStop cycles.
     */
    private var broadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On a fresh start both flags stay false, so the intent's screen opens without a
        // back-stack entry.
        savedInstanceState?.let {
            isLoadingFinished = it.getBoolean("isLoadingFinished")
            shouldAddToBackStack = it.getBoolean("shouldAddToBackStack")
        }

        // When the saved load had finished, the fragment manager restores the shown fragment on
        // its own, so loading again is not needed.
        if (!isLoadingFinished) {
            openFragment(intent, shouldAddToBackStack)
        }
    }

    override fun onStart() {
        super.onStart()
        // The receiver is registered only on non-tablets, so rotation toggling and leaving a
        // survey by broadcast apply only there.
        if (!isTablet) {
            registerBroadcastReceiver()
        }
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // Later reads of intent, including the one after recreation, must see the new intent; its
        // screen always goes on the back stack so that Back returns to the previous detail.
        intent = newIntent
        openFragment(newIntent, true)
    }

    /**
     * With no old fragment, oldNXUrl is null while nxUrl holds the intent's data string, so the
     * result is false and the new fragment loads; Kotlin's nullable equals would count two nulls
     * as equal.
     */
    private fun hasSameNXUrl(oldFrag : Fragment?, frag: Fragment) : Boolean {
        val oldNXUrl = oldFrag?.arguments?.getString("nxUrl")
        val nxUrl = frag.arguments?.getString("nxUrl")

        return oldNXUrl.equals(nxUrl)
    }

    private fun registerBroadcastReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = object : BroadcastReceiver() {

                override fun onReceive(context: Context?, intent: Intent?) {
                    val action = intent?.action
                    if (action == "com.pelnenix.detail.toggleRotation") {
                        // An extra of true allows landscape under user control; false or a missing
                        // extra pins the screen to portrait.
                        val isSurvey = intent!!.getBooleanExtra("keyRotationToggle", false)
                        requestedOrientation = if (isSurvey) {
                            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                        } else {
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        }
                    } else if (action == "com.pelnenix.detail.exitSurvey") {
                        // Leaving a survey behaves like the user pressing Back.
                        onBackPressed()
                    }
                }
            }
        }

        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        broadcastReceiver?.let {
            val intentFilter = IntentFilter("com.pelnenix.detail.toggleRotation")
            intentFilter.addAction("com.pelnenix.detail.exitSurvey")
            LocalBroadcastManager.getInstance(this).registerReceiver(it, intentFilter)
        }
    }

    private fun unregisterBroadcastReceiver() {
        broadcastReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
    }

    private fun openFragment(intent: Intent, addToBackStack: Boolean) {
        // Without a data URI there is nothing to route, and both flags are left as they were.
        if (intent.data == null) {
            return
        }

        isLoadingFinished = false
        shouldAddToBackStack = addToBackStack

        // tableName and oid are null when the URI lacks them, and they are passed unchecked to the
        // restriction check.
        val queryMap = NavigatorUrl.parseQueryParameters(intent.dataString)
        val tableName = queryMap["tableName"]
        val oid = queryMap["oid"]

        val host = intent.data?.host
        if (host.isNullOrEmpty()) {
            CCLogger.warn(DetailActivity::class.java, "openFragment : onPostExecute", "Intent host was null - returning from DetailActivity.")
            return
        }

        // The coroutine runs in the activity's Main scope; only the restriction and survey lookups
        // switch to IO.
        launch {
            var fragment: Fragment? = null

            val isAllowedToViewEntity = withContext(Dispatchers.IO) {
                GroupRestriction.isUserAllowedToViewEntity(tableName, oid)
            }

            // A denied entity shows the restricted-content fragment whatever the host or table.
            if (!isAllowedToViewEntity) {
                fragment = RestrictedContentFragment()
            }
            else if (host == getString(R.string.cc_data_host_detail) || host == getString(R.string.cc_data_host_person_detail)) {
                // An unknown table name leaves fragment null, so nothing new is shown, but the
                // load still counts as finished.
                when (tableName) {
                    "people" -> fragment = PersonDetailFragment()
                    "organizations" -> fragment = OrganizationDetailFragment()
                    "locations" -> fragment = LocationDetailFragment()
                    "pages" -> fragment = PageDetailFragment()
                    "activities" -> fragment = SessionDetailFragment()
                    "surveys" -> {
                        // Surveys open through SurveyHelper instead of a fragment, and the
                        // analytics event is logged only when a survey with this oid was found.
                        if (!oid.isNullOrEmpty()) {
                            val survey = withContext(Dispatchers.IO) {
                                SyncObject.findFirstByOid(Survey::class.java, oid)
                            }
                            val helper = SurveyHelper(survey, null, this@DetailActivity)
                            helper.launchSurvey()
                            survey?.let { AnalyticsEngine.logEventSurveyAction(Event.getSelectedEvent(), it, it.getAsString("entity_record_oid"), it.getAsString("entity_table_name")) }
                        }
                    }
                    "schedule_items" -> fragment = AppointmentDetailFragment()
                    "maps" -> {
                        // Maps are handed off to MapDispatchActivity with this intent's extras and
                        // URI.
                        val mapDispatchIntent = Intent(this@DetailActivity, MapDispatchActivity::class.java)
                        val mapExtras = intent.extras
                        if (mapExtras != null) {
                            mapDispatchIntent.putExtras(mapExtras)
                        }
                        mapDispatchIntent.data = intent.data
                        startActivity(mapDispatchIntent)

                        // With no detail fragment already shown, this activity would sit empty
                        // behind the map, so it closes.
                        if (supportFragmentManager.findFragmentById(R.id.container) == null)
                            finish()
                    }
                    "contacts", "attendees" -> fragment = ContactablePersonDetailFragment()
                }
            } else if (host == getString(R.string.cc_data_host_notes_detail)) {
                fragment = MyNoteDetailFragment()
            } else if (host == getString(R.string.cc_data_host_notes_edit)) {
                fragment = EditNotesFragment()
            }

            if (fragment != null) {
                val bundle = Bundle()
                // Arguments are layered: query parameters first, then intent extras overwrite
                // equal keys, so an extra named oid wins over the oid in the URI; nxUrl is written
                // last.
                for ((key, value) in queryMap) {
                    bundle.putString(key, value)
                }

                intent.extras?.let { bundle.putAll(it) }

                // Store the NX Url in the fragment's bundle so a repeated load can be detected
                bundle.putString("nxUrl", intent.dataString)
                fragment.setArguments(bundle)

                // The activity may have finished or been destroyed while the IO work ran, and no
                // transaction may start then.
                if (!supportFragmentManager.isDestroyed && !isFinishing) {
                    val oldFragment = supportFragmentManager.findFragmentById(R.id.container)
                    // Only load the fragment if the old fragment does not have the same NX URL
                    if (!hasSameNXUrl(oldFragment, fragment)) {
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.container, fragment, "detail_fragment_tag")
                        if (addToBackStack) {
                            transaction.addToBackStack(null)
                        }
                        // State may already be saved when the coroutine resumes; a plain commit
                        // would then throw, while this one does not.
                        transaction.commitAllowingStateLoss()
                    }
                }
            }

            // Reached after every branch that gets past the restriction check, including surveys,
            // maps and unknown tables.
            isLoadingFinished = true
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Close this activity if no fragment is shown when returning from this request
        if (requestCode == 2937 && supportFragmentManager.findFragmentById(R.id.container) == null) {
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isLoadingFinished", isLoadingFinished)
        outState.putBoolean("shouldAddToBackStack", shouldAddToBackStack)
    }

    override fun onStop() {
        super.onStop()
        // Paired with the registration in onStart; on tablets the receiver was never built, so
        // nothing happens.
        unregisterBroadcastReceiver()
    }

    @ExperimentalCoroutinesApi
    override fun onDestroy() {
        super.onDestroy()
        // Cancels the scope's SupervisorJob, so an openFragment coroutine still waiting on IO does
        // not resume after the activity is destroyed.
        cancel()
    }
}

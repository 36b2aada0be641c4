/*
 * Opens a survey by reading its "url", broadcasting that rotation may turn on, and putting a
 * SurveyFragment into the activity; the fragment shows a done button above a WebView that loads
 * that url. Both ways out, a launch that cannot show the page or a tap on done, go through exit,
 * which broadcasts rotation off and then the exit request, so the host screen undoes what
 * launchSurvey turned on. The fragment gets the url only from its arguments bundle, so a recreated
 * fragment can load it again.
 */
package com.pelnenix.pollingsdk.client

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.UserAccessTokenBridge
import com.pelnenix.bearing.client.model.UserExtensions

/**
 * Shows a survey or poll (its "url") over [activity]'s content, asking the screen to let it turn
 * to landscape while it shows ("com.pelnenix.detail.toggleRotation") and to leave it when done
 * ("com.pelnenix.detail.exitSurvey"). The app gives no [listener] of the answers.
 */
class SurveyHelper(private val survey: Survey?, @Suppress("UNUSED_PARAMETER") listener: Any?, private val activity: Activity) {

    fun launchSurvey() {
        val url = survey?.getAsString("url")
        val fragmentActivity = activity as? FragmentActivity
        // A null or empty url, or an activity without a support fragment manager, still leads to
        // exit after the toast, so the host screen is told to leave.
        if (url.isNullOrEmpty() || fragmentActivity == null) {
            Toast.makeText(activity, R.string.survey_unavailable, Toast.LENGTH_SHORT).show()
            exit(activity)
            return
        }
        broadcastRotation(activity, true)
        // Layouts from BaseToolbarActivity have R.id.container; any other activity gets the survey
        // over its whole content root.
        val containerId = if (activity.findViewById<View?>(R.id.container) != null) R.id.container else android.R.id.content
        // replace drops any fragments the container held, and commitAllowingStateLoss lets the
        // launch go through even after the activity has saved its state.
        fragmentActivity.supportFragmentManager.beginTransaction()
            .replace(containerId, SurveyFragment().apply { arguments = Bundle().apply { putString("url", url) } }, "survey")
            .commitAllowingStateLoss()
        activity.title = survey?.name
    }

    /** The survey's page, with a button to leave it; a page of the web API gets the user's access token. */
    class SurveyFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            LinearLayout(inflater.context).apply {
                orientation = LinearLayout.VERTICAL
                addView(Button(context).apply {
                    setText(R.string.survey_done)
                    setOnClickListener { exit(requireActivity()) }
                })
                addView(WebView(context).apply {
                    @Suppress("SetJavaScriptEnabled")
                    settings.javaScriptEnabled = true
                    // A default WebViewClient keeps the links the page follows inside this WebView
                    // rather than opening a browser.
                    webViewClient = WebViewClient()
                    addJavascriptInterface(UserAccessTokenBridge(), "UserAccessTokenBridge")
                    // Runs before loadUrl, so the cookies it sets are in place for the page's
                    // first request.
                    UserExtensions.addAccessTokenToCookies(Event.getSelectedEventOid(), HostProviderManager.baseUrl())
                    loadUrl(requireArguments().getString("url").orEmpty())
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
    }

    companion object {
        /**
         * The extra is true when a survey opens and false on exit.
         */
        private fun broadcastRotation(activity: Activity, isSurvey: Boolean) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(
                Intent("com.pelnenix.detail.toggleRotation").putExtra("keyRotationToggle", isSurvey))
        }

        private fun exit(activity: Activity) {
            broadcastRotation(activity, false)
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("com.pelnenix.detail.exitSurvey"))
        }
    }
}

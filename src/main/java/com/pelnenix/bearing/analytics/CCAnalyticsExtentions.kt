/*
 * Starts a core analytics library when either of two feature flags is on, and keeps its shared
 * base properties in step with the app's user and selected event. initialize builds base
 * properties from string resources, starts the library, then pushes the current user and event
 * oid. updateUser and updateEventOid can be called again later to refresh those properties.
 * trackFact takes a generator lambda so a fact is only built when a flag allows tracking, and in
 * single-fact mode only directory action facts are sent.
 */
package com.pelnenix.bearing.analytics

import android.app.Application
import android.content.Context

import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.facts.CCDirectoryActionFact
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.enabled
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.cvent.analytics.CoreAnalyticsAPI
import com.cvent.analytics.CoreAnalyticsConfig
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

object CCAnalyticsExtentions {
    internal fun initialize(application: Application, config: CoreAnalyticsConfig) {
        // Either flag starts the library, because single-fact mode still needs it running to send
        // directory actions.
        val isFactFeatureEnabled = ApplicationSettings.isFeatureEnabled("core_analytics_single_fact")
        if (ApplicationSettings.isFeatureEnabled("core_analytics_integration") ||
                isFactFeatureEnabled) {
            val baseCfg = CCBaseProperties(
                    environment = application.getString(R.string.cc_environment),
                    applicationOid = application.getString(R.string.cc_application_oid),
                    appVersion = application.getString(R.string.cc_release_version)
            )
            CoreAnalyticsAPI.initialize(
                    application = application,
                    config = config,
                    baseConfig = baseCfg
            )
            // Both of these check only core_analytics_integration, so with just the single-fact
            // flag on the base properties are not set.
            updateUser()
            updateEventOid(Event.getSelectedEventOid())
        }
    }

    @JvmStatic
    fun updateUser() {
        if (ApplicationSettings.isFeatureEnabled("core_analytics_integration")) {
            val user = User.getInstance()
            // A user who exists but is not authenticated gives false here, yet that user's
            // properties are still sent below.
            val hasUser = user != null && AuthenticationHelper.isAuthenticated()
            val userToProvide = user?.let {
                // takeIf turns blank strings into null, so an ident of "" is sent as null.
                CCUserProperties(
                        ident = it.getIdent().takeIf { it.isNotBlank() },
                        invitationExtRef = it.getInvitationExtRef().takeIf { !it.isNullOrBlank() },
                        invitationSource = it.getInvitationSource().takeIf { !it.isNullOrBlank() }
                )
            } ?: CCUserProperties.Empty

            CoreAnalyticsAPI.modifyBaseProperties(mapOf(
                    toProp("authentication_status", hasUser),
                    toProp("user", userToProvide)
            ))
        }
    }

    @JvmStatic
    fun updateEventOid(eventOid: String?) {
        if (ApplicationSettings.isFeatureEnabled("core_analytics_integration")) {
            // A null eventOid is passed through as it is.
            CoreAnalyticsAPI.modifyBaseProperties(mapOf(toProp("event_oid", eventOid)))

        }
    }

    @JvmStatic
    fun regenerateSessionId(context: Context) {
        if (ApplicationSettings.isFeatureEnabled("core_analytics_integration")) {
            CoreAnalyticsAPI.regenerateSessionId(context)
        }
    }

    @JvmStatic
    fun trackFact(factGenerator: () -> CoreAnalyticsFact) {
        if ("core_analytics_integration".enabled) {
            CoreAnalyticsAPI.trackFact(factGenerator())
        } else if ("core_analytics_single_fact".enabled) {
            // Only directory actions are tracked in single-fact mode
            factGenerator().let {
                // Any other fact type is built but dropped.
                if (it is CCDirectoryActionFact) {
                    CoreAnalyticsAPI.trackFact(it)
                }
            }
        }
    }

    /**
     * Uses the V3 analytics URL as the base URL, with publishing allowed.
     */
    @JvmStatic
    fun initialize(application: Application) {
        initialize(
                application = application,
                config = CoreAnalyticsConfig(
                        baseUrl = CompassUriBuilder(CompassUriBuilder.UrlType.V3_ANALYTICS).toString(),
                        allowPublishing = true
                )
        )
    }
}

/*
 * Wraps a MixpanelAPI instance behind the SharedTracker interface and passes each call through
 * unchanged. Every method locks the api object itself, so calls made through this wrapper from
 * different threads run one at a time. They are also serialized with any other code that locks the
 * same instance.
 */
package com.pelnenix.util.analytics

import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject

class MixpanelSharedTracker(private val api: MixpanelAPI) : SharedTracker {
    override fun registerSuperProperties(properties: JSONObject) {
        synchronized(api) { api.registerSuperProperties(properties) }
    }

    override fun unregisterSuperProperty(superPropertyName: String) {
        synchronized(api) { api.unregisterSuperProperty(superPropertyName) }
    }

    override fun track(eventName: String, properties: JSONObject) {
        synchronized(api) { api.track(eventName, properties) }
    }

    override fun identify(distinctId: String) {
        synchronized(api) { api.identify(distinctId) }
    }

    override fun identifyPeople(distinctId: String) {
        // Identifies through the people sub-API, unlike identify above, which calls the top-level
        // identify.
        synchronized(api) { api.people.identify(distinctId) }
    }

    override fun flush() {
        synchronized(api) { api.flush() }
    }
}

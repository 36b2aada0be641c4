package com.pelnenix.util.analytics;

import org.json.JSONObject;

/**
 * A tracker that events and the people profile are sent to.
 */
public interface SharedTracker {
    void registerSuperProperties(JSONObject properties);

    /**
     * Takes one name, as it was given among the keys passed to registerSuperProperties.
     */
    void unregisterSuperProperty(String superPropertyName);

    void track(String eventName, JSONObject properties);

    void identify(String distinctId);

    void identifyPeople(String distinctId);

    void flush();
}

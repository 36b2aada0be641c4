// Stand-in server (see StandInServer): the core analytics facts the app sends.
package com.pelnenix.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST analytics with one fact {name, session_id, timestamp, base, properties} keeps it at the end
 * of the data's "analytics_facts"; a fact without a name is 400.
 */
final class AnalyticsEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        JSONObject fact = call.body();
        if (fact.optString("name").isEmpty()) {
            call.error(400, "A fact needs a name");
            return;
        }
        synchronized (call.data) {
            if (!call.data.has("analytics_facts")) call.data.put("analytics_facts", new JSONArray());
            call.data.getJSONArray("analytics_facts").put(fact);
        }
        call.respond(201, new JSONObject());
    }
}

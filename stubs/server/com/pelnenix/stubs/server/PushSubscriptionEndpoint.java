// Stand-in server (see StandInServer): the devices' push subscriptions.
package com.pelnenix.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST push_subscriptions {token, platform} keeps the device's push token in "push_subscriptions",
 * for the user of the Access-Token when one is sent (an invalid one is 401), once per token.
 */
final class PushSubscriptionEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        JSONObject user = null;
        if (call.header("Access-Token") != null && (user = call.user()) == null) return;
        JSONObject body = call.body();
        if (body.optString("token").isEmpty()) {
            call.error(422, "A token is required");
            return;
        }
        JSONObject subscription = new JSONObject().put("token", body.getString("token")).put("platform", body.optString("platform"))
                .put("user_oid", user == null ? JSONObject.NULL : user.getString("oid"));
        synchronized (call.data) {
            if (!call.data.has("push_subscriptions")) call.data.put("push_subscriptions", new JSONArray());
            JSONArray subscriptions = call.data.getJSONArray("push_subscriptions");
            for (int i = subscriptions.length() - 1; i >= 0; i--) {
                if (subscription.getString("token").equals(subscriptions.getJSONObject(i).optString("token"))) subscriptions.remove(i);
            }
            subscriptions.put(subscription);
        }
        call.respond(201, subscription);
    }
}

// Stand-in server (see StandInServer): editing the signed-in user's profile.
package com.pelnenix.stubs.server;

import org.json.JSONObject;

/**
 * PUT events/{event}/profile with {"profile": {"first_name", "last_name", "email"}} keeps the
 * fields in the user of the call's Access-Token and answers {"profile": the user's profile in
 * the event}. Needs a valid Access-Token; an unknown event is 404, an empty name 422.
 */
final class ProfileEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        JSONObject user = call.user();
        if (user == null) return;
        JSONObject profile = call.body().optJSONObject("profile");
        if (profile == null || profile.optString("first_name").trim().isEmpty() || profile.optString("last_name").trim().isEmpty()) {
            call.error(422, "First and last name are required");
            return;
        }
        synchronized (call.data) {
            String eventOid = call.path("event");
            if (call.event(eventOid) == null) {
                call.error(404, "No such event");
                return;
            }
            user.put("first_name", profile.getString("first_name").trim()).put("last_name", profile.getString("last_name").trim());
            if (!profile.optString("email").trim().isEmpty()) user.put("email", profile.getString("email").trim());
            call.respond(200, new JSONObject().put("profile", SignInEndpoint.profile(call, user, eventOid)));
        }
    }
}

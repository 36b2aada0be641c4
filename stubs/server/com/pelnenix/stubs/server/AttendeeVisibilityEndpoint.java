// Stand-in server (see StandInServer): whether the signed-in user shows on an event's attendee list.
package com.pelnenix.stubs.server;

import org.json.JSONObject;

/**
 * PATCH events/{event}/profile with {"profile": {"visible": b}} keeps b under the user's oid in the
 * event's "attendee_visibility" and answers {"profile": {"ident", "visible"}}, the ident being the
 * user's "attendee_ident" (else its oid). Needs a valid Access-Token; an unknown event is 404, a
 * body without profile.visible 422.
 */
final class AttendeeVisibilityEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        JSONObject user = call.user();
        if (user == null) return;
        JSONObject profile = call.body().optJSONObject("profile");
        if (profile == null || !(profile.opt("visible") instanceof Boolean)) {
            call.error(422, "profile.visible is required");
            return;
        }
        boolean visible = profile.getBoolean("visible");
        synchronized (call.data) {
            JSONObject event = call.event(call.path("event"));
            if (event == null) {
                call.error(404, "No such event");
                return;
            }
            if (!event.has("attendee_visibility")) event.put("attendee_visibility", new JSONObject());
            event.getJSONObject("attendee_visibility").put(user.optString("oid"), visible);
        }
        String ident = user.optString("attendee_ident", user.optString("oid"));
        call.respond(200, new JSONObject().put("profile", new JSONObject().put("ident", ident).put("visible", visible)));
    }
}

// Stand-in server (see StandInServer): signing in with an email and a password.
package com.pelnenix.stubs.server;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST login?event_oid=e with {"email", "password"}: the user of the data's "users" with that
 * email (any case) and password gets a new access_token (an hour) and refresh_token (30 days) and
 * the token JSON: access_token, user_ident, limited_to (the event), refresh_token, refreshURL,
 * accessTokenExpiry and refreshTokenExpiry (ms), with the user's "profile" in the event. A wrong
 * email or password is refused (401), an unknown event is 404.
 */
final class SignInEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        JSONObject body = call.body();
        String eventOid = call.query("event_oid");
        synchronized (call.data) {
            if (eventOid != null && call.event(eventOid) == null) {
                call.error(404, "No such event");
                return;
            }
            JSONArray users = call.data.optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (!user.optString("email").equalsIgnoreCase(body.optString("email"))
                        || !user.has("password") || !user.getString("password").equals(body.optString("password"))) continue;
                Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
                Instant accessExpiry = now.plus(1, ChronoUnit.HOURS);
                Instant refreshExpiry = now.plus(30, ChronoUnit.DAYS);
                user.put("access_token", UUID.randomUUID().toString()).put("access_token_expiry", accessExpiry.toString());
                user.put("refresh_token", UUID.randomUUID().toString()).put("refresh_token_expiry", refreshExpiry.toString());
                call.respond(201, new JSONObject()
                        .put("access_token", user.getString("access_token"))
                        .put("user_ident", user.optString("oid"))
                        .put("limited_to", eventOid == null ? "" : eventOid)
                        .put("refresh_token", user.getString("refresh_token"))
                        .put("refreshURL", call.baseUrl() + "/api/client/v3/token/refresh")
                        .put("accessTokenExpiry", accessExpiry.toEpochMilli())
                        .put("refreshTokenExpiry", refreshExpiry.toEpochMilli())
                        .put("profile", profile(call, user, eventOid)));
                return;
            }
        }
        call.error(401, "The email or password is not correct");
    }

    /** The user's profile in the event, as the app stores it (User's event profile). */
    static JSONObject profile(StandInServer.Call call, JSONObject user, String eventOid) throws JSONException {
        JSONObject event = eventOid == null ? null : call.event(eventOid);
        JSONObject visibility = event == null ? null : event.optJSONObject("attendee_visibility");
        return new JSONObject()
                .put("oid", user.optString("oid"))
                .put("ident", user.optString("attendee_ident", user.optString("oid")))
                .put("first_name", user.opt("first_name"))
                .put("last_name", user.opt("last_name"))
                .put("registration_email", user.optString("email"))
                .put("invitation_ext_ref", user.opt("invitation_ext_ref"))
                .put("custom_fields", user.opt("custom_fields"))
                .put("visible_on_attendee_list", visibility != null && visibility.optBoolean(user.optString("oid")));
    }
}

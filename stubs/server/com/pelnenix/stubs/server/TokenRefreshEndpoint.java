// Stand-in server (see StandInServer): the access-token refresh.
package com.pelnenix.stubs.server;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST token/refresh with the header Refresh-Token: the user of the data's "users" holding that
 * refresh_token, before its refresh_token_expiry, gets a new access_token valid for an hour (201,
 * {"accessToken", "accessTokenExpiry" in ms}); an unknown or expired refresh token is refused (401).
 */
final class TokenRefreshEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        String refreshToken = call.header("Refresh-Token");
        synchronized (call.data) {
            JSONArray users = call.data.optJSONArray("users");
            for (int i = 0; refreshToken != null && users != null && i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (!refreshToken.equals(user.optString("refresh_token"))) continue;
                String expiry = user.optString("refresh_token_expiry", null);
                if (expiry != null && Instant.parse(expiry).isBefore(Instant.now())) break;
                Instant accessExpiry = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
                user.put("access_token", UUID.randomUUID().toString());
                user.put("access_token_expiry", accessExpiry.toString());
                call.respond(201, new JSONObject().put("accessToken", user.getString("access_token"))
                        .put("accessTokenExpiry", accessExpiry.toEpochMilli()));
                return;
            }
        }
        call.error(401, "The refresh token is not valid");
    }
}

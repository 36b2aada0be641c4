// Stand-in server (see StandInServer): the event access check.
package com.pelnenix.stubs.server;

import org.json.JSONObject;

/**
 * POST events/{event}/access with {"short_code": code}: a locked event lets in only its own
 * short_code (any case); others let anyone in. The answer carries the event's event_secret.
 */
final class EventAccessEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        JSONObject event;
        synchronized (call.data) {
            event = call.event(call.path("event"));
        }
        if (event == null) {
            call.error(404, "No such event");
            return;
        }
        String code = call.body().optString("short_code");
        if ("locked".equals(event.optString("type")) && !code.equalsIgnoreCase(event.optString("short_code"))) {
            call.error(403, "The event code is not correct");
            return;
        }
        call.respond(200, new JSONObject().put("event_secret", event.optString("event_secret")));
    }
}

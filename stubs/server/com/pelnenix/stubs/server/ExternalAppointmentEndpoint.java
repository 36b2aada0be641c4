// Stand-in server (see StandInServer): the form of an external (outside calendar) appointment.
package com.pelnenix.stubs.server;

import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

/**
 * GET events/{event}/external_appointments[/{oid}]/{directive}?successUrl=&failureUrl=&cancelUrl=
 * answers where to post the form, {url, body}: this server's form page and what it needs. POST to
 * that page answers the form: links that accept, decline or cancel through the app's done URLs.
 * An unknown event is 404.
 */
final class ExternalAppointmentEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        if (call.isMethod("POST")) {
            String html = "<html><body><h1>Appointment</h1>"
                + "<p><a href=\"nx://done/succeeded?action=accept\">Accept</a></p>"
                + "<p><a href=\"nx://done/succeeded?action=decline\">Decline</a></p>"
                + "<p><a href=\"nx://done/cancelled\">Cancel</a></p></body></html>";
            call.respondBytes(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (call.event(call.path("event")) == null) {
            call.error(404, "No such event");
            return;
        }
        String path = call.requestPath();
        String[] segments = path.substring(path.indexOf("/external_appointments/") + "/external_appointments/".length()).split("/");
        JSONObject body = new JSONObject()
            .put("event_oid", call.path("event"))
            .put("oid", segments.length > 1 ? segments[0] : JSONObject.NULL)
            .put("directive", segments[segments.length - 1])
            .put("success_url", call.query("successUrl"))
            .put("failure_url", call.query("failureUrl"))
            .put("cancel_url", call.query("cancelUrl"));
        call.respond(200, new JSONObject().put("url", call.baseUrl() + "/external_appointments/form").put("body", body));
    }
}

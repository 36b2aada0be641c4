// Stand-in server (see StandInServer): the form of an external (outside calendar) appointment.
package com.pelnenix.stubs.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET events/{event}/external_appointments[/{oid}]/{directive}?successUrl=&failureUrl=&cancelUrl=
 * answers where to post the form, {url, body}: this server's form page and what it needs. POST to
 * that page (that body, form-encoded) answers the form of the appointment it names, a row of the
 * event's content "schedule_items" shown by its "name": links that accept or decline through the
 * success URL it was given (?action=accept, ?action=decline), fail through its failure URL and
 * cancel through its cancel URL. An unknown event is 404, and so is an unknown appointment.
 */
final class ExternalAppointmentEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        if (call.isMethod("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : call.text().split("&")) {
                String[] parts = pair.split("=", 2);
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            JSONObject appointment = null;
            synchronized (call.data) {
                JSONObject content = call.data.optJSONObject("event_content") == null ? null
                    : call.data.getJSONObject("event_content").optJSONObject(form.getOrDefault("event_oid", ""));
                JSONArray rows = content == null || content.optJSONObject("tables") == null ? null : content.getJSONObject("tables").optJSONArray("schedule_items");
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    if (rows.getJSONObject(i).optString("oid").equals(form.get("oid"))) appointment = rows.getJSONObject(i);
                }
                if (call.event(form.getOrDefault("event_oid", "")) == null || appointment == null) {
                    call.error(404, "No such appointment or event");
                    return;
                }
            }
            String html = "<html><body><h1>" + appointment.optString("name") + "</h1>"
                + "<p><a href=\"" + form.get("success_url") + "?action=accept\">Accept</a></p>"
                + "<p><a href=\"" + form.get("success_url") + "?action=decline\">Decline</a></p>"
                + "<p><a href=\"" + form.get("failure_url") + "\">Fail</a></p>"
                + "<p><a href=\"" + form.get("cancel_url") + "\">Cancel</a></p></body></html>";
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

// Stand-in server (see StandInServer): the signed-in user's schedule items (appointments and
// blocked-off time) of an event, and the invitations to them.
package com.pelnenix.stubs.server;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST events/{event}/schedule_items with {schedule_item} keeps the item (its oid as sent, else a
 * new one) in the event's "schedule_items", organized by the caller; PUT schedule_items/{oid}
 * changes a kept item's fields; DELETE schedule_items/{oid} removes it; POST
 * schedule_items/{oid}/invitees with {invitees: [...]} adds the invitations (each kept in the
 * item's "invitees", state "pending" unless sent). Each needs a
 * valid Access-Token and answers what it kept; an unknown event or item is 404.
 */
final class ScheduleItemsEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        JSONObject user = call.user();
        if (user == null) return;
        JSONObject body = call.body();
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        synchronized (call.data) {
            JSONArray items = call.eventList("schedule_items");
            if (items == null) return;
            if (call.requestPath().endsWith("/schedule_items")) {
                JSONObject item = body.optJSONObject("schedule_item") == null ? new JSONObject() : body.getJSONObject("schedule_item");
                if (item.optString("oid").isEmpty()) item.put("oid", UUID.randomUUID().toString());
                item.put("organizer_oid", user.optString("oid")).put("created_at", now).put("updated_at", now);
                items.put(item);
                call.respond(201, new JSONObject().put("schedule_item", item));
                return;
            }
            JSONObject item = null;
            for (int i = 0; i < items.length(); i++) {
                if (call.path("oid").equals(items.getJSONObject(i).optString("oid"))) item = items.getJSONObject(i);
            }
            if (item == null) {
                call.error(404, "No such schedule item");
                return;
            }
            if (call.isMethod("DELETE")) {
                for (int i = 0; i < items.length(); i++) if (items.get(i) == item) items.remove(i);
                call.respond(200, new JSONObject());
                return;
            }
            if (call.requestPath().endsWith("/invitees")) {
                if (!item.has("invitees")) item.put("invitees", new JSONArray());
                JSONArray sent = body.optJSONArray("invitees") == null ? new JSONArray() : body.getJSONArray("invitees");
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject invitee = sent.getJSONObject(i);
                    if (invitee.optString("state").isEmpty()) invitee.put("state", "pending");
                    invitee.put("created_at", now);
                    item.getJSONArray("invitees").put(invitee);
                }
                call.respond(201, new JSONObject().put("invitees", sent));
                return;
            }
            JSONObject changes = body.optJSONObject("schedule_item") == null ? new JSONObject() : body.getJSONObject("schedule_item");
            for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("oid")) item.put(key, changes.get(key));
            }
            item.put("updated_at", now);
            call.respond(200, new JSONObject().put("schedule_item", item));
        }
    }
}

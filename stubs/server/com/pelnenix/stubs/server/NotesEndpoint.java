// Stand-in server (see StandInServer): the signed-in user's notes of an event.
package com.pelnenix.stubs.server;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST events/{event}/notes with {key: note} keeps the note (a new oid when it has none) in the
 * event's "notes"; PUT notes/{oid} changes a kept one; DELETE notes/{oid} removes it. Each needs a
 * valid Access-Token and answers the note as kept, under the same key, with created_at and
 * updated_at; an unknown event or note is 404.
 */
final class NotesEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        JSONObject user = call.user();
        if (user == null) return;
        JSONObject body = call.body();
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        synchronized (call.data) {
            JSONArray notes = call.eventList("notes");
            if (notes == null) return;
            String oid = call.requestPath().endsWith("/notes") ? null : call.path("oid");
            int index = -1;
            for (int i = 0; oid != null && i < notes.length(); i++) {
                if (oid.equals(notes.getJSONObject(i).optString("oid"))) index = i;
            }
            if (oid != null && index < 0) {
                call.error(404, "No such note");
                return;
            }
            if (call.isMethod("DELETE")) {
                notes.remove(index);
                call.respond(200, new JSONObject());
                return;
            }
            String key = body.keys().hasNext() ? body.keys().next() : "note";
            JSONObject note = body.optJSONObject(key) == null ? new JSONObject() : body.getJSONObject(key);
            note.put("user_oid", user.optString("oid"));
            note.put("updated_at", now);
            if (index < 0) {
                if (note.optString("oid").isEmpty()) note.put("oid", UUID.randomUUID().toString());
                note.put("created_at", now);
                notes.put(note);
            } else {
                note.put("oid", oid);
                note.put("created_at", notes.getJSONObject(index).optString("created_at", now));
                notes.put(index, note);
            }
            call.respond(index < 0 ? 201 : 200, new JSONObject().put(key, note));
        }
    }
}

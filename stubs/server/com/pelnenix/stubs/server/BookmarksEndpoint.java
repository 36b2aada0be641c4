// Stand-in server (see StandInServer): the signed-in user's bookmarks of an event.
package com.pelnenix.stubs.server;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST events/{event}/bookmarks with {"bookmark": {entity_table_name, entity_record_oid, oid}} keeps
 * the user's bookmark (a new oid when it has none) in the event's "bookmarks"; DELETE
 * bookmarks/{oid} removes one of the user's. Each needs a valid Access-Token; an unknown event or
 * bookmark is 404.
 */
final class BookmarksEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        JSONObject user = call.user();
        if (user == null) return;
        JSONObject body = call.body();
        synchronized (call.data) {
            JSONArray bookmarks = call.eventList("bookmarks");
            if (bookmarks == null) return;
            if (call.isMethod("DELETE")) {
                String oid = call.path("oid");
                for (int i = 0; i < bookmarks.length(); i++) {
                    JSONObject kept = bookmarks.getJSONObject(i);
                    if (oid.equals(kept.optString("oid")) && user.optString("oid").equals(kept.optString("user_oid"))) {
                        bookmarks.remove(i);
                        call.respond(200, new JSONObject());
                        return;
                    }
                }
                call.error(404, "No such bookmark");
                return;
            }
            JSONObject bookmark = body.optJSONObject("bookmark");
            if (bookmark == null || bookmark.optString("entity_table_name").isEmpty() || bookmark.optString("entity_record_oid").isEmpty()) {
                call.error(422, "A bookmark needs entity_table_name and entity_record_oid");
                return;
            }
            if (bookmark.optString("oid").isEmpty()) bookmark.put("oid", UUID.randomUUID().toString());
            bookmark.put("user_oid", user.optString("oid"));
            bookmark.put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            bookmarks.put(bookmark);
            call.respond(201, new JSONObject().put("bookmark", bookmark));
        }
    }
}

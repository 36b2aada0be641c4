// Stand-in server (see StandInServer): the activity feed of an event, its posts' comments and flags.
package com.pelnenix.stubs.server;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The event's "shares" in the data (each {oid, created_at, object, comments, flagged_by}):
 * GET events/{event}/shares lists them newest first as feed items {oid, created_at, object, flag};
 * POST shares with {key: item} (signed in) adds the item as a post of the user (author_name: the
 * user's name, else e-mail); GET shares/{share}/comments?page=N gives a page ("page_size" of the
 * data) of the post's comments with links.next while more are left; POST shares/{share}/flag and
 * shares/{share}/comments/{comment}/flag (signed in) flag the post or comment for the user, or
 * take the flag back, and answer {flag}. A flag is {includes_you, count}.
 */
final class SharesEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        boolean reading = call.isMethod("GET");
        JSONObject user = reading && call.header("Access-Token") == null ? null : call.user();
        if (!reading && user == null) return;
        String userOid = user == null ? "" : user.optString("oid");
        synchronized (call.data) {
            JSONArray shares = call.eventList("shares");
            if (shares == null) return;
            String path = call.requestPath();
            if (path.endsWith("/shares")) {
                if (reading) {
                    JSONArray data = new JSONArray();
                    for (int i = shares.length() - 1; i >= 0; i--) {
                        JSONObject share = shares.getJSONObject(i);
                        data.put(new JSONObject().put("oid", share.getString("oid")).put("created_at", share.optString("created_at"))
                                .put("object", share.getJSONObject("object")).put("flag", flag(share, userOid)));
                    }
                    call.respond(200, new JSONObject().put("data", data));
                } else {
                    JSONObject body = call.body();
                    String key = body.keys().hasNext() ? body.keys().next() : "compass_item";
                    JSONObject item = body.optJSONObject(key) == null ? new JSONObject() : body.getJSONObject(key);
                    String oid = UUID.randomUUID().toString();
                    String name = (user.optString("first_name") + " " + user.optString("last_name")).trim();
                    item.put("oid", oid).put("author_name", name.isEmpty() ? user.optString("email") : name);
                    shares.put(new JSONObject().put("oid", oid).put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                            .put("object", item).put("comments", new JSONArray()).put("flagged_by", new JSONArray()));
                    call.respond(201, new JSONObject().put(key, item));
                }
                return;
            }
            JSONObject share = find(shares, call.path("share"));
            if (share == null) {
                call.error(404, "No such share");
                return;
            }
            JSONArray comments = share.optJSONArray("comments") == null ? new JSONArray() : share.getJSONArray("comments");
            if (path.endsWith("/comments")) {
                int pageSize = call.data.optInt("page_size", 10);
                int page = call.query("page") == null ? 1 : Integer.parseInt(call.query("page"));
                JSONArray data = new JSONArray();
                for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, comments.length()); i++) {
                    JSONObject comment = new JSONObject(comments.getJSONObject(i).toString());
                    comment.put("flag", flag(comment, userOid)).remove("flagged_by");
                    data.put(comment);
                }
                JSONObject links = new JSONObject();
                if (page * pageSize < comments.length()) links.put("next", call.baseUrl() + path + "?page=" + (page + 1));
                call.respond(200, new JSONObject().put("data", data).put("links", links));
                return;
            }
            JSONObject flagged = path.contains("/comments/") ? find(comments, call.path("comment")) : share;
            if (reading || !path.endsWith("/flag")) {
                call.error(404, "No such endpoint");
                return;
            }
            if (flagged == null) {
                call.error(404, "No such comment");
                return;
            }
            if (!flagged.has("flagged_by")) flagged.put("flagged_by", new JSONArray());
            JSONArray by = flagged.getJSONArray("flagged_by");
            int index = indexOf(by, userOid);
            if (index < 0) by.put(userOid);
            else by.remove(index);
            call.respond(200, new JSONObject().put("flag", flag(flagged, userOid)));
        }
    }

    private static JSONObject flag(JSONObject flagged, String userOid) throws Exception {
        JSONArray by = flagged.optJSONArray("flagged_by") == null ? new JSONArray() : flagged.getJSONArray("flagged_by");
        return new JSONObject().put("includes_you", indexOf(by, userOid) >= 0).put("count", by.length());
    }

    private static int indexOf(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) {
            if (value.equals(values.optString(i))) return i;
        }
        return -1;
    }

    private static JSONObject find(JSONArray items, String oid) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (oid.equals(items.getJSONObject(i).optString("oid"))) return items.getJSONObject(i);
        }
        return null;
    }
}

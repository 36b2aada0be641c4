// Stand-in server (see StandInServer): the user photos of a session.
package com.pelnenix.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET events/{event}/gallery/{session}: {"photos": the data's "event_content" -> event oid ->
 * "gallery" -> session oid (a list of photos; empty when absent)}.
 */
final class GalleryEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        JSONArray photos;
        synchronized (call.data) {
            JSONObject content = call.data.optJSONObject("event_content");
            JSONObject event = content == null ? null : content.optJSONObject(call.path("event"));
            JSONObject gallery = event == null ? null : event.optJSONObject("gallery");
            photos = gallery == null || gallery.optJSONArray(call.path("session")) == null ? new JSONArray() : new JSONArray(gallery.getJSONArray(call.path("session")).toString());
        }
        call.respond(200, new JSONObject().put("photos", photos));
    }
}

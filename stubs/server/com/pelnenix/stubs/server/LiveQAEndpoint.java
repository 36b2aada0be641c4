// Stand-in server (see StandInServer): the live Q&A state of an event's sessions.
package com.pelnenix.stubs.server;

import org.json.JSONObject;

/**
 * GET events/{event}/live_qa/{session}: the session's live Q&A as the data's "event_content" ->
 * event oid -> "live_qa" -> session oid ({"enabled", "active", "moderator"}; all false when absent)
 * says, as {"data": {"attributes": state, "links": {"create": where questions are posted}}}.
 */
final class LiveQAEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        String event = call.path("event");
        String session = call.path("session");
        JSONObject state;
        synchronized (call.data) {
            JSONObject content = call.data.optJSONObject("event_content");
            JSONObject liveQA = content == null || content.optJSONObject(event) == null ? null : content.getJSONObject(event).optJSONObject("live_qa");
            state = liveQA == null ? null : liveQA.optJSONObject(session);
        }
        JSONObject attributes = new JSONObject();
        for (String name : new String[] {"enabled", "active", "moderator"}) {
            attributes.put(name, state != null && state.optBoolean(name));
        }
        String create = call.baseUrl() + "/api/client/v3/events/" + event + "/live_qa/" + session + "/questions";
        call.respond(200, new JSONObject().put("data", new JSONObject()
                .put("attributes", attributes)
                .put("links", new JSONObject().put("create", create))));
    }
}

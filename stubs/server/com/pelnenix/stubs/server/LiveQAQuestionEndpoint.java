// Stand-in server (see StandInServer): questions asked in a session's live Q&A.
package com.pelnenix.stubs.server;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST events/{event}/live_qa/{session}/questions with {"data": {"attributes": {"question": text}}}
 * keeps the question in the data's "event_content" -> event oid -> "live_qa" -> session oid ->
 * "questions" and answers it with its oid and created_at; a blank question is 422.
 */
final class LiveQAQuestionEndpoint implements StandInServer.Endpoint {

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        JSONObject data = call.body().optJSONObject("data");
        JSONObject attributes = data == null ? null : data.optJSONObject("attributes");
        String question = attributes == null ? "" : attributes.optString("question").trim();
        if (question.isEmpty()) {
            call.error(422, "A question is required");
            return;
        }
        JSONObject kept = new JSONObject().put("oid", UUID.randomUUID().toString()).put("question", question)
                .put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        synchronized (call.data) {
            JSONObject content = call.data.has("event_content") ? call.data.getJSONObject("event_content") : new JSONObject();
            call.data.put("event_content", content);
            JSONObject event = content.has(call.path("event")) ? content.getJSONObject(call.path("event")) : new JSONObject();
            content.put(call.path("event"), event);
            JSONObject liveQA = event.has("live_qa") ? event.getJSONObject("live_qa") : new JSONObject();
            event.put("live_qa", liveQA);
            JSONObject session = liveQA.has(call.path("session")) ? liveQA.getJSONObject(call.path("session")) : new JSONObject();
            liveQA.put(call.path("session"), session);
            if (!session.has("questions")) session.put("questions", new JSONArray());
            session.getJSONArray("questions").put(kept);
        }
        call.respond(201, new JSONObject().put("data", new JSONObject().put("attributes", kept)));
    }
}

// Stand-in for PubNub's realtime network, which can't be had here (see StandInServer): the part of
// PubNub's HTTP protocol that the PubNub Java SDK uses for the app's calls, over the channels and
// messages kept in the data's "messaging".
package com.pelnenix.stubs.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * GET publish/{pub}/{sub}/0/{channel}/0/{message} keeps the message in messaging.messages[channel]
 * with a new timetoken; GET v2/subscribe/{sub}/{channels}/0?tt= answers the messages after tt on
 * those channels, waiting up to a minute for one (tt=0 answers the current timetoken at once), and
 * keeps the channels as messaging.subscribers[auth key];
 * GET v2/history/sub-key/{sub}/channel/{channel} answers [[messages], first, last] (count, reverse,
 * start, include_token); GET v2/presence/.../leave is acknowledged. A wrong key is 400.
 */
final class PubNubEndpoint implements StandInServer.Endpoint {

    /**
     * A subscribe is held for at most a minute here, shorter than PubNub itself, which holds a
     * subscribe long-poll open for about 280 seconds before answering empty.
     */
    private static final long HOLD_MILLIS = 60_000;
    private static long lastTimetoken;

    /** A new timetoken: 100 ns steps since 1970, always after the last one. */
    static synchronized long nextTimetoken() {
        lastTimetoken = Math.max(System.currentTimeMillis() * 10_000, lastTimetoken + 1);
        return lastTimetoken;
    }

    /** Keeps [payload] on [channel] and wakes the subscribers; the caller holds the data's lock. */
    static long publish(JSONObject data, String channel, Object payload, String publisher) throws JSONException {
        JSONObject messaging = data.getJSONObject("messaging");
        if (!messaging.has("messages")) messaging.put("messages", new JSONObject());
        JSONObject messages = messaging.getJSONObject("messages");
        if (!messages.has(channel)) messages.put(channel, new JSONArray());
        long timetoken = nextTimetoken();
        messages.getJSONArray(channel).put(new JSONObject().put("timetoken", timetoken).put("message", payload).put("publisher", publisher));
        data.notifyAll();
        return timetoken;
    }

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        String[] segments = call.requestPath().substring(1).split("/");
        for (int i = 0; i < segments.length; i++) segments[i] = URLDecoder.decode(segments[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        synchronized (call.data) {
            JSONObject messaging = call.data.optJSONObject("messaging");
            String subscribeKey = segments[0].equals("publish") ? segments[2] : segments[0].equals("v2") && segments[1].equals("subscribe") ? segments[2] : segments[3];
            if (messaging == null || !subscribeKey.equals(messaging.optString("subscribe_key"))
                    || segments[0].equals("publish") && !segments[1].equals(messaging.optString("publish_key"))) {
                call.respond(400, new JSONObject().put("status", 400).put("error", true).put("message", "Invalid Key").put("service", "Access Manager"));
                return;
            }
            if (segments[0].equals("publish")) {
                long timetoken = publish(call.data, segments[4], new JSONTokener(segments[6]).nextValue(), call.query("uuid"));
                json(call, new JSONArray().put(1).put("Sent").put(String.valueOf(timetoken)));
            } else if (segments[1].equals("subscribe")) {
                subscribe(call, messaging, segments[3].split(","));
            } else if (segments[1].equals("history")) {
                history(call, messaging.optJSONObject("messages"), segments[5]);
            } else {
                // Any other v2 path, presence or not, gets only this leave acknowledgement; unlike
                // PubNub, no presence of the UUID is kept or taken off the channels, and no leave
                // event is published.
                call.respond(200, new JSONObject().put("status", 200).put("message", "OK").put("action", "leave").put("service", "Presence"));
            }
        }
    }

    private static void subscribe(StandInServer.Call call, JSONObject messaging, String[] channels) throws Exception {
        long after = call.query("tt") == null ? 0 : Long.parseLong(call.query("tt"));
        if (!messaging.has("subscribers")) messaging.put("subscribers", new JSONObject());
        messaging.getJSONObject("subscribers").put(call.query("auth"), new JSONArray(channels));
        long deadline = System.currentTimeMillis() + HOLD_MILLIS;
        JSONArray found = new JSONArray();
        long timetoken = after == 0 ? nextTimetoken() : after;
        while (after != 0 && found.length() == 0 && System.currentTimeMillis() < deadline) {
            JSONObject messages = messaging.optJSONObject("messages");
            for (String channel : channels) {
                JSONArray kept = messages == null ? null : messages.optJSONArray(channel);
                for (int i = 0; kept != null && i < kept.length(); i++) {
                    JSONObject message = kept.getJSONObject(i);
                    if (message.getLong("timetoken") <= after) continue;
                    timetoken = Math.max(timetoken, message.getLong("timetoken"));
                    found.put(new JSONObject().put("a", "1").put("f", 0).put("i", message.optString("publisher")).put("k", messaging.getString("subscribe_key"))
                            .put("c", channel).put("b", channel).put("d", message.get("message"))
                            .put("p", new JSONObject().put("t", String.valueOf(message.getLong("timetoken"))).put("r", 0)));
                }
            }
            if (found.length() == 0) call.data.wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        call.respond(200, new JSONObject().put("t", new JSONObject().put("t", String.valueOf(timetoken)).put("r", 0)).put("m", found));
    }

    private static void history(StandInServer.Call call, JSONObject messages, String channel) throws Exception {
        JSONArray kept = messages == null || !messages.has(channel) ? new JSONArray() : messages.getJSONArray(channel);
        boolean reverse = "true".equals(call.query("reverse"));
        long start = call.query("start") == null ? -1 : Long.parseLong(call.query("start"));
        int count = call.query("count") == null ? 100 : Math.min(100, Integer.parseInt(call.query("count")));
        JSONArray slice = new JSONArray();
        for (int i = 0; i < kept.length(); i++) {
            long timetoken = kept.getJSONObject(i).getLong("timetoken");
            if (start < 0 || (reverse ? timetoken > start : timetoken < start)) slice.put(kept.getJSONObject(i));
        }
        int from = reverse ? 0 : Math.max(0, slice.length() - count);
        int to = reverse ? Math.min(count, slice.length()) : slice.length();
        JSONArray items = new JSONArray();
        boolean withTimetokens = "true".equals(call.query("include_token"));
        for (int i = from; i < to; i++) {
            JSONObject message = slice.getJSONObject(i);
            items.put(withTimetokens ? new JSONObject().put("message", message.get("message")).put("timetoken", message.getLong("timetoken")) : message.get("message"));
        }
        json(call, new JSONArray().put(items)
                .put(from < to ? slice.getJSONObject(from).getLong("timetoken") : 0)
                .put(from < to ? slice.getJSONObject(to - 1).getLong("timetoken") : 0));
    }

    private static void json(StandInServer.Call call, JSONArray array) throws java.io.IOException {
        call.respondBytes(200, "application/json; charset=utf-8", array.toString().getBytes(StandardCharsets.UTF_8));
    }
}

// Stand-in server (see StandInServer): the web API's messaging of an event, over the data's
// "messaging" (PubNub keys, chat channels, carbon copies), which PubNubEndpoint serves in real time.
package com.pelnenix.stubs.server;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For the user of the Access-Token: GET messaging/subscriptions answers the PubNub credentials
 * (auth key "auth-{user}"), the targeted channel "targeted-{user}" and the event's channels the user
 * is in; POST messaging/channels {user_oids} answers the event's channel of exactly those users,
 * opening one (and telling each other user on their targeted channel, NEW_CHANNEL) when there is
 * none; POST messaging/carbon_copies keeps a copy of a sent message; PUT
 * messaging/channels/{channel}/blocks/{user} {blocked} blocks or unblocks a user in a channel of
 * the caller's.
 */
final class MessagingEndpoint {

    private static JSONObject messaging(JSONObject data) throws JSONException {
        if (!data.has("messaging")) data.put("messaging", new JSONObject());
        JSONObject messaging = data.getJSONObject("messaging");
        if (!messaging.has("channels")) messaging.put("channels", new JSONArray());
        return messaging;
    }

    private static Set<String> users(JSONObject channel) {
        Set<String> users = new HashSet<>();
        JSONArray array = channel.optJSONArray("users");
        for (int i = 0; array != null && i < array.length(); i++) users.add(array.optString(i));
        return users;
    }

    void subscriptions(StandInServer.Call call) throws Exception {
        JSONObject user = call.user();
        if (user == null) return;
        String oid = user.getString("oid");
        synchronized (call.data) {
            JSONObject messaging = messaging(call.data);
            JSONArray channels = new JSONArray();
            JSONArray all = messaging.getJSONArray("channels");
            for (int i = 0; i < all.length(); i++) {
                JSONObject channel = all.getJSONObject(i);
                if (call.path("event").equals(channel.optString("event_oid")) && users(channel).contains(oid)) channels.put(channel);
            }
            call.respond(200, new JSONObject()
                    .put("credentials", new JSONObject().put("publish_key", messaging.optString("publish_key"))
                            .put("subscribe_key", messaging.optString("subscribe_key")).put("auth_key", "auth-" + oid))
                    .put("targeted_channel", "targeted-" + oid)
                    .put("channels", channels));
        }
    }

    void channel(StandInServer.Call call) throws Exception {
        JSONObject user = call.user();
        if (user == null) return;
        JSONArray userOids = call.body().optJSONArray("user_oids");
        Set<String> wanted = new HashSet<>();
        for (int i = 0; userOids != null && i < userOids.length(); i++) wanted.add(userOids.getString(i));
        if (!wanted.contains(user.getString("oid")) || wanted.size() < 2) {
            call.error(403, "A channel is between the caller and at least one other user");
            return;
        }
        synchronized (call.data) {
            JSONArray channels = messaging(call.data).getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                if (call.path("event").equals(channel.optString("event_oid")) && users(channel).equals(wanted)) {
                    call.respond(200, channel);
                    return;
                }
            }
            JSONObject channel = new JSONObject().put("name", "chat-" + UUID.randomUUID()).put("event_oid", call.path("event"))
                    .put("users", new JSONArray(List.copyOf(wanted)));
            channels.put(channel);
            for (String other : wanted) {
                if (other.equals(user.getString("oid"))) continue;
                PubNubEndpoint.publish(call.data, "targeted-" + other, new JSONObject().put("type", "NEW_CHANNEL")
                        .put("metadata", new JSONObject().put("senderOid", user.getString("oid")).put("receiverOid", other)), "server");
            }
            call.respond(201, channel);
        }
    }

    void carbonCopy(StandInServer.Call call) throws Exception {
        JSONObject user = call.user();
        if (user == null) return;
        JSONObject copy = call.body().put("user_oid", user.getString("oid")).put("event_oid", call.path("event"));
        synchronized (call.data) {
            JSONObject messaging = messaging(call.data);
            if (!messaging.has("carbon_copies")) messaging.put("carbon_copies", new JSONArray());
            messaging.getJSONArray("carbon_copies").put(copy);
        }
        call.respond(201, copy);
    }

    void block(StandInServer.Call call) throws Exception {
        JSONObject user = call.user();
        if (user == null) return;
        boolean blocked = call.body().optBoolean("blocked", true);
        synchronized (call.data) {
            JSONArray channels = messaging(call.data).getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                if (!channel.optString("name").equals(call.path("channel")) || !users(channel).contains(user.getString("oid"))) continue;
                Set<String> blockedUsers = new HashSet<>();
                JSONArray old = channel.optJSONArray("blocked");
                for (int j = 0; old != null && j < old.length(); j++) blockedUsers.add(old.getString(j));
                if (blocked) blockedUsers.add(call.path("user")); else blockedUsers.remove(call.path("user"));
                channel.put("blocked", new JSONArray(List.copyOf(blockedUsers)));
                call.respond(200, channel);
                return;
            }
        }
        call.error(404, "No such channel");
    }
}

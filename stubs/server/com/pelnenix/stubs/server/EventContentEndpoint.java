// Stand-in server (see StandInServer): an event's content, its download and its sync.
package com.pelnenix.stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An event's content is the data's "event_content" -> event oid -> "tables" (table name -> rows,
 * each with an "oid") and "theme" ({"colors", "images"}). To tell what changed since a sync, each
 * call compares the content with what it saw before: a new or changed row counts as changed at
 * that moment, a row gone as deleted then. Rows there when the event's content was first seen
 * count as older than that; a sync from before then gets the whole download instead.
 *
 * GET v2 event_directory/{event} (locked events need their event_secret, hidden ones their
 * short_code): the event and its database_url. GET events/{event}/database: every row and the
 * response_date. GET events/{event}/row_counts?since=date: per table the new, updated and deleted
 * counts with the changes_url and deletions_url, or the database_download_url. GET
 * events/{event}/changes/{table} and deletions/{table} (since=date): {"array": rows or
 * deleted items}. GET events/{event}: the event, has_hidden_events and database_url. GET
 * events/{event}/theme: {"theme": ...}. GET bucket/{file}: the data's "bucket" -> file colour as
 * a PNG of that colour.
 */
final class EventContentEndpoint {

    /** What the calls have seen of one event's content. */
    private static final class Seen {
        final Instant began = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        /** table -> oid -> row text. */
        final Map<String, Map<String, String>> rows = new HashMap<>();
        /** table -> oid -> {created, changed}. */
        final Map<String, Map<String, Instant[]>> times = new HashMap<>();
        final List<JSONObject> deletions = new ArrayList<>();
    }

    private final Map<String, Seen> seen = new HashMap<>();

    void directoryInfo(StandInServer.Call call) throws Exception {
        JSONObject event;
        synchronized (call.data) {
            event = call.event(call.path("event"));
        }
        if (event == null) {
            call.error(404, "No such event");
            return;
        }
        String type = event.optString("type");
        String secret = call.query("event_secret");
        boolean secretMatches = secret != null && secret.equals(event.optString("event_secret"));
        if ("locked".equals(type) && !secretMatches
                || "hidden".equals(type) && !secretMatches && !event.optString("short_code").equalsIgnoreCase(call.query("short_code"))) {
            call.error(403, "This event needs its code");
            return;
        }
        call.respond(200, new JSONObject().put("event", publicEvent(event)).put("database_url", databaseUrl(call, event)));
    }

    void event(StandInServer.Call call) throws Exception {
        JSONObject event;
        boolean hidden = false;
        synchronized (call.data) {
            event = call.event(call.path("event"));
            JSONArray events = call.data.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                hidden |= "hidden".equals(events.getJSONObject(i).optString("type"));
            }
        }
        if (event == null) {
            call.error(404, "No such event");
            return;
        }
        call.respond(200, new JSONObject().put("event", publicEvent(event))
                .put("has_hidden_events", String.valueOf(hidden)).put("database_url", databaseUrl(call, event)));
    }

    void database(StandInServer.Call call) throws Exception {
        JSONObject tables = new JSONObject();
        synchronized (call.data) {
            Seen content = refresh(call);
            if (content == null) return;
            for (Map.Entry<String, Map<String, String>> table : content.rows.entrySet()) {
                JSONArray rows = new JSONArray();
                for (String row : table.getValue().values()) rows.put(served(call, row));
                tables.put(table.getKey(), rows);
            }
        }
        call.respond(200, new JSONObject().put("response_date", now().toString()).put("tables", tables));
    }

    void rowCounts(StandInServer.Call call) throws Exception {
        JSONObject answer = new JSONObject().put("response_date", now().toString());
        synchronized (call.data) {
            Seen content = refresh(call);
            if (content == null) return;
            Instant since = since(call);
            JSONArray counts = new JSONArray();
            if (since == null || since.isBefore(content.began)) {
                answer.put("database_download_url", call.baseUrl() + "/api/client/v3/events/" + call.path("event") + "/database");
            } else {
                TreeSet<String> tableNames = new TreeSet<>(content.times.keySet());
                for (JSONObject deletion : content.deletions) tableNames.add(deletion.getString("table_name"));
                for (String table : tableNames) {
                    int created = 0;
                    int updated = 0;
                    int deleted = 0;
                    for (Instant[] times : content.times.getOrDefault(table, Map.of()).values()) {
                        if (!times[0].isBefore(since)) created++;
                        else if (!times[1].isBefore(since)) updated++;
                    }
                    for (JSONObject deletion : content.deletions) {
                        if (table.equals(deletion.getString("table_name")) && !Instant.parse(deletion.getString("deleted_at")).isBefore(since)) deleted++;
                    }
                    String base = call.baseUrl() + "/api/client/v3/events/" + call.path("event");
                    counts.put(new JSONObject().put("table_name", table).put("new_count", created).put("updated_count", updated)
                            .put("deleted_count", deleted).put("changes_url", base + "/changes/" + table + "?since=" + since)
                            .put("deletions_url", base + "/deletions/" + table + "?since=" + since));
                }
            }
            answer.put("row_counts", counts);
        }
        call.respond(200, answer);
    }

    void changes(StandInServer.Call call) throws Exception {
        JSONArray rows = new JSONArray();
        synchronized (call.data) {
            Seen content = refresh(call);
            if (content == null) return;
            Instant since = since(call);
            String table = call.path("table");
            for (Map.Entry<String, Instant[]> row : content.times.getOrDefault(table, Map.of()).entrySet()) {
                if (since == null || !row.getValue()[1].isBefore(since)) rows.put(served(call, content.rows.get(table).get(row.getKey())));
            }
        }
        call.respond(200, new JSONObject().put("array", rows));
    }

    void deletions(StandInServer.Call call) throws Exception {
        JSONArray deleted = new JSONArray();
        synchronized (call.data) {
            Seen content = refresh(call);
            if (content == null) return;
            Instant since = since(call);
            for (JSONObject deletion : content.deletions) {
                if (call.path("table").equals(deletion.getString("table_name"))
                        && (since == null || !Instant.parse(deletion.getString("deleted_at")).isBefore(since))) deleted.put(deletion);
            }
        }
        call.respond(200, new JSONObject().put("array", deleted));
    }

    void theme(StandInServer.Call call) throws Exception {
        JSONObject theme;
        synchronized (call.data) {
            JSONObject content = call.data.optJSONObject("event_content") == null ? null
                    : call.data.getJSONObject("event_content").optJSONObject(call.path("event"));
            if (content == null) {
                call.error(404, "No such event");
                return;
            }
            theme = new JSONObject(content.optJSONObject("theme") == null ? "{}" : content.getJSONObject("theme").toString());
        }
        call.respond(200, new JSONObject().put("theme", theme));
    }

    void bucketFile(StandInServer.Call call) throws Exception {
        String colour;
        synchronized (call.data) {
            JSONObject bucket = call.data.optJSONObject("bucket");
            colour = bucket == null ? null : bucket.optString(call.path("file"), null);
        }
        if (colour == null) {
            call.error(404, "No such file");
            return;
        }
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) image.setRGB(x, y, Color.decode(colour).getRGB());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        call.respondBytes(200, "image/png", png.toByteArray());
    }

    /**
     * Compares the event's content with what was seen before (call holds the data's lock); answers
     * 404 and gives null for an event without content.
     */
    private Seen refresh(StandInServer.Call call) throws Exception {
        String eventOid = call.path("event");
        JSONObject content = call.data.optJSONObject("event_content") == null ? null
                : call.data.getJSONObject("event_content").optJSONObject(eventOid);
        if (content == null) {
            call.error(404, "No such event");
            return null;
        }
        boolean first = !seen.containsKey(eventOid);
        Seen known = seen.computeIfAbsent(eventOid, oid -> new Seen());
        Instant now = first ? known.began.minusSeconds(1) : Instant.now();
        JSONObject tables = content.optJSONObject("tables") == null ? new JSONObject() : content.getJSONObject("tables");
        for (Iterator<String> names = tables.keys(); names.hasNext(); ) {
            String table = names.next();
            Map<String, String> rows = known.rows.computeIfAbsent(table, t -> new LinkedHashMap<>());
            Map<String, Instant[]> times = known.times.computeIfAbsent(table, t -> new HashMap<>());
            JSONArray current = tables.getJSONArray(table);
            for (int i = 0; i < current.length(); i++) {
                JSONObject row = current.getJSONObject(i);
                String oid = row.getString("oid");
                String before = rows.put(oid, row.toString());
                if (before == null) {
                    times.put(oid, new Instant[] {now, now});
                    known.deletions.removeIf(d -> table.equals(d.optString("table_name")) && oid.equals(d.optString("oid")));
                } else if (!before.equals(row.toString())) {
                    times.get(oid)[1] = now;
                }
            }
        }
        for (Map.Entry<String, Map<String, String>> table : known.rows.entrySet()) {
            JSONArray current = tables.optJSONArray(table.getKey());
            List<String> present = new ArrayList<>();
            for (int i = 0; current != null && i < current.length(); i++) present.add(current.getJSONObject(i).getString("oid"));
            for (Iterator<String> oids = table.getValue().keySet().iterator(); oids.hasNext(); ) {
                String oid = oids.next();
                if (present.contains(oid)) continue;
                oids.remove();
                known.times.get(table.getKey()).remove(oid);
                known.deletions.add(new JSONObject().put("type", "deleted_item").put("table_name", table.getKey())
                        .put("oid", oid).put("deleted_at", now.toString()));
            }
        }
        return known;
    }

    /** A row as the app gets it: a "url" that begins with "/" is one of this server (see FilesEndpoint). */
    private static JSONObject served(StandInServer.Call call, String row) throws Exception {
        JSONObject served = new JSONObject(row);
        if (served.optString("url").startsWith("/")) served.put("url", call.baseUrl() + served.getString("url"));
        return served;
    }

    private static Instant since(StandInServer.Call call) {
        String since = call.query("since");
        return since == null || since.isEmpty() ? null : Instant.parse(since);
    }

    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    private static String databaseUrl(StandInServer.Call call, JSONObject event) {
        return call.baseUrl() + "/api/client/v3/events/" + event.optString("oid") + "/database";
    }

    /**
     * The event as the app gets it: without its short_code and event_secret, and with its
     * start_date and end_date also as start_datetime and end_datetime where the data has none.
     */
    static JSONObject publicEvent(JSONObject event) throws Exception {
        JSONObject copy = new JSONObject(event.toString());
        copy.remove("short_code");
        copy.remove("event_secret");
        if (!copy.has("start_datetime")) copy.putOpt("start_datetime", copy.opt("start_date"));
        if (!copy.has("end_datetime")) copy.putOpt("end_datetime", copy.opt("end_date"));
        return copy;
    }
}

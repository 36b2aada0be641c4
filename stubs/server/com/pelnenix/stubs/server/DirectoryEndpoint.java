// Stand-in server (see StandInServer): the event directory.
package com.pelnenix.stubs.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET event_directory (or global_event_directory, which also needs app_oid) with window=current
 * (events not yet ended, soonest first) or window=past (ended, latest first); search=text matches
 * names, and an event's short_code exactly; hidden events show only with hidden=true and their
 * code. The plain directory lists the events of the data center whose host was called (the
 * data's "data_center_hosts"), the global one those of all. Paged by page (from 1) and per_page
 * (default the data's "page_size"): {"data": [events], "links": {"next": url}, "total": n}. Each
 * event goes out as EventContentEndpoint.publicEvent gives it, with its directory_info_url.
 */
final class DirectoryEndpoint implements StandInServer.Endpoint {

    private final boolean global;

    DirectoryEndpoint(boolean global) {
        this.global = global;
    }

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        String window = call.query("window");
        if (!"current".equals(window) && !"past".equals(window)) {
            call.error(400, "window must be current or past");
            return;
        }
        if (global && (call.query("app_oid") == null || call.query("app_oid").isEmpty())) {
            call.error(400, "app_oid is required");
            return;
        }
        String search = call.query("search") == null ? "" : call.query("search").trim().toLowerCase(Locale.ROOT);
        boolean withHidden = "true".equals(call.query("hidden"));
        String dataCenter = global ? null : call.data.optJSONObject("data_center_hosts") == null ? null
                : call.data.getJSONObject("data_center_hosts").optString(call.hostName(), null);
        Instant now = Instant.now();

        List<JSONObject> found = new ArrayList<>();
        synchronized (call.data) {
            JSONArray events = call.data.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                boolean ended = Instant.parse(event.getString("end_date")).isBefore(now);
                if (ended != "past".equals(window)) continue;
                if (dataCenter != null && !dataCenter.equals(event.optString("data_center", dataCenter))) continue;
                boolean codeMatches = !search.isEmpty() && search.equalsIgnoreCase(event.optString("short_code"));
                if ("hidden".equals(event.optString("type")) && !(withHidden && codeMatches)) continue;
                if (!search.isEmpty() && !codeMatches && !event.optString("name").toLowerCase(Locale.ROOT).contains(search)) continue;
                found.add(EventContentEndpoint.publicEvent(event));
            }
        }
        Comparator<JSONObject> byStart = Comparator.comparing(event -> Instant.parse(event.optString("start_date")));
        found.sort("past".equals(window) ? byStart.reversed() : byStart);

        int perPage = Math.max(1, intQuery(call, "per_page", call.data.optInt("page_size", 10)));
        int page = Math.max(1, intQuery(call, "page", 1));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
            JSONObject event = found.get(i);
            if (!event.has("directory_info_url")) {
                event.put("directory_info_url", call.baseUrl() + "/api/client/event_directory/" + event.getString("oid"));
            }
            data.put(event);
        }
        JSONObject links = new JSONObject();
        if (page * perPage < found.size()) {
            links.put("next", call.baseUrl() + nextPagePath(call, page + 1));
        }
        call.respond(200, new JSONObject().put("data", data).put("links", links).put("total", found.size()));
    }

    private static int intQuery(StandInServer.Call call, String name, int fallback) {
        try {
            return call.query(name) == null ? fallback : Integer.parseInt(call.query(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The same call's path and query, on another page. */
    private static String nextPagePath(StandInServer.Call call, int page) throws Exception {
        StringBuilder query = new StringBuilder();
        for (String name : new String[] {"agent", "app_oid", "hidden", "search", "window", "per_page"}) {
            if (call.query(name) != null) {
                query.append(name).append('=').append(URLEncoder.encode(call.query(name), StandardCharsets.UTF_8)).append('&');
            }
        }
        return call.requestPath() + "?" + query + "page=" + page;
    }
}

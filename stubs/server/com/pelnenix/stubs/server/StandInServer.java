// Stand-in for the app's web API server, which can't be had here: a small HTTP server on this
// machine's loopback that answers the endpoints the app calls from a JSON data file read at start,
// and keeps in that data what the app sends. Tests start it in-process (startForApp); run main for
// the app's start command.
package com.pelnenix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    /** The system property through which the app takes the port of its web API (HostProviderManager). */
    public static final String APP_PORT_PROPERTY = "bearing.api.port";

    /** The system property through which the app takes its PubNub origin, host:port (PubnubManager). */
    public static final String PUBNUB_ORIGIN_PROPERTY = "bearing.pubnub.origin";

    /** One endpoint of the web API: answers the calls routed to it. */
    public interface Endpoint {
        void handle(Call call) throws Exception;
    }

    private static final Pattern RELATIVE_TIME = Pattern.compile("now(?:([+-]\\d+)([dhm]))?");

    private final JSONObject data;
    private final List<Object[]> routes = new ArrayList<>();
    private HttpServer http;

    /**
     * Reads the data file; "now", "now+2d", "now-3h", "now+30m" anywhere in it become ISO-8601 times,
     * in an event's tables the event's local time as the app stores it ("2026-06-10 09:00:00.000").
     */
    public StandInServer(String dataFile) throws IOException, JSONException {
        JSONObject read = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        JSONArray events = read.optJSONArray("events");
        JSONObject contents = read.optJSONObject("event_content");
        for (int i = 0; events != null && contents != null && i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            JSONObject eventContent = contents.optJSONObject(event.optString("oid"));
            if (eventContent != null && eventContent.has("tables") && event.has("time_zone")) {
                resolveTimes(eventContent.get("tables"), now, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
                        .withZone(ZoneId.of(event.getString("time_zone")))::format);
            }
        }
        data = (JSONObject) resolveTimes(read, now, Instant::toString);
        // The web API's endpoints: method, path ({name} matches one segment) and handler.
        route("GET", "/api/client/v3/event_directory", new DirectoryEndpoint(false));
        route("GET", "/api/client/v3/global_event_directory", new DirectoryEndpoint(true));
        route("POST", "/api/client/v3/events/{event}/access", new EventAccessEndpoint());
        route("POST", "/api/client/v3/events/{event}/notes", new NotesEndpoint());
        for (String method : new String[] {"GET", "POST"}) route(method, "/api/client/v3/events/{event}/shares(?:/(?<share>[^/]+)(?:/comments(?:/(?<comment>[^/]+))?)?(?:/flag)?)?", new SharesEndpoint());
        route("PUT", "/api/client/v3/events/{event}/notes/{oid}", new NotesEndpoint());
        route("DELETE", "/api/client/v3/events/{event}/notes/{oid}", new NotesEndpoint());
        EventContentEndpoint content = new EventContentEndpoint();
        route("GET", "/api/client/v2/event_directory/{event}", content::directoryInfo);
        route("GET", "/api/client/v3/events/{event}", content::event);
        route("GET", "/api/client/v3/events/{event}/database", content::database);
        route("GET", "/api/client/v3/events/{event}/row_counts", content::rowCounts);
        route("GET", "/api/client/v3/events/{event}/changes/{table}", content::changes);
        route("GET", "/api/client/v3/events/{event}/deletions/{table}", content::deletions);
        route("GET", "/api/client/v3/events/{event}/theme", content::theme);
        route("GET", "/bucket/(?<file>.+)", content::bucketFile);
        route("GET", "/files/(?<file>.+)", new FilesEndpoint(Paths.get(dataFile).toAbsolutePath().getParent()));
        route("POST", "/api/client/v3/analytics", new AnalyticsEndpoint());
        route("POST", "/api/client/v3/token/refresh", new TokenRefreshEndpoint());
        route("GET", "/api/client/v3/events/{event}/live_qa/{session}", new LiveQAEndpoint());
        route("POST", "/api/client/v3/events/{event}/live_qa/{session}/questions", new LiveQAQuestionEndpoint());
        route("GET", "/api/client/v3/events/{event}/gallery/{session}", new GalleryEndpoint());
        route("PATCH", "/api/client/v3/events/{event}/profile", new AttendeeVisibilityEndpoint());
        route("POST", "/api/client/v3/events/{event}/bookmarks", new BookmarksEndpoint());
        route("DELETE", "/api/client/v3/events/{event}/bookmarks/{oid}", new BookmarksEndpoint());
        route("POST", "/login", new SignInEndpoint());
        route("PUT", "/api/client/v3/events/{event}/profile", new ProfileEndpoint());
        MessagingEndpoint messaging = new MessagingEndpoint();
        route("GET", "/api/client/v3/events/{event}/messaging/subscriptions", messaging::subscriptions);
        route("POST", "/api/client/v3/events/{event}/messaging/channels", messaging::channel);
        route("POST", "/api/client/v3/events/{event}/messaging/carbon_copies", messaging::carbonCopy);
        route("PUT", "/api/client/v3/events/{event}/messaging/channels/{channel}/blocks/{user}", messaging::block);
        route("GET", "/(?:publish|v2/subscribe|v2/history|v2/presence)/.*", new PubNubEndpoint());
        route("POST", "/api/client/v3/push_subscriptions", new PushSubscriptionEndpoint());
        route("POST", "/api/client/v3/events/{event}/schedule_items(?:/{oid}/invitees)?", new ScheduleItemsEndpoint());
        route("PUT", "/api/client/v3/events/{event}/schedule_items/{oid}", new ScheduleItemsEndpoint());
        route("DELETE", "/api/client/v3/events/{event}/schedule_items/{oid}", new ScheduleItemsEndpoint());
        route("GET", "/api/client/v3/events/{event}/external_appointments/.+", new ExternalAppointmentEndpoint());
        route("POST", "/external_appointments/form", new ExternalAppointmentEndpoint());
    }

    public void route(String method, String path, Endpoint endpoint) {
        routes.add(new Object[] {method, Pattern.compile(path.replaceAll("\\{(\\w+)}", "(?<$1>[^/]+)")), endpoint});
    }

    /** The data, as read and as changed since; lock on it while reading or changing it. */
    public JSONObject data() {
        return data;
    }

    /** Serves on the loopback address at [port] (0: any free port). */
    public StandInServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Starts on any free loopback port and points the app's web API and its PubNub origin at it. */
    public static StandInServer startForApp(String dataFile) throws IOException, JSONException {
        StandInServer server = new StandInServer(dataFile).start(0);
        System.setProperty(APP_PORT_PROPERTY, String.valueOf(server.port()));
        System.setProperty(PUBNUB_ORIGIN_PROPERTY, InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port());
        return server;
    }

    /** Usage: StandInServer [data file, default stubs/server/data.json] [port, default 8080]. */
    public static void main(String[] args) throws IOException, JSONException {
        String dataFile = args.length > 0 ? args[0] : "stubs/server/data.json";
        StandInServer server = new StandInServer(dataFile).start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.port() + " with " + dataFile);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            boolean pathKnown = false;
            for (Object[] route : routes) {
                Matcher matcher = ((Pattern) route[1]).matcher(path);
                if (!matcher.matches()) continue;
                pathKnown = true;
                if (route[0].equals(exchange.getRequestMethod())) {
                    ((Endpoint) route[2]).handle(new Call(exchange, matcher, data));
                    return;
                }
            }
            new Call(exchange, null, data).error(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "No such endpoint");
        } catch (JSONException e) {
            new Call(exchange, null, data).error(400, "Malformed JSON: " + e.getMessage());
        } catch (Exception e) {
            new Call(exchange, null, data).error(500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static Object resolveTimes(Object value, Instant now, Function<Instant, String> format) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.put(key, resolveTimes(object.get(key), now, format));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                array.put(i, resolveTimes(array.get(i), now, format));
            }
        } else if (value instanceof String) {
            Matcher matcher = RELATIVE_TIME.matcher((String) value);
            if (matcher.matches()) {
                if (matcher.group(1) == null) return format.apply(now);
                ChronoUnit unit = matcher.group(2).equals("d") ? ChronoUnit.DAYS : matcher.group(2).equals("h") ? ChronoUnit.HOURS : ChronoUnit.MINUTES;
                return format.apply(now.plus(Long.parseLong(matcher.group(1)), unit));
            }
        }
        return value;
    }

    /** One call to an endpoint: what was asked, and the answer. */
    public static final class Call {
        private final HttpExchange exchange;
        private final Matcher path;
        private final Map<String, String> query = new HashMap<>();
        public final JSONObject data;

        Call(HttpExchange exchange, Matcher path, JSONObject data) {
            this.exchange = exchange;
            this.path = path;
            this.data = data;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
                }
            }
        }

        /** A {name} segment of the path. */
        public String path(String name) {
            return URLDecoder.decode(path.group(name), StandardCharsets.UTF_8);
        }

        /** A query parameter, or null. */
        public String query(String name) {
            return query.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The body as JSON; an empty body is an empty object. */
        public JSONObject body() throws IOException, JSONException {
            try (InputStream in = exchange.getRequestBody()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return text.isBlank() ? new JSONObject() : new JSONObject(text);
            }
        }

        /** The body as text. */
        public String text() throws IOException {
            try (InputStream in = exchange.getRequestBody()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        public boolean isMethod(String method) {
            return method.equals(exchange.getRequestMethod());
        }

        public String requestPath() {
            return exchange.getRequestURI().getRawPath();
        }

        /** This server's address as the app called it, e.g. "http://127.0.0.1:8080". */
        public String baseUrl() {
            return "http://" + exchange.getRequestHeaders().getFirst("Host");
        }

        /** The host name the app called, without the port. */
        public String hostName() {
            return exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        }

        /** The event of the data with this oid, or null. */
        public JSONObject event(String oid) throws JSONException {
            JSONArray events = data.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                if (oid.equals(events.getJSONObject(i).optString("oid"))) return events.getJSONObject(i);
            }
            return null;
        }

        /**
         * The list [key] of the event the path names, made empty if the event has none yet; answers
         * 404 and gives null when there is no such event. The caller holds the data's lock.
         */
        public JSONArray eventList(String key) throws IOException, JSONException {
            JSONObject event = event(path("event"));
            if (event == null) {
                error(404, "No such event");
                return null;
            }
            if (!event.has(key)) event.put(key, new JSONArray());
            return event.getJSONArray(key);
        }

        /**
         * The user of the call's Access-Token, from the data's "users"; answers 401 and gives null
         * when the token is missing, unknown or past its "access_token_expiry".
         */
        public JSONObject user() throws IOException, JSONException {
            String token = header("Access-Token");
            JSONArray users = data.optJSONArray("users");
            for (int i = 0; token != null && users != null && i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (!token.equals(user.optString("access_token"))) continue;
                String expiry = user.optString("access_token_expiry", null);
                if (expiry != null && Instant.parse(expiry).isBefore(Instant.now())) {
                    error(401, "The access token has expired");
                    return null;
                }
                return user;
            }
            error(401, "Authentication required");
            return null;
        }

        public void respond(int status, JSONObject json) throws IOException {
            byte[] bytes = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        public void respondBytes(int status, String contentType, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        /** A refusal, explained in the body's "message" as the web API does. */
        public void error(int status, String message) throws IOException {
            try {
                respond(status, new JSONObject().put("message", message));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}

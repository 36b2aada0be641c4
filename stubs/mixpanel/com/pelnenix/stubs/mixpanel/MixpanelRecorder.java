// Stand-in for Mixpanel's servers: a loopback recorder that keeps what the app's Mixpanel library
// sends. The app's endpoints (AndroidManifest.xml meta-data com.mixpanel.android.MPConfig.*Endpoint)
// point here. Each POST carries the form field "data", the base64 of a JSON array of records; the
// recorder keeps each batch as one line "<path> <JSON array>" (path /track, /engage or /groups),
// also appended to a file when one is given, and answers "1" as Mixpanel's servers do.
// Run: java stubs/mixpanel/com/pelnenix/stubs/mixpanel/MixpanelRecorder.java [port, default 8791] [file]
package com.pelnenix.stubs.mixpanel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class MixpanelRecorder {
    private final HttpServer server;
    private final File file;
    private final List<String> batches = new ArrayList<>();

    private MixpanelRecorder(int port, File file) throws IOException {
        this.file = file;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::record);
        server.start();
    }

    public static MixpanelRecorder start(int port, File file) throws IOException {
        return new MixpanelRecorder(port, file);
    }

    /** The batches received so far, oldest first, each as "<path> <JSON array>". */
    public synchronized List<String> batches() {
        return new ArrayList<>(batches);
    }

    public void stop() {
        server.stop(0);
    }

    private void record(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            if (field.startsWith("data=")) {
                String data = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
                keep(exchange.getRequestURI().getPath() + " "
                        + new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8));
            }
        }
        byte[] answer = "1\n".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized void keep(String batch) throws IOException {
        batches.add(batch);
        if (file != null) {
            try (Writer out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
                out.write(batch + "\n");
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8791;
        File file = args.length > 1 ? new File(args[1]) : null;
        start(port, file);
        System.out.println("Mixpanel recorder on 127.0.0.1:" + port + (file != null ? ", keeping to " + file : ""));
    }
}

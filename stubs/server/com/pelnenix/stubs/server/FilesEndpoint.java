// Stand-in server (see StandInServer): files the data lists, such as the event's attachments.
package com.pelnenix.stubs.server;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;

/**
 * GET files/{name}: the data's "files" -> name, which gives either a "file" (its path from the
 * data file's folder) or the "content" itself; the type follows the name's ending. An unlisted
 * name is 404. A data row's "url" that begins with "/" is served as a URL of this server
 * (EventContentEndpoint), e.g. "/files/travel/flight.pdf".
 */
final class FilesEndpoint implements StandInServer.Endpoint {

    private final Path dataFolder;

    FilesEndpoint(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        JSONObject file;
        synchronized (call.data) {
            file = call.data.optJSONObject("files") == null ? null : call.data.getJSONObject("files").optJSONObject(call.path("file"));
        }
        if (file == null) {
            call.error(404, "No such file");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(call.path("file"));
        call.respondBytes(200, type == null ? "application/octet-stream" : type, file.has("file")
            ? Files.readAllBytes(dataFolder.resolve(file.getString("file"))) : file.optString("content").getBytes(StandardCharsets.UTF_8));
    }
}

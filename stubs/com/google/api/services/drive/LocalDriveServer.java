// Stand-in for Google Drive's server (the Drive v3 REST API that google-api-services-drive calls):
// a small HTTP server on this machine, started on first use when the setting orange.drive.dir names
// a folder. It keeps each account's files there (<folder>/<account>/<id> and <id>.json) and
// serves what DriveServiceHelper calls: resumable upload of a new file or of new content for a
// file (files.create, files.update), files.get and its media download. With no setting, Drive
// can't be reached.
package com.google.api.services.drive;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LocalDriveServer {

    private static final Pattern FILE_PATH = Pattern.compile("^(/upload|/download)?/drive/v3/files(?:/([^/?]+))?$");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+)");
    private static final Gson GSON = new Gson();

    private static InetSocketAddress address;

    private final File folder;
    /**
     * Upload sessions exist only in this map, so they are lost when the process ends and an
     * unfinished one stays until then, unlike Drive, whose resumable sessions are kept by the
     * server and expire.
     */
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private static class Upload {
        File accountFolder;
        String fileId;
        JsonObject metadata;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    private LocalDriveServer(File folder) {
        this.folder = folder;
    }

    /** The address of the server for the folder of the setting, started on first call. */
    public static synchronized InetSocketAddress address() throws IOException {
        if (address == null) {
            String dir = System.getProperty("orange.drive.dir");
            if (dir == null || dir.isEmpty()) {
                throw new IOException("Google Drive can't be reached: no Drive server (set orange.drive.dir)");
            }
            LocalDriveServer drive = new LocalDriveServer(new File(dir));
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                try {
                    drive.handle(exchange);
                } catch (Exception e) {
                    drive.error(exchange, 500, String.valueOf(e.getMessage()));
                } finally {
                    exchange.close();
                }
            });
            server.start();
            address = server.getAddress();
        }
        return address;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher path = FILE_PATH.matcher(exchange.getRequestURI().getPath());
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
            error(exchange, 401, "Login Required.");
            return;
        }
        if (!path.matches()) {
            error(exchange, 404, "Not Found");
            return;
        }
        // Any non-empty bearer token is accepted without a check, unlike Drive, which verifies an
        // OAuth token; only the token's last path segment names the account folder, so a token
        // such as a/b uses folder b.
        File accountFolder = new File(folder, new File(auth.substring(7)).getName());
        String method = exchange.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                ? exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override") : exchange.getRequestMethod();
        String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String fileId = path.group(2);
        boolean upload = "/upload".equals(path.group(1));
        // Only these request forms are served; others that Drive supports, such as files.list,
        // delete, and multipart or simple uploads, get 400 here.
        if (!upload && "GET".equals(method) && fileId != null) {
            get(exchange, accountFolder, fileId, "media".equals(params.get("alt")));
        } else if (upload && "PUT".equals(method) && params.containsKey("upload_id")) {
            putContent(exchange, params.get("upload_id"));
        } else if (upload && ("POST".equals(method) && fileId == null || "PATCH".equals(method) && fileId != null)
                && "resumable".equals(params.get("uploadType"))) {
            startUpload(exchange, accountFolder, fileId);
        } else {
            error(exchange, 400, "Unsupported request: " + method + " " + exchange.getRequestURI());
        }
    }

    private void get(HttpExchange exchange, File accountFolder, String fileId, boolean media) throws IOException {
        File metadata = new File(accountFolder, fileId + ".json");
        if (!metadata.isFile()) {
            error(exchange, 404, "File not found: " + fileId + ".");
        } else if (media) {
            JsonObject file = GSON.fromJson(Files.readString(metadata.toPath()), JsonObject.class);
            send(exchange, 200, file.get("mimeType").getAsString(), Files.readAllBytes(new File(accountFolder, fileId).toPath()));
        } else {
            // Any fields parameter is ignored and the whole stored record is sent, while Drive
            // returns just the fields asked for.
            send(exchange, 200, "application/json; charset=UTF-8", Files.readAllBytes(metadata.toPath()));
        }
    }

    /** The first request of a resumable upload: the metadata; the content follows at the Location. */
    private void startUpload(HttpExchange exchange, File accountFolder, String fileId) throws IOException {
        if (fileId != null && !new File(accountFolder, fileId + ".json").isFile()) {
            error(exchange, 404, "File not found: " + fileId + ".");
            return;
        }
        Upload upload = new Upload();
        upload.accountFolder = accountFolder;
        upload.fileId = fileId;
        byte[] body = readBody(exchange);
        upload.metadata = body.length == 0 ? new JsonObject()
                : GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        String type = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
        if (type != null) {
            upload.metadata.addProperty("mimeType", type);
        }
        String uploadId = UUID.randomUUID().toString();
        uploads.put(uploadId, upload);
        InetSocketAddress local = exchange.getLocalAddress();
        exchange.getResponseHeaders().set("Location", "http://" + local.getHostString() + ":" + local.getPort()
                + exchange.getRequestURI().getPath() + "?uploadType=resumable&upload_id=" + uploadId);
        send(exchange, 200, null, new byte[0]);
    }

    private void putContent(HttpExchange exchange, String uploadId) throws IOException {
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            error(exchange, 404, "No upload " + uploadId);
            return;
        }
        upload.content.write(readBody(exchange));
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        Matcher m = range == null ? null : CONTENT_RANGE.matcher(range);
        long total = m != null && m.matches() ? Long.parseLong(m.group(3)) : upload.content.size();
        if (upload.content.size() < total) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.content.size() - 1));
            send(exchange, 308, null, new byte[0]);
            return;
        }
        uploads.remove(uploadId);
        send(exchange, 200, "application/json; charset=UTF-8", save(upload).getBytes(StandardCharsets.UTF_8));
    }

    /** Writes the content and the metadata (kept name and type, unless the upload gave new ones). */
    private String save(Upload upload) throws IOException {
        upload.accountFolder.mkdirs();
        JsonObject file = new JsonObject();
        if (upload.fileId == null) {
            upload.fileId = UUID.randomUUID().toString().replace("-", "");
        } else {
            file = GSON.fromJson(Files.readString(new File(upload.accountFolder, upload.fileId + ".json").toPath()), JsonObject.class);
        }
        file.addProperty("kind", "drive#file");
        file.addProperty("id", upload.fileId);
        // Only name and mimeType from the upload's metadata are kept; other fields that Drive
        // would store, such as parents or description, are dropped.
        for (String key : new String[]{"name", "mimeType"}) {
            if (upload.metadata.has(key)) {
                file.add(key, upload.metadata.get(key));
            }
        }
        Files.write(new File(upload.accountFolder, upload.fileId).toPath(), upload.content.toByteArray());
        String json = GSON.toJson(file);
        Files.write(new File(upload.accountFolder, upload.fileId + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        return json;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private void error(HttpExchange exchange, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        try {
            send(exchange, code, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

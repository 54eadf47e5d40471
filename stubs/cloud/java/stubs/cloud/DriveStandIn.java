package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Google Drive v3 API that the file-collect Drive backend (GoogleDriveProvider
 * and its actions) calls when its question config gives an "endpoint" as the API root: file
 * search by name, file get (metadata or alt=media), resumable create and update uploads, and
 * permission create. Files are kept in memory; md5Checksum is the MD5 of the content, as Drive
 * gives it. With acceptedToken set, a request with another bearer token gets Drive's 401 error.
 * Run: java stubs.cloud.DriveStandIn PORT
 */
public class DriveStandIn extends StandInServer {
    /** Files by id: metadata (JSON) and content. */
    public final Map<String, JSONObject> files = new LinkedHashMap<>();
    public final Map<String, byte[]> contents = new LinkedHashMap<>();
    /** Resumable upload sessions: the metadata given and the bytes received so far. */
    final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    final Map<String, ByteArrayOutputStream> received = new LinkedHashMap<>();
    int nextId = 1;
    /** The only access token accepted, or null to accept any. */
    public String acceptedToken;

    public DriveStandIn(int port) throws IOException {
        super(port);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    @Override
    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> params = query(exchange);
        byte[] body = exchange.getRequestBody().readAllBytes();
        // the client gzips what it sends
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        try {
            if (acceptedToken != null && !("Bearer " + acceptedToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, new JSONObject().put("error", new JSONObject().put("code", 401).put("message", "Invalid Credentials")));
                return;
            }
            Matcher upload = Pattern.compile("/upload/drive/v3/files/?([^/]*)").matcher(path);
            Matcher file = Pattern.compile("/drive/v3/files/([^/]+)(/permissions)?").matcher(path);
            if (upload.matches() && params.containsKey("upload_id")) {
                // a chunk of a resumable upload; the last one creates or updates the file
                String id = params.get("upload_id");
                received.get(id).write(body);
                String range = exchange.getRequestHeaders().getFirst("Content-Range");
                long total = range == null || range.endsWith("/*") ? -1 : Long.parseLong(range.substring(range.indexOf('/') + 1));
                byte[] data = received.get(id).toByteArray();
                if (total >= 0 && data.length < total) {
                    exchange.getResponseHeaders().add("Range", "bytes=0-" + (data.length - 1));
                    exchange.sendResponseHeaders(308, -1);
                    return;
                }
                JSONObject meta = sessions.remove(id);
                received.remove(id);
                contents.put(meta.getString("id"), data);
                meta.put("md5Checksum", md5Hex(data));
                files.put(meta.getString("id"), meta);
                send(exchange, 200, meta);
            } else if (upload.matches() && "resumable".equals(params.get("uploadType"))) {
                // start of a create (POST) or update (PATCH .../id) upload
                JSONObject given = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                String fileId = upload.group(1);
                JSONObject meta = fileId.isEmpty() ? new JSONObject().put("id", "f" + nextId++) : files.get(fileId);
                for (java.util.Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    meta.put(key, given.get(key));
                }
                String sessionId = "u" + nextId++;
                sessions.put(sessionId, meta);
                received.put(sessionId, new ByteArrayOutputStream());
                exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + getPort() + path
                        + "?uploadType=resumable&upload_id=" + sessionId);
                exchange.sendResponseHeaders(200, -1);
            } else if ("/drive/v3/files".equals(path) && "GET".equals(method)) {
                // search: name = '...' and '<folder>' in parents
                Matcher q = Pattern.compile("name = '((?:[^'\\\\]|\\\\.)*)' and '([^']*)'").matcher(params.get("q"));
                JSONArray found = new JSONArray();
                if (q.find()) {
                    String name = q.group(1).replace("\\'", "'").replace("\\\\", "\\");
                    for (JSONObject meta : files.values()) {
                        JSONArray parents = meta.optJSONArray("parents");
                        if (name.equals(meta.optString("name")) && parents != null && parents.toString().contains("\"" + q.group(2) + "\"")) {
                            found.put(meta);
                        }
                    }
                }
                send(exchange, 200, new JSONObject().put("files", found));
            } else if (file.matches() && files.containsKey(file.group(1))) {
                String id = file.group(1);
                if (file.group(2) != null) {
                    // anyone with the link may read: the file gets a download link
                    files.get(id).put("webContentLink", "http://127.0.0.1:" + getPort() + "/drive/v3/files/" + id + "?alt=media");
                    send(exchange, 200, new JSONObject(new String(body, StandardCharsets.UTF_8)).put("id", "anyoneWithLink"));
                } else if ("media".equals(params.get("alt"))) {
                    byte[] data = contents.get(id);
                    exchange.sendResponseHeaders(200, data.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(data);
                    }
                } else {
                    send(exchange, 200, files.get(id));
                }
            } else {
                send(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", 404).put("message", "File not found")));
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        DriveStandIn standIn = new DriveStandIn(Integer.parseInt(args[0]));
        System.out.println("Drive stand-in on http://127.0.0.1:" + standIn.getPort() + "/");
    }
}

package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Dropbox API v2 (api.dropboxapi.com and content.dropboxapi.com) that the
 * file-collect Dropbox backend (DropboxUploader) calls when its question config gives an
 * "endpoint": files/upload (a single upload, written over any file at its path), files/get_metadata,
 * sharing/list_shared_links and sharing/create_shared_link_with_settings. Files are kept under
 * root at their Dropbox path, shared links in memory (their pages are not served: the app only
 * keeps the link); content_hash is Dropbox's (the SHA-256 of the SHA-256s of each 4 MiB block).
 * A missing path gets Dropbox's path/not_found error. The access token is not checked.
 * Run: java stubs.cloud.DropboxStandIn PORT DIR
 */
public class DropboxStandIn extends StandInServer {
    static final int BLOCK_SIZE = 4 * 1024 * 1024;
    public final File root;
    /** Shared links by the path of their file. */
    public final Map<String, String> links = new LinkedHashMap<>();

    public DropboxStandIn(int port, File root) throws IOException {
        super(port);
        this.root = root;
    }

    @Override
    synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            // an upload gives its arguments in a header and the file as the body
            boolean upload = "/2/files/upload".equals(route);
            JSONObject arg = new JSONObject(upload ? exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")
                    : new String(body, StandardCharsets.UTF_8));
            String path = arg.getString("path");
            File file = new File(root, path);
            if (upload) {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
            }
            if (!file.isFile()) {
                send(exchange, 409, new JSONObject().put("error_summary", "path/not_found/")
                        .put("error", new JSONObject().put(".tag", "path").put("path", new JSONObject().put(".tag", "not_found"))));
            } else if (upload || "/2/files/get_metadata".equals(route)) {
                send(exchange, 200, metadata(path, file));
            } else if ("/2/sharing/list_shared_links".equals(route)) {
                JSONArray found = new JSONArray();
                if (links.containsKey(path)) {
                    found.put(link(path, file));
                }
                send(exchange, 200, new JSONObject().put("links", found).put("has_more", false));
            } else if ("/2/sharing/create_shared_link_with_settings".equals(route)) {
                links.putIfAbsent(path, "http://127.0.0.1:" + getPort() + "/s/" + (links.size() + 1) + "/" + file.getName() + "?dl=0");
                send(exchange, 200, link(path, file));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** A file's metadata with the fields the SDK requires. */
    static JSONObject metadata(String path, File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        for (int pos = 0; pos < data.length; pos += BLOCK_SIZE) {
            hash.update(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(data, pos, Math.min(data.length, pos + BLOCK_SIZE))));
        }
        String contentHash = HexFormat.of().formatHex(hash.digest());
        String modified = Instant.ofEpochSecond(file.lastModified() / 1000).toString();
        return new JSONObject().put(".tag", "file").put("name", file.getName()).put("id", "id:" + path.toLowerCase())
                .put("path_lower", path.toLowerCase()).put("path_display", path).put("client_modified", modified)
                .put("server_modified", modified).put("rev", contentHash.substring(0, 16)).put("size", data.length)
                .put("content_hash", contentHash);
    }

    /** A file's shared link metadata, with the permission fields that the SDK requires. */
    JSONObject link(String path, File file) throws Exception {
        JSONObject permissions = new JSONObject().put("can_revoke", true).put("visibility_policies", new JSONArray())
                .put("can_set_expiry", false).put("can_remove_expiry", false).put("allow_download", true)
                .put("can_allow_download", false).put("can_disallow_download", false).put("allow_comments", false)
                .put("team_restricts_comments", false);
        return metadata(path, file).put("url", links.get(path)).put("link_permissions", permissions);
    }

    public static void main(String[] args) throws Exception {
        DropboxStandIn standIn = new DropboxStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Dropbox stand-in on http://127.0.0.1:" + standIn.getPort() + "/");
    }
}

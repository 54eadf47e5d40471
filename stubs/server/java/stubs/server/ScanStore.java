/*
 * Part of the stand-in for the app's own back-end server (see StandInServer): what the server
 * receives, kept in the store folder (never in stubs/):
 *
 *   scans/<service>.jsonl      one JSON object per scan the server holds (validated online, sent
 *                              by sync-up, by a webhook, or read from an uploaded scans file)
 *   uploads/<service>/<file>   every uploaded scans file as it arrived
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class ScanStore {

    static final class Scan {
        String id;
        String serviceId;
        String userId;
        String username;
        String value;
        String status;
        String response;
        /** When the server received it, UTC ("yyyy-MM-dd'T'HH:mm:ss'Z'"). */
        String time;
        /** scan, syncup, upload or webhook. */
        String source;
        /** What makes a resent scan the same scan (sync-up scanid, device tid + timestamp). */
        String key;
        Map<String, String> answers = new LinkedHashMap<>();
        Map<String, String> properties = new LinkedHashMap<>();

        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", id);
            map.put("serviceId", serviceId);
            map.put("userId", userId);
            map.put("username", username);
            map.put("value", value);
            map.put("status", status);
            map.put("response", response);
            map.put("time", time);
            map.put("source", source);
            map.put("key", key);
            map.put("answers", answers);
            map.put("properties", properties);
            return map;
        }

        @SuppressWarnings("unchecked")
        static Scan fromMap(Map<String, Object> map) {
            Scan scan = new Scan();
            scan.id = Json.str(map, "id");
            scan.serviceId = Json.str(map, "serviceId");
            scan.userId = Json.str(map, "userId");
            scan.username = Json.str(map, "username");
            scan.value = Json.str(map, "value");
            scan.status = Json.str(map, "status");
            scan.response = Json.str(map, "response");
            scan.time = Json.str(map, "time");
            scan.source = Json.str(map, "source");
            scan.key = Json.str(map, "key");
            copyStrings(Json.obj(map, "answers"), scan.answers);
            copyStrings(Json.obj(map, "properties"), scan.properties);
            return scan;
        }
    }

    final Path dir;

    ScanStore(Path dir) {
        this.dir = dir;
    }

    /**
     * Keeps the scan and gives it the next id of its service; a scan whose key is already held is
     * not kept twice, and the one held is returned.
     */
    synchronized Scan add(Scan scan) throws IOException {
        List<Scan> held = list(scan.serviceId);
        if (scan.key != null) {
            for (Scan other : held) {
                if (scan.key.equals(other.key)) {
                    return other;
                }
            }
        }
        scan.id = scan.serviceId + "-" + (held.size() + 1);
        if (scan.time == null) {
            scan.time = utcNow();
        }
        Path file = file(scan.serviceId);
        Files.createDirectories(file.getParent());
        Files.writeString(file, Json.write(scan.toMap()) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return scan;
    }

    synchronized List<Scan> list(String serviceId) throws IOException {
        List<Scan> scans = new ArrayList<>();
        Path file = file(serviceId);
        if (Files.isRegularFile(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    scans.add(Scan.fromMap(Json.parseObject(line)));
                }
            }
        }
        return scans;
    }

    synchronized Scan find(String serviceId, String id) throws IOException {
        for (Scan scan : list(serviceId)) {
            if (scan.id.equals(id)) {
                return scan;
            }
        }
        return null;
    }

    /** Replaces the held scan of the same id. */
    synchronized void update(Scan changed) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Scan scan : list(changed.serviceId)) {
            text.append(Json.write((scan.id.equals(changed.id) ? changed : scan).toMap())).append('\n');
        }
        Files.writeString(file(changed.serviceId), text.toString(), StandardCharsets.UTF_8);
    }

    /** How many held scans of the service have this value. */
    synchronized int count(String serviceId, String value, boolean caseSensitive) throws IOException {
        int count = 0;
        for (Scan scan : list(serviceId)) {
            if (caseSensitive ? value.equals(scan.value) : value.equalsIgnoreCase(scan.value)) {
                count++;
            }
        }
        return count;
    }

    /** Keeps an uploaded file as it arrived. */
    synchronized Path saveUpload(String serviceId, String fileName, byte[] data) throws IOException {
        Path folder = dir.resolve("uploads").resolve(serviceId);
        Files.createDirectories(folder);
        String base = fileName == null ? "upload" : Path.of(fileName.replace('\\', '/')).getFileName().toString();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        Path file = folder.resolve(stamp + "-" + base.replaceAll("[^A-Za-z0-9._-]", "_"));
        Files.write(file, data);
        return file;
    }

    private Path file(String serviceId) {
        return dir.resolve("scans").resolve(serviceId + ".jsonl");
    }

    static String utcNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static void copyStrings(Map<String, Object> from, Map<String, String> to) {
        if (from != null) {
            for (Map.Entry<String, Object> e : from.entrySet()) {
                to.put(e.getKey(), e.getValue() == null ? "" : e.getValue() instanceof String
                        ? (String) e.getValue() : Json.write(e.getValue()));
            }
        }
    }
}

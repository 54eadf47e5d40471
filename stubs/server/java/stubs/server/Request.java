/*
 * Part of the stand-in for the app's own back-end server (see StandInServer): one request as the
 * app sends it (query, form, multipart or JSON body) and the ways the server answers it.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class Request {

    /** A file part of a multipart body. */
    static final class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    final HttpExchange exchange;
    final String method;
    /** The path split on '/', without empty pieces: "/scan/101" gives ["scan", "101"]. */
    final String[] path;
    /** Query and form fields; the first value of a repeated name wins. */
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, Part> files = new LinkedHashMap<>();
    final byte[] body;
    /** The parsed body when it is JSON (webhooks), else null. */
    final Map<String, Object> json;
    private boolean answered;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = Arrays.stream(exchange.getRequestURI().getPath().split("/"))
                .filter(s -> !s.isEmpty()).toArray(String[]::new);
        parseForm(exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            this.body = in.readAllBytes();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body, StandardCharsets.UTF_8).trim();
        Map<String, Object> parsed = null;
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(type);
        } else if ((type != null && type.toLowerCase().contains("json")) || text.startsWith("{")) {
            try {
                parsed = Json.parseObject(text);
            } catch (IllegalArgumentException e) {
                parsed = null;
            }
        } else {
            // WebRequest writes its form without a Content-Type; HttpURLConnection then sends the
            // urlencoded default.
            parseForm(text);
        }
        this.json = parsed;
    }

    String param(String name) {
        return params.get(name);
    }

    String segment(int index) {
        return index < path.length ? path[index] : null;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    boolean isAnswered() {
        return answered;
    }

    // ------------------------------------------------------------------------------ answers

    void xml(String xml) throws IOException {
        send(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    void json(int status, Object value) throws IOException {
        send(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    void text(int status, String text) throws IOException {
        send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** Always with a Content-Length: the app's downloads compare it with the bytes read. */
    void send(int status, String contentType, byte[] data) throws IOException {
        answered = true;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** The document every XML answer of the server has: xml/message with status and text. */
    static String message(String status, String text, String extra) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xml>\n  <message>\n"
                + "    <status>" + esc(status) + "</status>\n"
                + "    <text>" + esc(text) + "</text>\n"
                + (extra == null ? "" : extra)
                + "  </message>\n</xml>\n";
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // ------------------------------------------------------------------------------ parsing

    private void parseForm(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.putIfAbsent(name, value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * Every piece between delimiters is read, up to the "--" closing one or the end of the body,
     * and empty pieces are skipped.
     */
    private void parseMultipart(String contentType) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                boundary = piece.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int next = indexOf(body, delimiter, start);
            int end = next < 0 ? body.length : next;
            if (startsWith(body, start, "--")) {
                break;
            }
            if (startsWith(body, start, "\r\n")) {
                start += 2;
            }
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            if (end > start) {
                readPart(Arrays.copyOfRange(body, start, end));
            }
            at = next;
        }
    }

    private void readPart(byte[] part) {
        int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (split < 0) {
            return;
        }
        String headers = new String(part, 0, split, StandardCharsets.UTF_8);
        byte[] data = Arrays.copyOfRange(part, split + 4, part.length);
        String name = attribute(headers, "name");
        String fileName = attribute(headers, "filename");
        if (name == null) {
            return;
        }
        if (fileName != null) {
            files.put(name, new Part(fileName, data));
        } else {
            params.putIfAbsent(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int i = headers.indexOf(key);
        if (i < 0) {
            key = ";" + name + "=\"";
            i = headers.indexOf(key);
        }
        if (i < 0) {
            return null;
        }
        int start = i + key.length();
        int end = headers.indexOf('"', start);
        return end < 0 ? null : headers.substring(start, end);
    }

    private static boolean startsWith(byte[] data, int at, String s) {
        if (at + s.length() > data.length) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (data[at + i] != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

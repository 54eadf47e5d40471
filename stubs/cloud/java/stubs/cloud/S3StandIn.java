/*
 * Serves path-style S3 object requests from files under root: a PUT stores the body, first
 * stripping aws-chunked framing, and a HEAD or GET returns the stored bytes with an MD5 ETag.
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the Amazon S3 service that the file-collect S3 backend (S3FileTransfer) talks to
 * when its question config gives an "endpoint": path-style object PUT, HEAD and GET only, objects
 * kept as files under root/bucket/key, the ETag being the hex MD5 of the object as S3 gives it
 * for a single-part upload. Signatures are not checked. Run: java stubs.cloud.S3StandIn PORT DIR
 */
public class S3StandIn extends StandInServer {
    public final File root;

    public S3StandIn(int port, File root) throws IOException {
        super(port);
        this.root = root;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        File object = new File(root, exchange.getRequestURI().getPath());
        String method = exchange.getRequestMethod();
        try {
            if ("PUT".equals(method)) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                // The SDK signs object uploads chunk by chunk (aws-chunked); the object is the
                // chunks' data.
                String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
                String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
                if ((encoding != null && encoding.contains("aws-chunked")) || (sha != null && sha.startsWith("STREAMING-"))) {
                    body = unchunk(body);
                }
                // The folders are made on demand, so a PUT into a bucket that does not exist
                // succeeds here, where S3 answers NoSuchBucket.
                object.getParentFile().mkdirs();
                Files.write(object.toPath(), body);
                exchange.getResponseHeaders().add("ETag", etag(body));
                exchange.sendResponseHeaders(200, -1);
            } else if (("HEAD".equals(method) || "GET".equals(method)) && object.isFile()) {
                byte[] body = Files.readAllBytes(object.toPath());
                exchange.getResponseHeaders().add("ETag", etag(body));
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                if ("HEAD".equals(method)) {
                    exchange.getResponseHeaders().add("Content-Length", Integer.toString(body.length));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            } else {
                // Any other method, DELETE included, gets NoSuchKey here, whereas S3 answers a
                // DELETE with 204.
                byte[] error = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                        + "<Message>The specified key does not exist.</Message></Error>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/xml");
                if ("HEAD".equals(method)) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(404, error.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(error);
                    }
                }
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** aws-chunked: "hex-size;chunk-signature=...\r\n" data "\r\n", ending with a 0-size chunk. */
    static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            data.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return data.toByteArray();
    }

    static String etag(byte[] body) throws Exception {
        return '"' + md5Hex(body) + '"';
    }

    public static void main(String[] args) throws Exception {
        S3StandIn standIn = new S3StandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("S3 stand-in on http://127.0.0.1:" + standIn.getPort());
    }
}

/*
 * Loopback stands in for remote servers with a JDK HttpServer on the loopback address and a port
 * the system picks. A single handler for "/" records every request, then answers. A POST gets
 * postStatus and postAnswer. A path present in files gets its bytes, starting from the Range
 * header's offset. Anything else gets 404. Tests change the public fields between calls while the
 * handler runs on server threads, hence the concurrent collections and volatile fields.
 */
package com.cylenor.rktv;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The servers the page names, played on loopback: serves files (with Range) and records posts. */
public class Loopback implements AutoCloseable {
    public static class Request {
        public final String method, path;
        public final Headers headers;
        public final String body;

        /**
         * The body has already been read in full and decoded as UTF-8 by the handler.
         */
        Request(String method, String path, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer server;
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    public volatile int postStatus = 200;
    public volatile String postAnswer = "{\"code\":0}";
    /** A server that answers Range with the whole file, and one that sends no Content-Length. */
    public volatile boolean ignoreRange, noLength;

    public Loopback() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // The whole request body is read before anything is recorded or answered.
                in.transferTo(body);
            }
            String path = exchange.getRequestURI().getPath();
            requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestHeaders(),
                    body.toString(StandardCharsets.UTF_8)));
            byte[] answer;
            int status;
            if ("POST".equals(exchange.getRequestMethod())) {
                status = postStatus;
                answer = postAnswer.getBytes(StandardCharsets.UTF_8);
            } else if (files.containsKey(path)) {
                byte[] file = files.get(path);
                String range = ignoreRange ? null : exchange.getRequestHeaders().getFirst("Range");
                // Only the start offset of Range is used. For example, "bytes=100-199" sends bytes
                // 100 to the end with status 206. ignoreRange makes the header count as absent,
                // giving 200 and the whole file.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                status = range == null ? 200 : 206;
                answer = java.util.Arrays.copyOfRange(file, from, file.length);
            } else {
                status = 404;
                answer = new byte[0];
            }
            // -1 tells HttpServer there is no body, and 0 means chunked with no Content-Length. An
            // empty answer always gets -1; otherwise noLength picks chunked over the exact length.
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : noLength ? 0 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url(String path) {
        // The URL uses the port the system bound, so it is only valid after the constructor
        // returns.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public List<Request> requests(String path) {
        List<Request> found = new java.util.ArrayList<>();
        // Paths must match exactly, and records come back in the order they arrived.
        for (Request request : requests) if (request.path.equals(path)) found.add(request);
        return found;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}

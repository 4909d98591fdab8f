package com.jalvovo.privateapp;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalServer implements Closeable {
    private final ServerSocket server;
    private final AssetManager assets;
    /**
     * Twelve workers bound concurrent requests, and newFixedThreadPool queues further sockets
     * until a worker frees up. A long-lived /api/events stream holds one worker for its whole
     * life.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(12);
    /**
     * Open client sockets, kept so close can break workers out of blocking reads. serve removes
     * its own entry in its finally block.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * Upstream connections for /api/events, kept so switchEndpoint can cut them and make the page
     * reconnect against the new endpoint.
     */
    private final Set<HttpURLConnection> eventConnections = ConcurrentHashMap.newKeySet();
    private final SessionObserver observer;
    /**
     * Read by worker threads on each /api/ request. An empty value means offline mode, and /api/
     * then answers 503.
     */
    private volatile String endpoint;
    /**
     * Set by close. It ends the accept loop and suppresses observer callbacks and error replies
     * during shutdown.
     */
    private volatile boolean closed;

    /**
     * Callbacks run on worker threads, not on the thread that built the server.
     */
    public interface SessionObserver {
        void authenticated(String endpoint, String cookie);

        void loggedOut();

        default void unavailable() {
        }
    }

    public LocalServer(
            AssetManager assets,
            String endpoint,
            int preferredPort,
            SessionObserver observer
    ) throws IOException {
        this.observer = observer;
        this.assets = assets;
        this.endpoint = endpoint;
        ServerSocket s;
        try {
            // The preferred port is tried first, with a backlog of 12. If binding fails, for
            // example because the port is taken, port 0 lets the OS pick a free port, so callers
            // must read port() or origin() for the actual one.
            s = new ServerSocket(preferredPort, 12, InetAddress.getByName("127.0.0.1"));
        } catch (IOException ignored) {
            s = new ServerSocket(0, 12, InetAddress.getByName("127.0.0.1"));
        }
        server = s;
        Thread acceptor = new Thread(() -> {
            // Accept errors are swallowed and the loop retries. Once close has closed the server
            // socket, accept throws and the closed flag ends the loop.
            while (!closed) {
                try {
                    Socket client = server.accept();
                    // The socket is registered before it is handed off, so close can reach it even
                    // while it waits in the pool queue.
                    sockets.add(client);
                    workers.execute(() -> serve(client));
                } catch (Exception ignored) {
                    if (closed) break;
                }
            }
        }, "simplechat-loopback");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String endpoint() {
        return endpoint;
    }

    public void switchEndpoint(String nextEndpoint) {
        // Requests already in flight keep the endpoint they captured. Disconnected event streams
        // fail inside serve, and its catch skips unavailable because their captured endpoint no
        // longer matches.
        endpoint = nextEndpoint;
        for (HttpURLConnection connection : eventConnections) connection.disconnect();
    }

    public LocalServer(AssetManager assets, String endpoint, int preferredPort) throws IOException {
        // Without an observer, every session and availability callback is skipped.
        this(assets, endpoint, preferredPort, null);
    }

    public String origin() {
        // This exact string is what the browser's Origin header must equal for serve to accept it.
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public int port() {
        return server.getLocalPort();
    }

    /**
     * Reads bytes up to LF, drops every CR and decodes the result as UTF-8. End of stream returns
     * whatever was read, so a closed connection yields an empty string.
     */
    private String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (; ; ) {
            int b = in.read();
            if (b == -1 || b == '\n') return out.toString(StandardCharsets.UTF_8.name());
            if (b != '\r') out.write(b);
            // The size is checked after the write, so the 8193rd kept byte is the one that throws.
            if (out.size() > 8192) throw new IOException("Header too long");
        }
    }

    private void headers(
            OutputStream out,
            int code,
            String type,
            String extra
    ) throws IOException {
        // Only 200, 201 and 401 get their usual reason phrase; every other code, such as 403 or
        // 503, is sent with "Response".
        String status = code == 200 ? "OK" : code == 201 ? "Created" : code == 401 ? "Unauthorized" : "Response";
        // The extra argument must be empty or a run of CRLF-terminated header lines, since the
        // final CRLF here ends the header block.
        String response = "HTTP/1.1 " + code + " " + status + "\r\n" +
                "Content-Type: " + type + "\r\n" +
                "Connection: close\r\n" +
                "Cache-Control: no-store\r\n" +
                "X-Content-Type-Options: nosniff\r\n" +
                extra + "\r\n";
        out.write(response.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void error(OutputStream out, int code, String message) throws IOException {
        byte[] body = ("{\"error\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
        headers(out, code, "application/json; charset=utf-8", "Content-Length: " + body.length + "\r\n");
        out.write(body);
    }

    private void serve(Socket client) {
        HttpURLConnection upstream = null;
        String current = null;
        // Set once a status line has been written, so no error response follows it.
        boolean responded = false;
        try {
            // A browser that stalls for 15 seconds while sending headers or an upload body causes
            // an exception, which the catch turns into a 503 reply.
            client.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String[] first = line(in).split(" ");
            // A blank or malformed request line, such as the empty string from an already closed
            // connection, ends the exchange with no reply at all.
            if (first.length < 2) return;
            String method = first[0];
            String target = first[1];
            Map<String, String> headers = new HashMap<>();
            for (int count = 0; ; count++) {
                String header = line(in);
                if (header.isEmpty()) break;
                // The count is checked after the blank-line test, so 80 headers are accepted and
                // the 81st throws. Names are lowercased, a repeated name keeps its last value, and
                // lines without a colon are ignored.
                if (count >= 80) throw new IOException("Too many headers");
                int separator = header.indexOf(':');
                if (separator > 0) {
                    headers.put(
                            header.substring(0, separator).toLowerCase(Locale.ROOT),
                            header.substring(separator + 1).trim()
                    );
                }
            }
            // Only requests addressed to this loopback origin are served.
            if (!headers.getOrDefault("host", "").equals("127.0.0.1:" + server.getLocalPort())) {
                error(out, 403, "访问被拒绝");
                return;
            }
            String origin = headers.get("origin");
            // A missing Origin header is allowed; one that is present must match origin() exactly.
            if (origin != null && !origin.equals(origin())) {
                error(out, 403, "不允许跨站访问");
                return;
            }
            if (!(method.equals("GET") || method.equals("POST"))) {
                error(out, 405, "方法不支持");
                return;
            }
            if (target.startsWith("/api/")) {
                if (endpoint.isEmpty()) {
                    error(out, 503, "当前是离线体验，请先连接聊天服务");
                    return;
                }
                // The URI constructor throws on malformed targets, which the catch answers with
                // 503. A target such as /api/../admin is rejected, so appending the target to the
                // endpoint cannot leave its /api/ path.
                URI parsed = new URI(target);
                if (parsed.isAbsolute() || parsed.getRawAuthority() != null ||
                        parsed.getPath().contains("..") || parsed.getPath().contains("\\")) {
                    error(out, 400, "路径错误");
                    return;
                }
                // The endpoint is captured once, so this request, its observer callback and the
                // catch comparison all use one value even if switchEndpoint runs meanwhile.
                current = endpoint;
                upstream = (HttpURLConnection) new URL(current + target).openConnection();
                // Only the exact target /api/events is tracked; a target with a query string is
                // not.
                if (target.equals("/api/events")) eventConnections.add(upstream);
                // Redirects are passed to the browser as-is instead of being followed here.
                upstream.setInstanceFollowRedirects(false);
                upstream.setRequestMethod(method);
                upstream.setConnectTimeout(8000);
                upstream.setReadTimeout(target.equals("/api/events") ? 45000 : 20000);
                // Only these five request headers are forwarded upstream; all others are dropped.
                for (String key : new String[]{"cookie", "content-type", "accept", "range", "if-range"}) {
                    if (headers.containsKey(key)) upstream.setRequestProperty(key, headers.get(key));
                }
                if (method.equals("POST")) {
                    // A non-numeric length throws and gets a 503. The allowed range is 0 to
                    // 15,728,640 bytes, and fixed-length streaming requires exactly that many
                    // bytes to be sent.
                    int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
                    if (length < 0 || length > 15 * 1024 * 1024) {
                        error(out, 413, "文件太大");
                        return;
                    }
                    upstream.setDoOutput(true);
                    upstream.setFixedLengthStreamingMode(length);
                    try (OutputStream upload = upstream.getOutputStream()) {
                        byte[] buffer = new byte[16384];
                        while (length > 0) {
                            // Never reads past the body. For a length of 20000, this reads 16384
                            // bytes and then 3616.
                            int count = in.read(buffer, 0, Math.min(buffer.length, length));
                            if (count < 0) throw new EOFException();
                            upload.write(buffer, 0, count);
                            length -= count;
                        }
                    }
                }
                // This call sends the request and blocks until the upstream status line arrives.
                int code = upstream.getResponseCode();
                StringBuilder copied = new StringBuilder();
                if (observer != null && !closed && code >= 200 && code < 300) {
                    if (target.equals("/api/logout")) observer.loggedOut();
                    else if (target.equals("/api/login") || target.equals("/api/register") ||
                            target.equals("/api/me")) {
                        String cookies = upstream.getHeaderField("Set-Cookie");
                        // HttpURLConnection returns only the last Set-Cookie value here. With
                        // none, the browser's own cookie is used, so /api/me can confirm an
                        // existing session.
                        if (cookies == null) cookies = headers.get("cookie");
                        if (cookies != null) {
                            // This matches session= followed by exactly 64 lowercase hex
                            // characters, at the start or after a semicolon, and ending at a
                            // semicolon or the end. For example, "session=<64 hex>; Path=/"
                            // matches, but "xsession=…" and uppercase hex do not.
                            Matcher matcher = Pattern.compile("(?:^|;\\s*)session=([a-f0-9]{64})(?:;|$)")
                                    .matcher(cookies);
                            if (matcher.find()) observer.authenticated(current, "session=" + matcher.group(1));
                        }
                    }
                }
                for (String key : new String[]{
                        "Set-Cookie", "Content-Disposition", "Content-Security-Policy",
                        "Content-Length", "Content-Range", "Accept-Ranges"
                }) {
                    // If the header map has no entry under this exact spelling, a single-value
                    // lookup is tried instead.
                    List<String> values = upstream.getHeaderFields().get(key);
                    if (values == null) {
                        String single = upstream.getHeaderField(key);
                        if (single != null) values = Collections.singletonList(single);
                    }
                    if (values != null) for (String value : values) {
                        // Browsers do not store Secure cookies received over plain http, so the
                        // attribute is removed for this loopback origin.
                        copied.append(key).append(": ").append(value.replace("; Secure", "")).append("\r\n");
                    }
                }
                // Set before the status line is written, so a later failure never sends a second
                // response.
                responded = true;
                headers(
                        out,
                        code,
                        upstream.getContentType() == null ? "application/json" : upstream.getContentType(),
                        copied.toString()
                );
                // The error stream may be null, in which case only the headers are sent.
                InputStream body = code >= 400 ? upstream.getErrorStream() : upstream.getInputStream();
                if (body != null) try (body) {
                    byte[] buffer = new byte[16384];
                    int count;
                    while (!closed && (count = body.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        // Flushing each chunk pushes event-stream data to the page as it arrives.
                        out.flush();
                    }
                }
                out.flush();
                return;
            }
            // The query is dropped and "/" maps to index.html; for example, /app.js?v=2 serves
            // app.js.
            String resourcePath = target.split("\\?", 2)[0];
            String name = resourcePath.equals("/") ? "index.html" : resourcePath.substring(1);
            List<String> allowed = Arrays.asList(
                    "index.html", "app-icon.png", "style.css", "app.js", "app-updates.js", "demo.js",
                    "voice-recorder.js", "chat-view.js", "message-actions.js", "report-ui.js",
                    "password-ui.js", "send-queue.js"
            );
            // Only names on this list ever reach assets.open, so nested or other paths get a 404.
            if (!allowed.contains(name)) {
                error(out, 404, "页面不存在");
                return;
            }
            // The type is chosen by file extension; index.html is the only listed name that falls
            // through to HTML.
            String type = name.endsWith(".js") ? "text/javascript; charset=utf-8"
                    : name.endsWith(".css") ? "text/css; charset=utf-8"
                    : name.endsWith(".png") ? "image/png"
                    : "text/html; charset=utf-8";
            responded = true;
            headers(
                    out,
                    200,
                    type,
                    "Content-Security-Policy: default-src 'self'; script-src 'self'; " +
                            "style-src 'self'; img-src 'self' data: blob:; media-src 'self' blob: data:; " +
                            "connect-src 'self'; frame-ancestors 'none'; base-uri 'none'; " +
                            "form-action 'self'\r\n"
            );
            // A failure here comes after the headers, so no error body follows and the page sees a
            // truncated response.
            try (InputStream asset = assets.open("web/" + name)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = asset.read(buffer)) != -1) out.write(buffer, 0, count);
            }
        } catch (Exception failed) {
            // Any failure is reported, including ones on the browser side of the connection, but
            // not one on an endpoint that switchEndpoint has since left.
            if (observer != null && !closed && (current == null || current.equals(endpoint))) observer.unavailable();
            // An error reply is written only when no status line has gone out yet.
            if (!responded && !closed) {
                try {
                    error(
                            client.getOutputStream(),
                            503,
                            "连接不到聊天服务，请检查网络或稍后重试"
                    );
                } catch (IOException ignored) {
                }
            }
        } finally {
            // Removing the connection stops switchEndpoint from touching it after this request
            // ends.
            if (upstream != null) {
                eventConnections.remove(upstream);
                upstream.disconnect();
            }
            sockets.remove(client);
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void close() {
        // The flag is set first so the acceptor and workers already see it when their sockets
        // start throwing.
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        // Closing client sockets unblocks workers in reads. Queued connections that never reach a
        // worker were registered on accept, so they are closed here too.
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        // This interrupts running workers and discards tasks still in the queue.
        workers.shutdownNow();
    }
}

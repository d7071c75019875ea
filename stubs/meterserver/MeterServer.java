/*
 * Stand-in for the app's own web server (meter.lanteza.com), which is not part of the project: a
 * small HTTP server on this machine for tests. Started, it sets the setting "lanteza.server", so
 * HttpConnection sends the app's requests here instead.
 */
package meterserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers what the app asks its server:
 * <ul>
 * <li>POST /friends/ACTION: the friends service; the reply is {"status": "ok"} with the data set
 * for that action by {@link #setFriendsData}, or {"status": "error", ...} after
 * {@link #failFriends}.</li>
 * <li>GET /news-1/?check=1...: {"newsID": n}, n set by {@link #setNewsId}.</li>
 * <li>anything else (uploads of e-mail updates, exports, registration, support files): 200 with
 * "OK" as text/plain, the answer UploadFile takes for success.</li>
 * </ul>
 * Every request is kept, with its method, path and body, for the test to look at.
 */
public final class MeterServer {

    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final byte[] body;

        Request(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final java.util.Map<String, String> friendsData = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile String friendsError;
    private volatile int newsId;

    private MeterServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts on a free port of 127.0.0.1 and points the app at it.
     */
    public static MeterServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        MeterServer meterServer = new MeterServer(http);
        http.createContext("/", meterServer::handle);
        http.start();
        System.setProperty("lanteza.server", "http://127.0.0.1:" + http.getAddress().getPort());
        return meterServer;
    }

    public void stop() {
        System.clearProperty("lanteza.server");
        server.stop(0);
    }

    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * The JSON object put under "data" in the reply to the friends action.
     */
    public void setFriendsData(String action, String json) {
        friendsData.put(action, json);
    }

    /**
     * Friends requests fail with this error code until called with null.
     */
    public void failFriends(String errorCode) {
        friendsError = errorCode;
    }

    public void setNewsId(int newsId) {
        this.newsId = newsId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(new Request(exchange.getRequestMethod(), path, query, readAll(exchange.getRequestBody())));
        if (path.startsWith("/friends/")) {
            String action = path.substring("/friends/".length());
            String reply = friendsError != null
                    ? "{\"status\":\"error\",\"errorCode\":\"" + friendsError + "\",\"message\":\"" + friendsError + "\"}"
                    : "{\"status\":\"ok\",\"data\":" + friendsData.getOrDefault(action, "{}") + "}";
            send(exchange, 200, "application/json", reply);
        } else if (path.startsWith("/news-1") && query != null && query.contains("check=1")) {
            send(exchange, 200, "application/json", "{\"newsID\":" + newsId + "}");
        } else {
            send(exchange, 200, "text/plain", "OK");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

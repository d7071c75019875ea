/*
 * Stand-in for the app's own web server (meter.lanteza.com), for the Strava API and for the
 * weather attribution host, which are not part of the project: a small HTTP server on this machine
 * for tests. Started, it sets the settings "lanteza.server", "strava.server" and
 * "weatherkit.server", so HttpConnection sends those requests here.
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
import java.nio.file.Files;
import java.nio.file.Paths;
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
 * <li>GET /products/...: the app's product list (a JSON array) set by {@link #setProducts}, or an
 * empty one.</li>
 * <li>GET /weather/...: {"weather": observation} with the observation set by {@link #setWeather},
 * or {"error": ...} while none is set (no weather service stands behind it).</li>
 * <li>POST /oauth/token (Strava): a code or a refresh token that this server issued is exchanged
 * for a new access token, refresh token and expiry, a code also for the athlete who authorized the
 * app; anything else gets 400.</li>
 * <li>POST /api/v3/uploads (Strava): with an access token this server issued, the upload is kept
 * and gets the next id (201); a file sent before is refused as a duplicate (409); no or an
 * unknown token gets 401.</li>
 * <li>GET /attribution/LOCALE (the weather attribution): JSON, typed application/json alone as the
 * app reads only that, naming the path of its logo for light and dark backgrounds,
 * /attribution-logo.png, which is a placeholder, one solid shape (image/png).</li>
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
    private volatile String weather;
    private volatile String products = "[]";
    private final java.util.Set<String> stravaTokens = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.util.Map<String, String> stravaAthletes = new java.util.concurrent.ConcurrentHashMap<>();
    private final List<byte[]> stravaUploads = new ArrayList<>();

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
        System.setProperty("strava.server", "http://127.0.0.1:" + http.getAddress().getPort());
        System.setProperty("weatherkit.server", "http://127.0.0.1:" + http.getAddress().getPort());
        return meterServer;
    }

    public void stop() {
        System.clearProperty("lanteza.server");
        System.clearProperty("strava.server");
        System.clearProperty("weatherkit.server");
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

    /**
     * The products (a JSON array) that the product list requests get.
     */
    public void setProducts(String json) {
        products = json;
    }

    /**
     * The observation (a JSON object) that the weather requests get; null for none.
     */
    public void setWeather(String json) {
        weather = json;
    }

    /**
     * Lets the athlete of this name authorize the app on Strava: the code that the authorization
     * page would hand back.
     */
    public String stravaAuthorizationCode(String firstname, String lastname) {
        String code = issue("code");
        stravaAthletes.put(code, "{\"id\":" + (stravaAthletes.size() + 1) + ",\"firstname\":\"" + firstname + "\",\"lastname\":\"" + lastname + "\"}");
        return code;
    }

    /**
     * The files uploaded to Strava, in order.
     */
    public List<byte[]> getStravaUploads() {
        synchronized (stravaUploads) {
            return new ArrayList<>(stravaUploads);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Request request = new Request(exchange.getRequestMethod(), path, query, readAll(exchange.getRequestBody()));
        requests.add(request);
        if (path.startsWith("/friends/")) {
            String action = path.substring("/friends/".length());
            String reply = friendsError != null
                    ? "{\"status\":\"error\",\"errorCode\":\"" + friendsError + "\",\"message\":\"" + friendsError + "\"}"
                    : "{\"status\":\"ok\",\"data\":" + friendsData.getOrDefault(action, "{}") + "}";
            send(exchange, 200, "application/json", reply);
        } else if (path.startsWith("/news-1") && query != null && query.contains("check=1")) {
            send(exchange, 200, "application/json", "{\"newsID\":" + newsId + "}");
        } else if (path.startsWith("/products/")) {
            send(exchange, 200, "application/json", products);
        } else if (path.startsWith("/weather/")) {
            String observation = weather;
            send(exchange, 200, "application/json", observation != null ? "{\"weather\":" + observation + "}" : "{\"error\":\"no observation\"}");
        } else if (path.startsWith("/attribution/")) {
            byte[] reply = "{\"logoLight@3x\":\"/attribution-logo.png\",\"logoDark@3x\":\"/attribution-logo.png\"}".getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, "application/json", reply);
        } else if (path.equals("/attribution-logo.png")) {
            // Read from the project folder, where the tests run.
            send(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs", "meterserver", "weather-attribution-logo.png")));
        } else if (path.equals("/oauth/token")) {
            String grant = formValue(request.bodyText(), "code");
            if (grant == null) {
                grant = formValue(request.bodyText(), "refresh_token");
            }
            if (grant != null && !grant.startsWith("access-") && stravaTokens.remove(grant)) {
                String athlete = stravaAthletes.remove(grant);
                String reply = "{\"token_type\":\"Bearer\",\"access_token\":\"" + issue("access") + "\",\"refresh_token\":\""
                        + issue("refresh") + "\",\"expires_at\":" + (System.currentTimeMillis() / 1000 + 21600)
                        + (athlete != null ? ",\"athlete\":" + athlete : "") + "}";
                send(exchange, 200, "application/json", reply);
            } else {
                send(exchange, 400, "application/json", "{\"message\":\"Bad Request\",\"errors\":[{\"code\":\"invalid\"}]}");
            }
        } else if (path.equals("/api/v3/uploads")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] file = request.body;
            String token = authorization != null ? authorization.replaceFirst("^Bearer ", "") : "";
            if (!token.startsWith("access-") || !stravaTokens.contains(token)) {
                send(exchange, 401, "application/json", "{\"message\":\"Authorization Error\"}");
                return;
            }
            synchronized (stravaUploads) {
                for (byte[] earlier : stravaUploads) {
                    if (java.util.Arrays.equals(earlier, file)) {
                        send(exchange, 409, "application/json", "{\"error\":\"the file is a duplicate of an earlier upload\",\"status\":\"409\"}");
                        return;
                    }
                }
                stravaUploads.add(file);
                send(exchange, 201, "application/json", "{\"id\":" + stravaUploads.size() + ",\"error\":null,\"status\":\"Your activity is still being processed.\"}");
            }
        } else {
            send(exchange, 200, "text/plain", "OK");
        }
    }

    private String issue(String kind) {
        String token = kind + "-" + java.util.UUID.randomUUID();
        stravaTokens.add(token);
        return token;
    }

    private static String formValue(String form, String name) {
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return java.net.URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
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
        send(exchange, status, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for the app's servers (stubs/): forecast.example, airquality.example, haze.example and
// www.met.gov.my. One local HTTP server, used as the app's HTTP proxy (http.proxyHost/Port), so
// every request arrives with its full URL. It serves the files of a data folder laid out host/path
// (setting stubs.data, default stubs/data; a missing file is a 404) and does the account and alert
// calls for real, kept in memory while it runs.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {
    private final HttpServer server;
    private final File data;
    /** Device id to its push token. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Email to that account's settings. */
    private final Map<String, JSONObject> settings = new ConcurrentHashMap<>();
    /** Email to its alerts, keyed by bookmark id. */
    public final Map<String, Map<String, JSONObject>> alerts = new ConcurrentHashMap<>();

    public StubServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts a server on the data folder of the stubs.data setting and makes it the HTTP proxy. */
    public static StubServer start() throws IOException {
        StubServer stub = new StubServer(new File(System.getProperty("stubs.data", "stubs/data")));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
        byte[] body = null;
        try {
            if (uri.getPath().startsWith("/web/")) {
                JSONObject reply = account(uri.getPath(), query(uri.getRawQuery()));
                body = reply == null ? null : reply.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                File file = new File(data, host + uri.getPath());
                body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private JSONObject account(String path, Map<String, String> q) throws JSONException {
        String[] required;
        switch (path) {
            case "/web/user2019/register_device/": required = new String[]{"device", "token"}; break;
            case "/web/user2019/download_setting/": required = new String[]{"email", "device"}; break;
            case "/web/alert2019/add/": required = new String[]{"email", "device", "id", "location", "lat", "lng"}; break;
            case "/web/alert2019/delete/": required = new String[]{"email", "device", "id"}; break;
            default: return null;
        }
        for (String field : required) {
            if (q.get(field) == null || q.get(field).isEmpty()) {
                return no("Missing " + field + ".");
            }
        }
        String email = q.get("email");
        Map<String, JSONObject> accountAlerts = email == null ? null : alerts.computeIfAbsent(email, e -> new ConcurrentHashMap<>());
        switch (path) {
            case "/web/user2019/register_device/":
                devices.put(q.get("device"), q.get("token"));
                email = q.get("device") + "@devices.example";
                settings.putIfAbsent(email, new JSONObject().put("status", "yes").put("email", email).put("warning_alert", "1")
                        .put("rain_alert", "1").put("psi_alert", "1").put("daytime", "0").put("weekday", "0"));
                return new JSONObject().put("status", "yes").put("email", email).put("device", q.get("device"))
                        .put("dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
            case "/web/user2019/download_setting/":
                return settings.containsKey(email) ? settings.get(email) : no("Unknown account.");
            case "/web/alert2019/add/":
                accountAlerts.put(q.get("id"), new JSONObject().put("id", q.get("id")).put("location", q.get("location"))
                        .put("lat", q.get("lat")).put("lng", q.get("lng")));
                return new JSONObject().put("status", "yes");
            default:
                return accountAlerts.remove(q.get("id")) != null ? new JSONObject().put("status", "yes") : no("No alert for this bookmark.");
        }
    }

    private static JSONObject no(String msg) throws JSONException {
        return new JSONObject().put("status", "no").put("msg", msg);
    }
}

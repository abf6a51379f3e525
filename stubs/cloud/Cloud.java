// Stand-in for the maker's servers: the app-version server and the cloud recording service, one
// small HTTP server on 127.0.0.1 port 18080 (the app's server_url setting points here).
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Cloud {
    public static final int PORT = 18080;
    private static Cloud instance;

    /** The newest version of the app, and the oldest one still allowed to run. */
    public volatile String latestVersion = "1.0.0";
    public volatile String oldestEnabled = "0.9.0";

    public static synchronized Cloud start() throws IOException {
        if (instance == null) {
            instance = new Cloud();
        }
        return instance;
    }

    private Cloud() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        server.createContext("/version.cgi", this::version);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** Seven fields: enabled, newest version, forcible update, download address, date, size, note. */
    private void version(HttpExchange exchange) throws IOException {
        String installed = query(exchange).getOrDefault("ver", "0");
        JSONArray answer = new JSONArray();
        answer.put(compare(installed, oldestEnabled) < 0 ? "N" : "Y");
        answer.put(latestVersion);
        answer.put("N");
        answer.put("http://127.0.0.1:" + PORT + "/app.apk");
        answer.put("2026-12-01");
        answer.put("");
        answer.put("");
        reply(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}

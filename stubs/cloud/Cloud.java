// Stand-in for the maker's servers: the app-version server and the cloud recording service, one
// small HTTP server on 127.0.0.1 port 18080 (server_url in the app's server.properties). The cloud
// keeps accounts, the devices bound to them, and each device's events with one MP4 per channel
// (made at start) and the event's GPS samples.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import device.Clip;

public class Cloud {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    public static final String DEVICE = "E56C000777", PASSWORD = "cloud1234";
    private static final String SEP = "__!!@@__";
    private static Cloud instance;

    /** The newest version of the app, and the oldest one still allowed to run. */
    public volatile String latestVersion = "1.0.0";
    public volatile String oldestEnabled = "0.9.0";
    /** Off, the version server gives no answer. */
    public volatile boolean versionServerUp = true;

    /** Account (a device id) and its password. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    public final Set<String> bound = Collections.synchronizedSet(new TreeSet<>());
    /** Events: time, and per channel the file name. */
    public final List<Event> events = new ArrayList<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<String> tokens = Collections.synchronizedSet(new TreeSet<>());

    public static class Event {
        public final String device;
        public final long time;
        public final String[] names;
        public final JSONArray gps = new JSONArray();

        Event(String device, long time, int channels) {
            this.device = device;
            this.time = time;
            names = new String[channels];
            String day = new SimpleDateFormat("yyyy-MM-dd_HH:mm").format(new Date(time));
            String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
            for (int ch = 0; ch < channels; ch++) {
                names[ch] = device + SEP + "1" + SEP + stamp + SEP + (ch + 1) + SEP + day + SEP + "event.mp4";
            }
            SimpleDateFormat hms = new SimpleDateFormat("HHmmss"), dmy = new SimpleDateFormat("ddMMyy");
            for (int s = 0; s < Clip.SECONDS; s++) {
                Date at = new Date(time + s * 1000L);
                String rmc = String.format("$GPRMC,%s,A,2502.%04d,N,12133.%04d,E,030.0,%05.1f,%s,,,A",
                        hms.format(at), 1000 + s * 150, 9000 + s * 150, 45.0 + s * 30, dmy.format(at));
                int sum = 0;
                for (char c : rmc.substring(1).toCharArray()) {
                    sum ^= c;
                }
                gps.put(s + ":" + rmc + String.format("*%02X", sum));
            }
        }
    }

    public static synchronized Cloud start() throws IOException {
        if (instance == null) {
            instance = new Cloud();
        }
        return instance;
    }

    private Cloud() throws IOException {
        accounts.put(DEVICE, PASSWORD);
        File work = Files.createTempDirectory("cloud").toFile();
        Clip[] clips = {new Clip(0, work), new Clip(1, work)};
        Calendar slot = Calendar.getInstance();
        slot.set(Calendar.HOUR_OF_DAY, slot.get(Calendar.HOUR_OF_DAY) / 2 * 2);
        slot.set(Calendar.MINUTE, 0);
        slot.set(Calendar.SECOND, 0);
        slot.set(Calendar.MILLISECOND, 0);
        for (long time : new long[]{slot.getTimeInMillis(), slot.getTimeInMillis() - 3 * 3600000L, slot.getTimeInMillis() - 24 * 3600000L}) {
            Event event = new Event(DEVICE, time, 2);
            events.add(event);
            for (int ch = 0; ch < 2; ch++) {
                files.put(event.names[ch], Clip.mp4(new Clip[]{clips[ch]}, 0, Clip.FPS * Clip.SECONDS, true, work));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        server.createContext("/version.cgi", this::version);
        server.createContext("/cloud/", this::cloud);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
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
        if (!versionServerUp) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        String installed = query(exchange).getOrDefault("ver", "0");
        JSONArray answer = new JSONArray();
        answer.put(compare(installed, oldestEnabled) < 0 ? "N" : "Y");
        answer.put(latestVersion);
        answer.put("N");
        answer.put(BASE + "/app.apk");
        answer.put("2026-12-01");
        answer.put("");
        answer.put("");
        reply(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void cloud(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/cloud/file/")) {
            byte[] file = files.get(path.substring("/cloud/file/".length()));
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                reply(exchange, "video/mp4", file);
            }
            return;
        }
        String answer;
        try {
            answer = answer(path.substring("/cloud/".length()), query(exchange)).toString();
        } catch (Exception e) {
            answer = "{\"STATUS\":\"900\"}";
        }
        reply(exchange, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static String status(JSONObject answer, String status) throws Exception {
        answer.put("STATUS", status);
        return status;
    }

    /** 000 done, 020 no such account, 021/023 wrong password, 401 not signed in. */
    private JSONObject answer(String call, Map<String, String> q) throws Exception {
        JSONObject answer = new JSONObject();
        String acc = q.get("acc"), pwd = q.get("pwd");
        if (call.equals("login") || call.equals("bind") || call.equals("device")) {
            if (!accounts.containsKey(acc)) {
                status(answer, "020");
            } else if (!accounts.get(acc).equals(pwd)) {
                status(answer, call.equals("bind") ? "023" : "021");
            } else if (call.equals("login")) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer.put("TOKEN", token);
                status(answer, "000");
            } else if (call.equals("bind")) {
                if ("Y".equals(q.get("bind"))) {
                    bound.add(q.get("device"));
                } else {
                    bound.remove(q.get("device"));
                }
                status(answer, "000");
            } else {
                answer.put("DEVICE_ID", acc);
                answer.put("PROD_ID", bound.contains(acc) ? "502" : "501");
                status(answer, "000");
            }
            return answer;
        }
        if (!tokens.contains(q.get("token"))) {
            status(answer, "401");
            return answer;
        }
        SimpleDateFormat minute = new SimpleDateFormat("yyyyMMddHHmm"), day = new SimpleDateFormat("yyyyMMdd");
        JSONArray data = new JSONArray();
        Set<String> seen = new TreeSet<>();
        for (Event event : events) {
            Date at = new Date(event.time);
            String d = day.format(at);
            if (call.equals("mp4url")) {
                for (String name : event.names) {
                    if (name.equals(q.get("name")) && files.containsKey(name)) {
                        answer.put("URL", BASE + "/cloud/file/" + name);
                        answer.put("GPS", event.gps);
                    }
                }
                continue;
            }
            if (!event.device.equals(q.get("device"))) {
                continue;
            }
            if (call.equals("events") && minute.format(at).compareTo(q.get("start")) >= 0 && minute.format(at).compareTo(q.get("end")) <= 0) {
                JSONObject row = new JSONObject();
                row.put("TIME", new SimpleDateFormat("yyyyMMddHHmmss").format(at));
                row.put("EVENT_TYPE", "1");
                row.put("EVENT_TYPE_NAME_EN", "G-sensor");
                row.put("EVENT_TYPE_NAME_TW", "G-sensor");
                row.put("NAME", new JSONArray(event.names));
                data.put(row);
            } else if (call.equals("hours") && d.equals(q.get("date")) && seen.add(d + at.getHours())) {
                data.put(new JSONObject(Map.of("YEAR", d.substring(0, 4), "MONTH", d.substring(4, 6), "DAY", d.substring(6),
                        "HOUR", String.valueOf(at.getHours()), "DEVICE_ID", event.device)));
            } else if (call.equals("days") && d.compareTo(q.get("start")) >= 0 && d.compareTo(q.get("end")) <= 0 && seen.add(d)) {
                data.put(new JSONObject(Map.of("YEAR", d.substring(0, 4), "MONTH", d.substring(4, 6), "DAY", d.substring(6),
                        "DEVICE_ID", event.device)));
            }
        }
        if (call.equals("mp4url")) {
            status(answer, answer.has("URL") ? "000" : "404");
        } else {
            answer.put("DATA", data);
            status(answer, "000");
        }
        return answer;
    }
}

// Stand-in for the dashcam: the camera's HTTP interface on 127.0.0.1 port 80 (the phone's Wi-Fi
// gateway points here), Basic auth admin:admin. It answers the requests the app sends, in the byte
// layout each of the app's readers expects, keeps the settings it is sent, and serves recordings it
// makes itself when it starts (see Clip).
package device;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class Camera {
    public static final String ADDRESS = "127.0.0.1";
    private static final String AUTH = "Basic YWRtaW46YWRtaW4=";
    private static Camera instance;

    public final Map<String, String> info = new ConcurrentHashMap<>();
    public final Map<String, String> status = new ConcurrentHashMap<>();
    public final Map<String, String> adas = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Request targets in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The GPS sentences the phone sent. */
    public final List<String> gps = Collections.synchronizedList(new ArrayList<>());
    /** Actions done through /action.cgi. */
    public final List<String> actions = Collections.synchronizedList(new ArrayList<>());
    /** Recording segments: start and end as UTC milliseconds, and an id. */
    public final List<long[]> segments = new ArrayList<>();
    /** The SD card: file names under mmc/dcim and their bytes. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Clip[] clips = new Clip[2];
    public volatile boolean recording = true;
    /** Live pictures being sent now. */
    public final java.util.concurrent.atomic.AtomicInteger liveStreams = new java.util.concurrent.atomic.AtomicInteger();
    final File work;
    private ServerSocket server;

    public static synchronized Camera start() throws IOException {
        if (instance == null) {
            instance = new Camera();
        }
        instance.online(true);
        return instance;
    }

    private Camera() throws IOException {
        work = Files.createTempDirectory("camera").toFile();
        clips[0] = new Clip(0, work);
        clips[1] = new Clip(1, work);
        reset();
        long now = System.currentTimeMillis() / 60000 * 60000;
        segments.add(new long[]{now - 60 * 60000, now - 50 * 60000, 1});
        segments.add(new long[]{now - 10 * 60000, now, 2});
        SimpleDateFormat name = new SimpleDateFormat("yyyyMMdd/yyyyMMdd_HHmmss");
        for (long[] segment : segments) {
            for (int ch = 0; ch < 2; ch++) {
                files.put(name.format(new Date(segment[0])) + ".ch" + (ch + 1) + ".mp4",
                        Clip.mp4(new Clip[]{clips[ch]}, 0, Clip.FPS * Clip.SECONDS, true, work));
            }
        }
        for (int ch = 0; ch < 2; ch++) {
            files.put(name.format(new Date(now - 30 * 60000)) + ".ch" + (ch + 1) + ".mp4", clips[ch].mulawMov(work));
        }
    }

    /** Back to the factory settings. */
    public void reset() {
        info.put("model", "E69-MP4");
        info.put("cam", "2");
        info.put("mdvr_id", "E69M000123");
        info.put("DeviceInfo", "E69-MP4 2CH HW1.0 V1.2.3 20261201");
        status.put("audioenable", "1");
        status.put("SdLife", "9650");
        status.put("Plate", "ABC1234");
        status.put("bitrate1", "4096");
        status.put("bitrate2", "1024");
        status.put("RecordItemLength", "60");
        status.put("VideoNorm", "0");
        status.put("PreOsdEnable", "1");
        status.put("PreOsdRegion2", "1");
        status.put("SpeedUnit", "0");
        status.put("RecordEnableCh3", "1");
        status.put("GSensorEnable", "1");
        status.put("GSensorLevel", "2");
        status.put("PowerOffTime", "300");
        status.put("framerate1", "30");
        status.put("timezone", "480");
        status.put("VideoResolution1", "1080P");
        status.put("Battery", "12.6V");
        status.put("Brightness1", "50");
        status.put("Brightness2", "50");
        status.put("WifiSsid", "E69-CAM");
        status.put("WifiPassword", "12345678");
        status.put("LocalView", "0");
        adas.put("CameraHeight", "120");
        adas.put("VehicleWidth", "180");
        adas.put("LaneDeparture", "1");
        adas.put("ForwardCollision", "1");
    }

    /** Off takes the camera off the network; on brings it back. */
    public synchronized void online(boolean on) throws IOException {
        if (on && server == null) {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new java.net.InetSocketAddress(InetAddress.getByName(ADDRESS), 80));
            final ServerSocket listening = server;
            Thread accept = new Thread(() -> {
                while (!listening.isClosed()) {
                    try {
                        Socket socket = listening.accept();
                        Thread t = new Thread(() -> serve(socket), "camera-connection");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "camera");
            accept.setDaemon(true);
            accept.start();
        } else if (!on && server != null) {
            server.close();
            server = null;
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            Map<String, String> headers = new ConcurrentHashMap<>();
            String target = readRequest(in, headers);
            if (target == null) {
                return;
            }
            requests.add(target);
            if (!AUTH.equals(headers.get("authorization"))) {
                out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            } else {
                route(target, headers, out);
            }
            out.flush();
            s.shutdownOutput();
            byte[] drain = new byte[4096];
            s.setSoTimeout(5000);
            while (in.read(drain) > 0) {
                // the client's padding and its close
            }
        } catch (IOException e) {
            // the client left
        }
    }

    /** Reads the request head; returns the target, or null when the client sent nothing. */
    private static String readRequest(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        String requestLine = null;
        int b;
        while ((b = in.read()) >= 0) {
            if (b == 0 || b == '\r') {
                continue;
            }
            if (b != '\n') {
                line.write(b);
                continue;
            }
            String text = line.toString(StandardCharsets.ISO_8859_1);
            line.reset();
            if (requestLine == null) {
                requestLine = text;
            } else if (text.isEmpty()) {
                break;
            } else if (text.indexOf(':') > 0) {
                headers.put(text.substring(0, text.indexOf(':')).trim().toLowerCase(), text.substring(text.indexOf(':') + 1).trim());
            }
        }
        return requestLine == null ? null : requestLine.split(" ")[1];
    }

    static Map<String, String> query(String target) {
        Map<String, String> params = new LinkedHashMap<>();
        int q = target.indexOf('?');
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(OutputStream out, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
    }

    private static void text(OutputStream out, String body) throws IOException {
        send(out, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private void route(String target, Map<String, String> headers, OutputStream out) throws IOException {
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        Map<String, String> params = query(target);
        switch (path) {
            case "/info.cgi":
                text(out, lines(info));
                break;
            case "/status.cgi":
                Map<String, String> all = new LinkedHashMap<>(status);
                all.put("DeviceInfo", info.get("DeviceInfo"));
                text(out, lines(all));
                break;
            case "/setparam.cgi":
                text(out, setParams(params) ? "OK" : "NG");
                break;
            case "/action.cgi":
                text(out, action(params.get("cmd")) ? "OK" : "NG");
                break;
            case "/adas.cgi":
                text(out, lines(adas));
                break;
            case "/gps.cgi":
                gps.add(params.get("nmea"));
                text(out, "OK");
                break;
            case "/recordlist.cgi":
                recordList(params, out);
                break;
            case "/setadas.cgi":
                text(out, setAdas(params) ? "OK" : "NG");
                break;
            case "/playback.cgi":
                playback(params, out);
                break;
            case "/download.cgi":
                download(params, out);
                break;
            case "/sdlist.cgi":
                sdList(out);
                break;
            case "/sdget.cgi":
                sdFile(params.get("fn"), headers.get("range"), true, out);
                break;
            case "/downfile.ts":
                sdFile(params.get("fn"), null, false, out);
                break;
            default:
                if (path.startsWith("/videocif")) {
                    live(Integer.parseInt(path.substring("/videocif".length(), path.indexOf('.'))), out);
                } else {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                }
        }
    }

    private static String lines(Map<String, String> map) {
        StringBuilder body = new StringBuilder();
        synchronized (map) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                body.append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
            }
        }
        return body.toString();
    }

    /** Takes every parameter or none: a value the camera does not accept refuses the request. */
    private boolean setParams(Map<String, String> params) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!accepts(e.getKey(), e.getValue())) {
                return false;
            }
        }
        status.putAll(params);
        return !params.isEmpty();
    }

    private static boolean accepts(String key, String value) {
        switch (key) {
            case "audioenable": case "PreOsdEnable": case "PreOsdRegion2": case "GSensorEnable": case "RecordEnableCh3": case "VideoNorm":
                return value.equals("0") || value.equals("1");
            case "SpeedUnit":
                return value.matches("[012]");
            case "GSensorLevel":
                return value.matches("[123]");
            case "bitrate1":
                return value.matches("512|1024|2048|3072|4096|5120|6144");
            case "RecordItemLength":
                return value.matches("60|180|300");
            case "VideoResolution1":
                return value.equals("720P") || value.equals("1080P");
            case "PowerOffTime":
                return value.matches("\\d{1,5}") && Integer.parseInt(value) <= 86400;
            case "framerate1":
                return value.matches("\\d{1,2}") && Integer.parseInt(value) >= 1 && Integer.parseInt(value) <= 30;
            case "Brightness1": case "Brightness2":
                return value.matches("\\d{1,3}") && Integer.parseInt(value) >= 1 && Integer.parseInt(value) <= 100;
            case "Plate": case "WifiSsid":
                return !value.isEmpty() && value.length() <= 16;
            case "WifiPassword":
                return value.length() >= 8 && value.length() <= 63;
            case "DateTime":
                return value.matches("\\d{14}");
            case "timezone":
                return value.matches("-?\\d{1,3}");
            default:
                return false;
        }
    }

    private boolean action(String cmd) {
        if (cmd == null) {
            return false;
        }
        switch (cmd) {
            case "reset":
                reset();
                break;
            case "formatsd":
                status.put("SdLife", "10000");
                break;
            case "changelive":
                status.put("LocalView", status.get("LocalView").equals("0") ? "1" : "0");
                break;
            case "stoprecord":
                recording = false;
                break;
            case "startrecord":
                recording = true;
                break;
            default:
                return false;
        }
        actions.add(cmd);
        return true;
    }

    static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static long utc(String text) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(text).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Known ADAS keys take numbers. */
    private boolean setAdas(Map<String, String> params) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!adas.containsKey(e.getKey()) || !e.getValue().matches("-?\\d{1,6}")) {
                return false;
            }
        }
        adas.putAll(params);
        return !params.isEmpty();
    }

    /** The segment that holds this instant, or null. */
    private long[] segmentAt(long time) {
        for (long[] segment : segments) {
            if (time >= segment[0] && time < segment[1]) {
                return segment;
            }
        }
        return null;
    }

    private static void notFound(OutputStream out) throws IOException {
        out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * A recording from a start time, paced as it was recorded: multipart parts of one access unit
     * each, stamped with X-Time, until the end time or the end of the segment.
     */
    private void playback(Map<String, String> params, OutputStream out) throws IOException {
        long from = utc(params.get("starttime")), to = utc(params.get("endtime"));
        int ch = Integer.parseInt(params.getOrDefault("channel", "0"));
        long[] segment = segmentAt(from);
        if (segment == null || ch < 0 || ch >= clips.length) {
            notFound(out);
            return;
        }
        out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=cameraframe\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        long step = 1000 / Clip.FPS;
        try {
            for (long t = from; t <= Math.min(to, segment[1] - step) && server != null; t += step) {
                Clip clip = clips[ch];
                part(out, clip.frames.get((int) ((t - segment[0]) / step % clip.frames.size())), "X-Time: " + utc(t));
                Thread.sleep(step);
            }
        } catch (InterruptedException e) {
            // the camera is going away
        }
    }

    /** An MP4 of a channel's recording (all channels for the index after the last) between two times. */
    private void download(Map<String, String> params, OutputStream out) throws IOException {
        long from = utc(params.get("starttime")), to = utc(params.get("endtime")) + 1000;
        int ch = Integer.parseInt(params.getOrDefault("channel", "0"));
        long[] segment = segmentAt(from);
        if (segment == null || ch < 0 || ch > clips.length) {
            notFound(out);
            return;
        }
        long step = 1000 / Clip.FPS;
        send(out, "video/mp4", Clip.mp4(ch == clips.length ? clips : new Clip[]{clips[ch]},
                (from - segment[0]) / step, (Math.min(to, segment[1]) - segment[0]) / step, false, work));
    }

    /** Status line, two header lines and a blank line, then the JSON in one write. */
    private void recordList(Map<String, String> params, OutputStream out) throws IOException {
        long from = utc(params.get("starttime")), to = utc(params.get("endtime"));
        int max = Integer.parseInt(params.getOrDefault("maxcount", "9999"));
        JSONArray list = new JSONArray();
        for (long[] segment : segments) {
            if (segment[1] >= from && segment[0] <= to && list.length() < max) {
                list.put(new JSONObject(Map.of("start", utc(segment[0]), "end", utc(segment[1]), "id", String.valueOf(segment[2]))));
            }
        }
        byte[] body = new JSONObject(Map.of("recordlist", list)).toString().getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        out.write(body);
    }

    private void sdList(OutputStream out) throws IOException {
        JSONArray list = new JSONArray();
        synchronized (files) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                list.put(new JSONObject(Map.of("fname", e.getKey(), "fsize", String.valueOf(e.getValue().length),
                        "duration", String.valueOf(Clip.SECONDS))));
            }
        }
        send(out, "application/json", new JSONObject(Map.of("filelist", list)).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A file of the SD card: /sdget.cgi answers with three header lines, Content-Length last,
     * and byte ranges; /downfile.ts with two.
     */
    private void sdFile(String fn, String range, boolean big, OutputStream out) throws IOException {
        byte[] file = fn == null ? null : files.get(fn.startsWith("mmc/dcim/") ? fn.substring("mmc/dcim/".length()) : fn);
        if (file == null) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        }
        if (from > 0 && from < file.length) {
            out.write(("HTTP/1.1 206 Partial Content\r\nContent-Type: video/mp4\r\nContent-Range: bytes " + from + "-" + (file.length - 1) + "/"
                    + file.length + "\r\nContent-Length: " + (file.length - from) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        } else if (big) {
            from = 0;
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nAccept-Ranges: bytes\r\nContent-Length: " + file.length
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        } else {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: " + file.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        out.write(file, from, file.length - from);
    }

    /** The live picture of channel ch as multipart parts of one access unit each, until the client leaves. */
    private void live(int ch, OutputStream out) throws IOException {
        Clip clip = clips[Math.min(ch, 1)];
        out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=cameraframe\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        liveStreams.incrementAndGet();
        try {
            for (long f = 0; server != null; f++) {
                part(out, clip.frames.get((int) (f % clip.frames.size())), null);
                Thread.sleep(1000 / Clip.FPS);
            }
        } catch (InterruptedException e) {
            // the camera is going away
        } finally {
            liveStreams.decrementAndGet();
        }
    }

    static void part(OutputStream out, byte[] frame, String extraHeader) throws IOException {
        out.write(("--cameraframe\r\nContent-Type: video/h264\r\nX-Resolution: " + Clip.WIDTH + "*" + Clip.HEIGHT + "\r\n"
                + (extraHeader == null ? "" : extraHeader + "\r\n")
                + "Content-Length: " + frame.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(frame);
        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}

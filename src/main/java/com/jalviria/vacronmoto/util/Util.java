/*
 * Static helpers for the app's screens: finding the camera as the Wi-Fi gateway, reading and
 * changing its settings over HTTP, splitting downloaded recordings, dates, saved preferences and
 * an update check. Camera calls go through webConnect with Basic credentials loaded once from
 * camera.properties. Getters parse key=value bodies, while setters and actions count only a
 * trimmed OK as success, and network failures turn into empty strings, empty maps, null, 0 or
 * false rather than exceptions. Network calls block and must not run on the main thread;
 * versionCheckToServer and the SD-format reminder start their own threads.
 * getExternalStorageTmpPath must run before deleteDownloadTmpFile, which otherwise does nothing.
 */
package com.jalviria.vacronmoto.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.jalviria.vacronmoto.R;
import com.jalviria.vacronmoto.Table_Flow;

import org.bytedeco.ffmpeg.avcodec.AVBSFContext;
import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVInputFormat;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.BytePointer;
import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swresample.*;

/**
 * Helpers shared by the screens: the camera's address and its HTTP interface, saved values,
 * files, dates and the version check.
 *
 * The camera answers on port 80 with Basic auth admin:admin:
 * <ul>
 * <li>/info.cgi: "key=value" lines, among them model, cam, mdvr_id and DeviceInfo;</li>
 * <li>/status.cgi: "key=value" lines of every setting;</li>
 * <li>/setparam.cgi?key=value[&amp;key=value]: changes settings, answers "OK" or "NG";</li>
 * <li>/action.cgi?cmd=formatsd|reset|changelive|stoprecord|startrecord: answers "OK" or "NG";</li>
 * <li>/adas.cgi: the ADAS parameters as "key=value" lines.</li>
 * </ul>
 */
public class Util {
    public static final String DIR_SEPORATOR = "/";
    public static final String VIDEO_TYPE_MP4 = "MP4";
    public static final String DEVICE_TYPE_E69 = "E69";
    public static final String DEVICE_TYPE_E68 = "E68";
    public static final String DEVICE_TYPE_E65 = "E65";
    public static final String DEVICE_TYPE_E56C = "E56C";

    /**
     * Name of the single SharedPreferences file behind every saved value below.
     */
    private static final String PREFS = "VacronMoto";
    /** The camera's login, from camera.properties. */
    public static final String ACCOUNT, PASSWORD;
    static {
        // If the resource is missing or unreadable the failure is only logged, and both login
        // fields stay null.
        Properties login = new Properties();
        try (InputStream in = Util.class.getResourceAsStream("/camera.properties")) {
            login.load(in);
        } catch (Exception e) {
            Log.d("TAG", "camera.properties: " + e);
        }
        ACCOUNT = login.getProperty("account");
        PASSWORD = login.getProperty("password");
    }
    /**
     * Static fields initialise in source order, so this must stay below the static block to see
     * the loaded login, and it is built once for every request.
     */
    private static final String AUTH = "Basic " + Base64.encodeToString((ACCOUNT + ":" + PASSWORD).getBytes(), Base64.NO_WRAP);
    /** Days after which MP4 models are reminded to format their SD card. */
    private static final long FORMAT_SD_DAYS = 30;
    /**
     * The fixed names deleteDownloadTmpFile removes from tmpPath.
     */
    private static final String[] TMP_FILES = {"VacronMOTO_dn.fmp4", "VacronMOTO_tmp.fmp4", "VacronMOTO_tmp.h264",
            "VacronMOTO_tmp.mp4", "VacronMOTO_tmp.pcm", "VacronMOTO_tmp.aac"};
    /**
     * Set only by getExternalStorageTmpPath; while null, deleteDownloadTmpFile is a no-op.
     */
    private static String tmpPath = null;

    // ---------------- network ----------------

    /**
     * The camera is the gateway of the Wi-Fi network the phone has joined.
     */
    public static String getIP(Context ctx) {
        return getDefaultGateway(ctx);
    }

    public static String getDefaultGateway(Context ctx) {
        try {
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int gateway = wifi.getDhcpInfo().gateway;
            // The gateway int holds the first octet in its lowest byte, e.g. 0x0101A8C0 prints as
            // 192.168.1.1.
            return (gateway & 0xFF) + "." + ((gateway >> 8) & 0xFF) + "." + ((gateway >> 16) & 0xFF) + "." + ((gateway >> 24) & 0xFF);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean testConnect(String ip) {
        try (Socket socket = new Socket()) {
            // Only a TCP connect to port 80 within 1.5 s is tried, with no HTTP request, and the
            // socket is closed by the try block.
            socket.connect(new InetSocketAddress(ip, 80), 1500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The phone's own IPv4 address: type 1 is the Wi-Fi or mobile one, other types the Bluetooth
     * tethering one.
     */
    public static String getLocalHostIp_BT(int type) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // With type 1 the bt-pan interfaces are skipped; with any other type every
                // interface except bt-pan is skipped.
                if ((type == 1) == nif.getName().startsWith("bt-pan")) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        // The first non-loopback IPv4 address in interface order wins; "" means
                        // none was found or the lookup failed.
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.d("TAG", "getLocalHostIp_BT err");
        }
        return "";
    }

    // ---------------- camera HTTP ----------------

    /**
     * GETs url on the given port and returns the body, or "" on any failure.
     */
    public static String webConnect(String url, String port, int timeout) {
        HttpURLConnection connection = null;
        try {
            URL u = new URL(url);
            // The URL is rebuilt so the port argument replaces any port in url, while the path and
            // query are kept. A port of "-1" means the protocol's default, and a non-numeric port
            // ends in "".
            connection = (HttpURLConnection) new URL(u.getProtocol(), u.getHost(), Integer.parseInt(port), u.getFile()).openConnection();
            // The connect timeout is fixed at 5 s; only the read timeout comes from the caller.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(timeout);
            connection.setRequestProperty("Authorization", AUTH);
            connection.setRequestProperty("User-Agent", "VacronMOTO for Android");
            // A non-200 status gives the same "" as a network failure, so callers cannot tell an
            // empty body from an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every camera request uses port 80 with a 10 s read timeout.
     */
    private static String camera(String ip, String path) {
        return webConnect("http://" + ip + path, "80", 10000);
    }

    private static HashMap<String, String> keyValues(String body) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Lines are split on \n and both parts are trimmed, which also drops \r. Lines with no '='
        // or starting with '=' are skipped, a later duplicate key overwrites an earlier one, and
        // only the first '=' splits, so "a=b=c" maps a to "b=c". An empty body gives an empty map.
        for (String line : body.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return map;
    }

    private static boolean setParam(String ip, String key, Object value) {
        try {
            // The value is URL-encoded but the key is not. A reply of NG, an empty reply or an
            // exception all return false.
            return camera(ip, "/setparam.cgi?" + key + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8")).trim().equals("OK");
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean action(String ip, String cmd) {
        // cmd goes into the query unencoded.
        return camera(ip, "/action.cgi?cmd=" + cmd).trim().equals("OK");
    }

    public static HashMap<String, String> GetInfo_Ary(String ip) {
        // An empty map when the camera cannot be reached.
        return keyValues(camera(ip, "/info.cgi"));
    }

    /**
     * Space-separated device description, firmware version fourth; "" when the camera is away.
     */
    public static String getDeviceInfo(String ip) {
        String info = GetInfo_Ary(ip).get("DeviceInfo");
        return info == null ? "" : info;
    }

    /**
     * Every setting the camera reports; VideoNorm is given as NTSC or PAL.
     */
    public static Map<String, String> getDeviceAllStatus(String ip) {
        HashMap<String, String> status = keyValues(camera(ip, "/status.cgi"));
        if (status.containsKey("VideoNorm")) {
            // "1" becomes PAL and any other value NTSC.
            status.put("VideoNorm", status.get("VideoNorm").equals("1") ? "PAL" : "NTSC");
        }
        return status;
    }

    private static String status(String ip, String key) {
        // Each call fetches the whole /status.cgi again, so reading several settings makes one
        // request per setting. It returns null when the key is missing or the camera is away.
        return getDeviceAllStatus(ip).get(key);
    }

    /**
     * Sets the camera's clock to the phone's local date and time, with the phone's UTC offset in
     * minutes.
     */
    public static boolean isSetDate(String ip) {
        // Local time with no separators, e.g. 13:05:09 becomes ...130509 at the end.
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // The offset includes daylight saving at this moment, e.g. UTC+8 gives 480 and UTC-5 gives
        // -300.
        int zone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return camera(ip, "/setparam.cgi?DateTime=" + now + "&timezone=" + zone).trim().equals("OK");
    }

    public static boolean setIsStopRecord(String ip, boolean stop) {
        return action(ip, stop ? "stoprecord" : "startrecord");
    }

    public static int getRecordTime(String ip) {
        try {
            // A missing key (null) or a non-number throws and gives 0.
            return Integer.parseInt(status(ip, "RecordItemLength"));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Bitrate of the main stream (true) or the sub stream (false).
     */
    public static String getBitrate(String ip, boolean mainStream) {
        return status(ip, mainStream ? "bitrate1" : "bitrate2");
    }

    public static String getVideoNorm(String ip) {
        return status(ip, "VideoNorm");
    }

    public static String get_OSD(String ip) {
        return status(ip, "PreOsdEnable");
    }

    public static String getGPS_OSD(String ip) {
        return status(ip, "PreOsdRegion2");
    }

    public static String getSpeedUnit(String ip) {
        return status(ip, "SpeedUnit");
    }

    public static String getLPN(String ip) {
        return status(ip, "Plate");
    }

    public static String getAudio(String ip) {
        return status(ip, "audioenable");
    }

    public static String getSdLife(String ip) {
        return status(ip, "SdLife");
    }

    /**
     * Brightness of channel ch (0 based), "" when the camera has none.
     */
    public static String getDeviceBrightness(String ip, int ch) {
        // Channels are 1 based on the camera, so ch 0 reads Brightness1.
        String value = status(ip, "Brightness" + (ch + 1));
        return value == null ? "" : value;
    }

    public static ArrayList<String> getADAS_Datas(String ip) {
        ArrayList<String> lines = new ArrayList<String>();
        for (String line : camera(ip, "/adas.cgi").split("\n")) {
            if (line.contains("=")) {
                // Lines are kept whole as trimmed "key=value" text, and lines without '=' are
                // dropped.
                lines.add(line.trim());
            }
        }
        return lines;
    }

    /** Formats the SD card. */
    public static boolean setOffSet(String ip) {
        return action(ip, "formatsd");
    }

    public static boolean setWiFi(String ip, String ssid, String pwd) {
        try {
            // Both values are URL-encoded and sent in one request, so they change together or not
            // at all.
            return camera(ip, "/setparam.cgi?WifiSsid=" + URLEncoder.encode(ssid, "UTF-8")
                    + "&WifiPassword=" + URLEncoder.encode(pwd, "UTF-8")).trim().equals("OK");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean setLPN(String ip, String plate) {
        return setParam(ip, "Plate", plate);
    }

    public static boolean setReSet(String ip) {
        return action(ip, "reset");
    }

    public static boolean setAudio(String ip, int on) {
        return setParam(ip, "audioenable", on);
    }

    public static boolean setOSD(String ip, int on) {
        return setParam(ip, "PreOsdEnable", on);
    }

    public static boolean setGPS_OSD(String ip, int on) {
        return setParam(ip, "PreOsdRegion2", on);
    }

    public static boolean setG_SensorS(String ip, int on) {
        return setParam(ip, "GSensorEnable", on);
    }

    public static boolean setRecord_enable(String ip, int on) {
        return setParam(ip, "RecordEnableCh3", on);
    }

    public static boolean setBitrate(String ip, int kbps) {
        // Only the main stream's bitrate1 is written.
        return setParam(ip, "bitrate1", kbps);
    }

    public static boolean setRecordTime(String ip, int seconds) {
        return setParam(ip, "RecordItemLength", seconds);
    }

    /** "0" is NTSC, "1" PAL. */
    public static boolean setVideoNorm(String ip, String norm) {
        return setParam(ip, "VideoNorm", norm);
    }

    public static boolean setSpeed_unit(String ip, String unit) {
        return setParam(ip, "SpeedUnit", unit);
    }

    public static boolean setOffTime(String ip, String seconds) {
        return setParam(ip, "PowerOffTime", seconds);
    }

    public static boolean setDeviceBrightness(String ip, int ch, int value) {
        return setParam(ip, "Brightness" + (ch + 1), value);
    }

    public static boolean setFPS(String ip, String fps) {
        return setParam(ip, "framerate1", fps);
    }

    public static boolean setGSensorLevel(String ip, int level) {
        return setParam(ip, "GSensorLevel", level);
    }

    public static boolean setResolution(String ip, String resolution) {
        return setParam(ip, "VideoResolution1", resolution);
    }

    /** Switches the camera's preview (local view) mode. */
    public static boolean setDeviceChangeLive(String ip) {
        return action(ip, "changelive");
    }

    // ---------------- files and media ----------------

    /**
     * The app's folder for temporary download files, without a trailing separator.
     */
    public static String getExternalStorageTmpPath(Context ctx, String envExternalStorage) {
        File dir = ctx.getExternalFilesDir(null);
        // Fallback order: the app's external files folder, then VacronMoto/tmp under the given
        // root, then internal storage.
        if (dir == null && envExternalStorage != null) {
            dir = new File(envExternalStorage, "VacronMoto/tmp");
        }
        if (dir == null) {
            dir = ctx.getFilesDir();
        }
        // The result of mkdirs is not checked, and the folder is remembered for
        // deleteDownloadTmpFile.
        dir.mkdirs();
        tmpPath = dir.getAbsolutePath();
        return tmpPath;
    }

    public static void deleteDownloadTmpFile() {
        if (tmpPath == null) {
            return;
        }
        for (String name : TMP_FILES) {
            // A missing file is passed over, since delete just returns false.
            new File(tmpPath, name).delete();
        }
    }

    public static boolean CopyFile(String src, String dst) {
        File target = new File(dst);
        target.getParentFile().mkdirs();
        // An existing destination is overwritten.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[65536];
            long copied = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                copied += n;
            }
            // Success means the bytes copied equal the source length at the end, so an empty
            // source counts as success.
            return copied == new File(src).length();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Splits a downloaded MP4 into the side files the caller muxes again: the video as an Annex-B
     * H.264 stream (dstMp4 with .h264) and, when withAudio, the audio as 32 kHz mono 16-bit PCM
     * (dstMp4 with .pcm). Returns the milliseconds per frame, or -1 on failure.
     */
    public static int ffmpeg_fmp42mp4(String srcFmp4, String dstMp4, String deviceFileName, boolean withAudio) {
        // The last four characters are taken off, expecting an extension such as .mp4, e.g.
        // /x/a.mp4 gives /x/a.h264 and /x/a.pcm.
        String base = dstMp4.substring(0, dstMp4.length() - 4);
        AVFormatContext input = avformat_alloc_context();
        // A file that cannot be opened returns before any side file is created.
        if (avformat_open_input(input, srcFmp4, (AVInputFormat) null, (AVDictionary) null) != 0) {
            Log.i("TAG", "ffmpeg_fmp42mp4 cannot open " + deviceFileName);
            return -1;
        }
        // An empty holder that av_bsf_alloc fills in.
        AVBSFContext bsf = new AVBSFContext(null);
        AVCodecContext decoder = null;
        SwrContext swr = null;
        AVPacket packet = av_packet_alloc();
        AVFrame frame = av_frame_alloc();
        // Both side files are created and truncated before the streams are checked, so a file with
        // no video still leaves an empty .h264. pcm is null without audio, which
        // try-with-resources skips.
        try (OutputStream h264 = new FileOutputStream(base + ".h264");
             OutputStream pcm = withAudio ? new FileOutputStream(base + ".pcm") : null) {
            avformat_find_stream_info(input, (AVDictionary) null);
            int video = av_find_best_stream(input, AVMEDIA_TYPE_VIDEO, -1, -1, (org.bytedeco.javacpp.PointerPointer) null, 0);
            // audio is -1 when not wanted or absent, and since stream indices are never negative
            // its packets are then just released.
            int audio = withAudio ? av_find_best_stream(input, AVMEDIA_TYPE_AUDIO, -1, -1, (org.bytedeco.javacpp.PointerPointer) null, 0) : -1;
            if (video < 0) {
                return -1;
            }
            AVStream videoStream = input.streams(video);
            // h264_mp4toannexb rewrites length-prefixed NAL units with start codes and adds the
            // parameter sets from the stream header, so the .h264 file can be read without the MP4
            // container.
            av_bsf_alloc(av_bsf_get_by_name("h264_mp4toannexb"), bsf);
            avcodec_parameters_copy(bsf.par_in(), videoStream.codecpar());
            bsf.time_base_in(videoStream.time_base());
            av_bsf_init(bsf);
            if (audio >= 0) {
                AVStream audioStream = input.streams(audio);
                AVCodec codec = avcodec_find_decoder(audioStream.codecpar().codec_id());
                decoder = avcodec_alloc_context3(codec);
                avcodec_parameters_to_context(decoder, audioStream.codecpar());
                avcodec_open2(decoder, codec, (AVDictionary) null);
                // Only the first plane is handed on, so planar audio is taken from its first channel.
                long layout = av_sample_fmt_is_planar(decoder.sample_fmt()) != 0 ? AV_CH_LAYOUT_MONO
                        : decoder.channel_layout() != 0 ? decoder.channel_layout() : av_get_default_channel_layout(decoder.channels());
                // Every input is converted to mono signed 16-bit at 32 kHz whatever its own rate
                // and format.
                swr = swr_alloc_set_opts(null, AV_CH_LAYOUT_MONO, AV_SAMPLE_FMT_S16, 32000,
                        layout, decoder.sample_fmt(), decoder.sample_rate(), 0, null);
                swr_init(swr);
            }
            long frames = 0;
            long lastPts = AV_NOPTS_VALUE, firstPts = AV_NOPTS_VALUE;
            while (av_read_frame(input, packet) >= 0) {
                if (packet.stream_index() == video) {
                    if (firstPts == AV_NOPTS_VALUE) {
                        // The first and last video timestamps and the packet count feed the
                        // frame-duration fallback below.
                        firstPts = packet.pts();
                    }
                    lastPts = packet.pts();
                    frames++;
                    av_bsf_send_packet(bsf, packet);
                    // The filter can return zero or more packets per input. The same packet object
                    // receives them, so each is released after writing.
                    while (av_bsf_receive_packet(bsf, packet) >= 0) {
                        byte[] data = new byte[packet.size()];
                        packet.data().get(data);
                        h264.write(data);
                        av_packet_unref(packet);
                    }
                } else if (packet.stream_index() == audio && avcodec_send_packet(decoder, packet) >= 0) {
                    while (avcodec_receive_frame(decoder, frame) >= 0) {
                        // The output room is four times the input samples plus 256, which covers
                        // resampling up from 8 kHz (factor 4) plus buffered delay. Bytes are twice
                        // the samples for 16-bit mono.
                        int max = frame.nb_samples() * 4 + 256;
                        BytePointer out = new BytePointer(max * 2L);
                        int got = swr_convert(swr, out, max, frame.data(0), frame.nb_samples());
                        if (got > 0) {
                            byte[] data = new byte[got * 2];
                            out.get(data);
                            pcm.write(data);
                        }
                        // The native buffer is freed for each frame.
                        out.close();
                    }
                }
                // Each packet read is released before the next read reuses it.
                av_packet_unref(packet);
            }
            AVRational rate = videoStream.avg_frame_rate();
            if (rate.num() > 0 && rate.den() > 0) {
                // e.g. 30000/1001 fps gives round(33.37) = 33 ms and 25/1 gives 40 ms.
                return (int) Math.round(1000.0 * rate.den() / rate.num());
            }
            if (frames > 1 && lastPts > firstPts) {
                // Used when no average rate is stored, e.g. 26 frames spanning 90000 ticks of a
                // 1/90000 time base give 1000 / 25 = 40 ms.
                return (int) Math.round((lastPts - firstPts) * av_q2d(videoStream.time_base()) * 1000 / (frames - 1));
            }
            // One frame or unusable timestamps give 40, and no video packets give -1.
            return frames > 0 ? 40 : -1;
        } catch (Exception e) {
            Log.e("TAG", "ffmpeg_fmp42mp4:" + e.getMessage());
            return -1;
        } finally {
            // Runs on every path, including the early return when there is no video stream.
            av_bsf_free(bsf);
            if (decoder != null) {
                avcodec_free_context(decoder);
            }
            if (swr != null) {
                swr_free(swr);
            }
            av_packet_free(packet);
            av_frame_free(frame);
            avformat_close_input(input);
        }
    }

    public static String ReadStringFromFile(String name, Context ctx) {
        // Reads a file from the app's private storage, such as the ServerVersionNum written by
        // versionCheckToServer; a missing file gives "".
        try (InputStream in = ctx.openFileInput(name)) {
            return new String(readAll(in), "UTF-8").trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------- dates and strings ----------------

    /** True when date a (yyyy-MM-dd HH:mm:ss) is the same as or later than b. */
    public static boolean compareDate(String a, String b) {
        return notEarlier("yyyy-MM-dd HH:mm:ss", a, b);
    }

    /** True when time a (HH:mm:ss) is the same as or later than b. */
    public static boolean compareTime(String a, String b) {
        return notEarlier("HH:mm:ss", a, b);
    }

    private static boolean notEarlier(String pattern, String a, String b) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // !before means equal or later, e.g. "12:00:00" against "12:00:00" is true. Text that
            // does not parse gives false.
            return !format.parse(a).before(format.parse(b));
        } catch (Exception e) {
            return false;
        }
    }

    /** The camera's UTC time (yyyy-MM-ddTHH:mm:ssZ) as local yyyy-MM-dd+HH:mm:ss. */
    public static String UTCdateToDate(String utc) {
        return fromUTC(utc, "yyyy-MM-dd+HH:mm:ss");
    }

    /** The camera's UTC time (yyyy-MM-ddTHH:mm:ssZ) as local yyyy-MM-dd HH:mm:ss. */
    public static String UTCdateToDate2(String utc) {
        return fromUTC(utc, "yyyy-MM-dd HH:mm:ss");
    }

    private static String fromUTC(String utc, String pattern) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // The trailing Z is matched as a literal and the time read as UTC, then printed in the
            // phone's zone, e.g. 00:30 becomes 08:30 on a UTC+8 phone.
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new SimpleDateFormat(pattern).format(in.parse(utc));
        } catch (Exception e) {
            return "";
        }
    }

    public static String replaceBlank(String s) {
        // Every whitespace character is removed, and null gives "".
        return s == null ? "" : s.replaceAll("\\s*|\t|\r|\n", "");
    }

    /** NMEA checksum: XOR of the characters between "$" and "*", as two hex digits. */
    public static String GetCheckSum(String nmea) {
        int sum = 0;
        // A leading '$' is skipped, and without a '*' the XOR runs to the end, e.g. "$AB*" gives
        // 0x41 ^ 0x42 = "03".
        for (int i = nmea.startsWith("$") ? 1 : 0; i < nmea.length() && nmea.charAt(i) != '*'; i++) {
            sum ^= nmea.charAt(i);
        }
        return String.format("%02X", sum);
    }

    // ---------------- version ----------------

    /**
     * Asks the version server (server_url in server.properties) about the installed version on a
     * thread of its own, stores the server's version as "ServerVersionNum" and posts what = 1 with
     * the server's seven fields
     * (0 enabled Y/N, 1 server version, 2 forcible update Y/N, 3-6 download address, date, size,
     * note), or with null when there is no answer.
     */
    public static void versionCheckToServer(final Context ctx, final Handler h) {
        new Thread(new Runnable() {
            public void run() {
                Object[] fields = null;
                try {
                    String installed = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                    Properties settings = new Properties();
                    // A missing resource makes load throw, so fields stay null and null is posted.
                    try (InputStream in = Util.class.getResourceAsStream("/server.properties")) {
                        settings.load(in);
                    }
                    URL server = new URL(settings.getProperty("server_url"));
                    // When server_url has no port getPort is -1, which webConnect turns into the
                    // protocol's default port.
                    String body = webConnect(server + "/version.cgi?app=" + ctx.getPackageName()
                            + "&ver=" + URLEncoder.encode(installed, "UTF-8"), String.valueOf(server.getPort()), 10000);
                    // An empty or non-JSON body throws here and null is posted.
                    JSONArray array = new JSONArray(body);
                    // The field count comes from the answer, not a fixed seven. With fewer than
                    // two entries fields[1] throws after fields is set, so the short array is
                    // still posted but no file is written.
                    fields = new Object[array.length()];
                    for (int i = 0; i < fields.length; i++) {
                        fields[i] = array.getString(i);
                    }
                    try (OutputStream out = ctx.openFileOutput("ServerVersionNum", Context.MODE_PRIVATE)) {
                        out.write(((String) fields[1]).getBytes("UTF-8"));
                    }
                } catch (Exception e) {
                    Log.d("TAG", "versionCheckToServer: no answer");
                }
                Message msg = new Message();
                msg.what = 1;
                msg.obj = fields;
                // The message is sent from this worker thread and handled on the handler's own
                // thread.
                h.sendMessage(msg);
            }
        }).start();
    }

    /** "N" when the installed version is older than the server's, else "Y". */
    public static String versionCompare(String installed, String server) {
        String[] a = installed.split("\\.");
        String[] b = server.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Parts are compared as numbers and a missing part counts as 0, so "1.2" against
            // "1.2.0" is Y and "1.10" against "1.9" is Y. A non-numeric part throws
            // NumberFormatException to the caller.
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                return x < y ? "N" : "Y";
            }
        }
        return "Y";
    }

    // ---------------- dialogs ----------------

    public static void showAboutDialog(Context ctx) {
        String version = "";
        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.d("TAG", "showAboutDialog err");
        }
        String message = "App: V" + version;
        // The firmware line appears only once another screen has filled in the version.
        if (!Table_Flow.FWVersion.equals("")) {
            message += "\nF/W: " + Table_Flow.FWVersion;
        }
        new AlertDialog.Builder(ctx).setTitle(ctx.getString(R.string.switch_about)).setMessage(message)
                .setPositiveButton(ctx.getString(R.string.confirm), null).show();
    }

    /**
     * Reminds to format the SD card when it was not formatted in the last FORMAT_SD_DAYS days;
     * confirming formats it on a worker thread and saves the time.
     */
    public static void isOffsetSDTime(final Context ctx) {
        // 0 when never saved, so the reminder shows on the first call.
        long last = prefs(ctx).getLong("FormatSDTime", 0);
        // Thirty days are 2,592,000,000 ms, past the int range, so the product must stay in long
        // arithmetic, as FORMAT_SD_DAYS being long ensures.
        if (System.currentTimeMillis() - last < FORMAT_SD_DAYS * 24 * 3600 * 1000L) {
            return;
        }
        new AlertDialog.Builder(ctx).setCancelable(false).setTitle(ctx.getString(R.string.Alert_Title_Msg))
                .setMessage(ctx.getString(R.string.offSetMsg))
                .setPositiveButton(ctx.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            public void run() {
                                // The format request is a network call, so it runs off the click's
                                // UI thread. The time is saved only on an OK, so a failed format
                                // brings the reminder back on the next call.
                                if (setOffSet(getIP(ctx))) {
                                    saveFormatSDTime(ctx);
                                }
                            }
                        }).start();
                    }
                })
                .setNegativeButton(ctx.getString(R.string.cancel), null).show();
    }

    // ---------------- saved values ----------------

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void save(Context ctx, String key, String value) {
        // apply writes in the background, and later reads in this process see the new value at
        // once.
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static void savePhoneGPSSwitch(Context ctx, String onOff) {
        save(ctx, "PhoneGPSSwitch", onOff);
    }

    public static String getPhoneGPSSwitch(Context ctx) {
        return prefs(ctx).getString("PhoneGPSSwitch", "N");
    }

    public static void saveIsClickGPSPermissions(Context ctx, String clicked) {
        save(ctx, "ClickGPSPermissions", clicked);
    }

    public static String getIsClickGPSPermissions(Context ctx) {
        return prefs(ctx).getString("ClickGPSPermissions", "N");
    }

    public static void saveFormatSDTime(Context ctx) {
        prefs(ctx).edit().putLong("FormatSDTime", System.currentTimeMillis()).apply();
    }

    public static void setCloudData(Context ctx, String acc, String pwd, String allCH, String ip, String name) {
        // All five values go in one edit, so they are saved together.
        prefs(ctx).edit().putString("CloudACC", acc).putString("CloudPWD", pwd).putString("CloudAllCH", allCH)
                .putString("CloudIP", ip).putString("CloudName", name).apply();
    }

    public static String getCloudACC(Context ctx) {
        return prefs(ctx).getString("CloudACC", "");
    }

    public static String getCloudPWD(Context ctx) {
        return prefs(ctx).getString("CloudPWD", "");
    }

    public static void saveDeviceWiFiData(Context ctx, String ssid, String pwd) {
        prefs(ctx).edit().putString("SSID_NAME", ssid).putString("SSID_PWD", pwd).apply();
    }

    public static String getSSID_NAME(Context ctx) {
        return prefs(ctx).getString("SSID_NAME", "");
    }

    public static String getSSID_PWD(Context ctx) {
        return prefs(ctx).getString("SSID_PWD", "");
    }

    // ---------------- services and hotspot ----------------

    public static boolean isServiceRunning(Class<?> serviceClass, Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matched by full class name.
            if (service.service.getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the phone's hotspot on or off through WifiManager's hidden soft-AP calls (API 26 and
     * later); failures are swallowed.
     */
    public static void setWifiApEnabledForAndroidO(Context ctx, boolean enable) {
        try {
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (enable) {
                // The methods are looked up by reflection. Catching Throwable covers a missing
                // method and an exception thrown inside it, and in either case nothing changes and
                // only a log line is written.
                WifiManager.class.getMethod("startSoftAp", android.net.wifi.WifiConfiguration.class).invoke(wifi, (Object) null);
            } else {
                WifiManager.class.getMethod("stopSoftAp").invoke(wifi);
            }
        } catch (Throwable e) {
            Log.d("TAG", "setWifiApEnabledForAndroidO: " + e);
        }
    }
}

package com.jalviria.vacronmoto.cloud_recode;

import android.os.Handler;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The cloud recording service (server_url in server.properties). Every answer is JSON with a
 * STATUS, "000" meaning done. A login keeps the session token for the queries that follow.
 */
public class CloudUtil {
    private static String token = "";

    /** Today minus daysAgo days, as yyyy-MM-dd. */
    public static String getOldDate(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    /** "Y" when signed in, "PWD_ERR" for a wrong password, else the server's status or "". */
    public static synchronized String fleetLogin(String acc, String pwd) {
        try {
            JSONObject answer = new JSONObject(get("/cloud/login?acc=" + encode(acc) + "&pwd=" + encode(pwd)));
            String status = answer.getString("STATUS");
            if (status.equals("000")) {
                token = answer.getString("TOKEN");
                return "Y";
            }
            return status.equals("021") ? "PWD_ERR" : status;
        } catch (Exception e) {
            Log.d("TAG", "fleetLogin: " + e);
            return "";
        }
    }

    /** The device's events between two yyyyMMddHHmm times. */
    public static String fleetPBQuery(String deviceId, String start, String end) throws Exception {
        return get("/cloud/events?token=" + token + "&device=" + encode(deviceId) + "&start=" + start + "&end=" + end);
    }

    /** The hours of a day that hold the device's recordings. */
    public static String surPBQueryDay(String deviceId, String year, String month, String day) throws Exception {
        return get("/cloud/hours?token=" + token + "&device=" + encode(deviceId) + "&date=" + year + month + day);
    }

    /** The days between two yyyyMMdd dates that hold the device's recordings. */
    public static String surPBQueryDate(String deviceId, String start, String end) throws Exception {
        return get("/cloud/days?token=" + token + "&device=" + encode(deviceId) + "&start=" + start + "&end=" + end);
    }

    /** True when a (H:mm:ss, hours may pass 23) is at or after b. */
    public static boolean compareTime(String a, String b) {
        return seconds(a) >= seconds(b);
    }

    private static int seconds(String time) {
        String[] part = time.trim().split(":");
        return Integer.parseInt(part[0]) * 3600 + Integer.parseInt(part[1]) * 60 + Integer.parseInt(part[2]);
    }

    /**
     * Binds (or unbinds) the device to the cloud account on a thread of its own; posts what with
     * String[]{"Y", status}, or {"N", ""} when the server is out of reach.
     */
    public static void bindingServer(final String acc, final String pwd, final String deviceId, final String camCount,
                                     final Handler h, final int what, final boolean bind) {
        new Thread(new Runnable() {
            public void run() {
                String[] result = {"N", ""};
                try {
                    result = new String[]{"Y", new JSONObject(get("/cloud/bind?acc=" + encode(acc) + "&pwd=" + encode(pwd)
                            + "&device=" + encode(deviceId) + "&cam=" + camCount + "&bind=" + (bind ? "Y" : "N"))).getString("STATUS")};
                } catch (Exception e) {
                    Log.d("TAG", "bindingServer: " + e);
                }
                h.sendMessage(h.obtainMessage(what, result));
            }
        }).start();
    }

    /** Posts what with the account's device data (PROD_ID "501": no cloud plan), or null. */
    public static void getDeviceData(String acc, String pwd, Handler h, int what) {
        Map<String, Object> data = null;
        try {
            JSONObject answer = new JSONObject(get("/cloud/device?acc=" + encode(acc) + "&pwd=" + encode(pwd)));
            if (answer.getString("STATUS").equals("000")) {
                data = new HashMap<String, Object>();
                for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, answer.getString(key));
                }
            }
        } catch (Exception e) {
            Log.d("TAG", "getDeviceData: " + e);
        }
        h.sendMessage(h.obtainMessage(what, data));
    }

    static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    static String server() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = CloudUtil.class.getResourceAsStream("/server.properties")) {
            settings.load(in);
        }
        return settings.getProperty("server_url");
    }

    /** GETs a path of the cloud service and returns the body. */
    static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    static String token() {
        return token;
    }
}

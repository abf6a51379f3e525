/*
 * Uploads one set of ADAS parameters on its own thread. run rebuilds the query from the joined
 * pairs with each value URL-encoded, sends it with Basic authentication built from the given
 * account and password, and reports the outcome to the handler. It must be started with start()
 * for the request to leave the caller's thread.
 */
package com.jalviria.vacronmoto.util;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends edited ADAS parameters (key=value pairs joined with "&amp;") to the camera as
 * GET /setadas.cgi?...; posts what = 1 with "Y" when the camera took them, else "N".
 */
public class ADASUpload extends Thread {
    private final String data, ip, account, password;
    private final Handler handler;

    public ADASUpload(String data, Context context, Handler handler, String ip, String account, String password) {
        this.data = data;
        this.handler = handler;
        this.ip = ip;
        this.account = account;
        this.password = password;
    }

    @Override
    public void run() {
        String result = "N";
        try {
            StringBuilder query = new StringBuilder();
            // Pairs without '=' or with an empty key (eq is 0) are dropped. The key and '=' are
            // copied as they are and only the value is encoded, e.g. "Name=a b" becomes
            // "Name=a+b".
            for (String pair : data.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.append(query.length() > 0 ? "&" : "").append(pair, 0, eq + 1)
                            .append(URLEncoder.encode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            // The port is always 80, whatever network the ip belongs to.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ip + ":80/setadas.cgi?" + query).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString((account + ":" + password).getBytes(), Base64.NO_WRAP));
            try (InputStream in = connection.getInputStream()) {
                // Only a single read of at most 16 bytes is examined, and the camera counts as
                // accepting only when that chunk, trimmed, is exactly OK.
                byte[] answer = new byte[16];
                int n = in.read(answer);
                if (n > 0 && new String(answer, 0, n).trim().equals("OK")) {
                    result = "Y";
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, including an HTTP error status that makes getInputStream throw, leaves
            // N, and the message is sent in every case.
            result = "N";
        }
        handler.sendMessage(handler.obtainMessage(1, result));
    }
}

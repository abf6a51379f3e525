package com.jalviria.vacronmoto.cloud_recode;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Signs in and asks the cloud for the MP4 address of each channel's file of an event and for the
 * event's GPS samples ("&lt;second&gt;:$GPRMC,..."). Posts what = mode with "MP4_URL" (String[8] in
 * channel order, "" for none) and "GPS_DATA" (the samples as JSON-array text), or what 101 with
 * the sign-in answer.
 */
public class GetPBMP4URLThread extends Thread {
    private final String[] fileNames;
    private final Handler handler;
    private final String acc, pwd;
    private final int mode;

    public GetPBMP4URLThread(String[] fileNames, Handler handler, String acc, String pwd, int mode) {
        this.fileNames = fileNames;
        this.handler = handler;
        this.acc = acc;
        this.pwd = pwd;
        this.mode = mode;
    }

    @Override
    public void run() {
        String login = CloudUtil.fleetLogin(acc, pwd);
        if (!login.equals("Y")) {
            handler.sendMessage(handler.obtainMessage(101, login));
            return;
        }
        String[] urls = {"", "", "", "", "", "", "", ""};
        JSONArray gps = null;
        for (int ch = 0; ch < urls.length && ch < fileNames.length; ch++) {
            if (fileNames[ch] == null) {
                continue;
            }
            try {
                JSONObject answer = new JSONObject(CloudUtil.get("/cloud/mp4url?token=" + CloudUtil.token()
                        + "&name=" + CloudUtil.encode(fileNames[ch])));
                if (answer.getString("STATUS").equals("000")) {
                    urls[ch] = answer.getString("URL");
                    if (gps == null) {
                        gps = answer.getJSONArray("GPS");
                    }
                }
            } catch (Exception e) {
                Log.d("TAG", "GetPBMP4URLThread: " + e);
            }
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("MP4_URL", urls);
        result.put("GPS_DATA", gps == null ? "[]" : gps.toString());
        Message msg = handler.obtainMessage(mode, result);
        handler.sendMessage(msg);
    }
}

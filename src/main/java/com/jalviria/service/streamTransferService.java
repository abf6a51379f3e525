package com.jalviria.service;

import com.jalviria.vacronmoto.util.Util;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground location service that streams the phone's position to the camera: MyService's GPS
 * and NMEA handling, with each rewritten RMC sentence sent to the camera as
 * GET /gps.cgi?nmea=&lt;sentence&gt;.
 */
public class streamTransferService extends MyService {
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    @Override
    protected void onRmcSentence(final String sentence) {
        sender.execute(new Runnable() {
            public void run() {
                try {
                    Util.webConnect("http://" + Util.getIP(streamTransferService.this) + "/gps.cgi?nmea="
                            + URLEncoder.encode(sentence, "UTF-8"), "80", 5000);
                } catch (Exception e) {
                    // the camera is out of reach; the next fix is sent anyway
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sender.shutdown();
    }
}

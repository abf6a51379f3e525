/*
 * Runs one HTTP download on its own thread. It streams the response to a temporary file while
 * reporting progress, then copies that file under its final name only if the whole body arrived
 * and the thread was not stopped. setRunning(false) from another thread ends the copy loop at the
 * next chunk and also suppresses every final message, so a cancelled download reports nothing. The
 * temporary file is removed after every attempt.
 */
package com.jalviria.vacronmoto;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.jalviria.vacronmoto.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

/**
 * Downloads the camera's recording of one channel between two local times (yyyy-MM-dd+HH:mm:ss):
 * GET /download.cgi?starttime=..&amp;endtime=..&amp;channel=..&amp;id=.. (UTC times) answers with an
 * MP4 of that slice, saved as yyyy-MM-dd_HH-mm-ss_ch&lt;N&gt;_D.mp4 in the videos folder. The
 * handler gets 6 (progress reset), 3 (a String count of percent points to add), then 5 (done) or
 * 4 and 7 (failed).
 */
public class GetDownloadThread extends Thread {
    private final Context context;
    private final String ip, port, account, password, channel, startTime, endTime, recID;
    private final Handler handler;
    /**
     * Volatile because setRunning is called from another thread while run reads the flag in the
     * copy loop.
     */
    private volatile boolean running = true;

    /** isBigStream is taken for the callers' sake: slices come from the camera's one stream. */
    public GetDownloadThread(Context context, String ip, String port, String account, String password, String channel,
                             String startTime, String endTime, Handler handler, boolean isBigStream, String recID) {
        this.context = context;
        this.ip = ip;
        this.port = port;
        this.account = account;
        this.password = password;
        this.channel = channel;
        this.startTime = startTime;
        this.endTime = endTime;
        this.handler = handler;
        this.recID = recID;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        handler.sendEmptyMessage(6);
        File tmp = new File(Util.getExternalStorageTmpPath(context, System.getenv("EXTERNAL_STORAGE")), "VacronMOTO_tmp.mp4");
        boolean done = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + ip + ":" + port + "/download.cgi?starttime=" + GetPlayBackThread.toUTC(startTime)
                    + "&endtime=" + GetPlayBackThread.toUTC(endTime) + "&channel=" + channel + "&id=" + recID).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((account + ":" + password).getBytes(), Base64.NO_WRAP));
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // getContentLength gives -1 when the length is unknown; then percent stays 0 and
                // the size check below fails, so the download ends as failed.
                long size = connection.getContentLength(), read = 0;
                int shown = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while (running && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        read += n;
                        int percent = size > 0 ? (int) (read * 100 / size) : 0;
                        // Only growth is sent, as a difference: with 20 shown and 25 reached, the
                        // handler gets "5", so the amounts sent add up to the percentage reached.
                        if (percent > shown) {
                            handler.sendMessage(handler.obtainMessage(3, String.valueOf(percent - shown)));
                            shown = percent;
                        }
                    }
                }
                // The name comes from the requested start time, and the channel is shown
                // one-based: channel "0" becomes _ch1.
                String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss").parse(startTime))
                        + "_ch" + (Integer.parseInt(channel) + 1) + "_D.mp4";
                // Success needs every announced byte and a successful copy; a stop part-way leaves
                // done false.
                done = running && read > 0 && read == size && Util.CopyFile(tmp.getPath(), new File(GetPlayBackThread.videosDir(), name).getPath());
            }
        } catch (Exception e) {
            Log.d("TAG", "GetDownloadThread: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs whether or not the copy succeeded.
            tmp.delete();
        }
        if (running && done) {
            handler.sendEmptyMessage(5);
        } else if (running) {
            // 4 takes the progress bar down, 7 its spinner, leaving the failure message
            handler.sendEmptyMessage(4);
            handler.sendEmptyMessage(7);
        }
    }
}

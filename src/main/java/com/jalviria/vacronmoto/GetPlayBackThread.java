/*
 * Runs one playback session on its own thread. run opens the request and splits the multipart body
 * by reading header lines and then exactly Content-Length bytes. It sizes the decoder from the
 * first SPS it meets and passes each part from then on to the decoder and to record.
 * setRunning(false) also disconnects, so a blocked read ends at once, and after a stop no further
 * status is posted. The UI and run share the recording state, so start, record and stop are
 * synchronized: start opens a raw .h264 file, record appends from the first IDR frame, and stop
 * wraps it into an MP4 and deletes it.
 */
package com.jalviria.vacronmoto;

import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;
import com.jalviria.vacronmoto.util.Util;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Plays a recording segment of the camera from a start time: GET /playback.cgi?starttime=..&amp;
 * endtime=..&amp;channel=..&amp;id=.. (UTC times) answers, like the live view, with multipart parts
 * of one H.264 access unit each, every part stamped with its time in an X-Time header, until the
 * end time. The frames go to the MediaDecoder; the handler gets 1 (status), 2 (current and end
 * time, yyyy-MM-dd+HH:mm:ss), 10 (first picture), 5 (end), 7 (the camera has nothing there),
 * 4 (the camera cannot be reached) and 3 (the stream cannot be played).
 */
public class GetPlayBackThread extends Thread {
    private final String ip, port, account, password, channel, startTime, endTime, recID;
    private final Handler handler;
    private final MediaDecoder decoder;
    /**
     * Volatile because other threads set running and read recording.
     */
    private volatile boolean running = true;
    private volatile boolean recording = false;
    /**
     * Cleared by each start so that every recording begins at an IDR frame.
     */
    private boolean haveIFrame = false;
    private FileOutputStream fos = null;
    private File h264File = null;
    /**
     * Kept in a field so that setRunning can disconnect it from another thread.
     */
    private HttpURLConnection connection = null;

    public GetPlayBackThread(PlayBackVideoActivity activity, String ip, String port, String account, String password, String channel,
                             String startTime, String endTime, Handler handler, String segmentStart, MediaDecoder decoder, String recID) {
        this.ip = ip;
        this.port = port;
        this.account = account;
        this.password = password;
        this.channel = channel;
        this.startTime = startTime;
        this.endTime = endTime;
        this.handler = handler;
        this.decoder = decoder;
        this.recID = recID;
    }

    /** A local yyyy-MM-dd+HH:mm:ss time as the camera's UTC yyyy-MM-ddTHH:mm:ssZ. */
    static String toUTC(String local) throws Exception {
        // Parsed in the device's default zone and formatted in UTC; e.g. 12:00:00 local in a UTC+8
        // zone becomes T04:00:00Z on the same day.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss").parse(local));
    }

    /** The folder the Saved tab lists. */
    static File videosDir() {
        // Above API level 29 the base is the public Downloads folder, otherwise the root of
        // external storage.
        return new File((Build.VERSION.SDK_INT > 29 ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                : Environment.getExternalStorageDirectory()).getAbsolutePath() + "/VacronMoto/videos");
    }

    public void setRunning(boolean running) {
        this.running = running;
        if (!running && connection != null) {
            connection.disconnect();
        }
    }

    private void post(int what, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    /**
     * Reads byte by byte so that the frame bytes after the headers stay in the stream. CR is
     * dropped, null is returned only when the stream ends before any byte of the line, and
     * ISO-8859-1 keeps one character per byte.
     */
    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b < 0 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    @Override
    public void run() {
        InputStream in;
        try {
            post(1, "2");
            connection = (HttpURLConnection) new URL("http://" + ip + ":" + port + "/playback.cgi?starttime=" + toUTC(startTime)
                    + "&endtime=" + toUTC(endTime) + "&channel=" + channel + "&id=" + recID).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((account + ":" + password).getBytes(), Base64.NO_WRAP));
            // Any answer but 200 is taken as the camera having nothing for that time.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                post(7, null);
                return;
            }
            in = connection.getInputStream();
        } catch (Exception e) {
            // A failure caused by setRunning(false) disconnecting is not reported.
            if (running) {
                post(4, null);
            }
            return;
        }
        boolean sized = false, shown = false;
        String lastSecond = "";
        try {
            while (running) {
                String line = readLine(in);
                if (line == null) {
                    break;
                }
                if (!line.startsWith("--")) {
                    continue;
                }
                int length = -1;
                String time = "";
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    if (line.startsWith("Content-Length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    } else if (line.startsWith("X-Time:")) {
                        time = Util.UTCdateToDate(line.substring(7).trim());
                    }
                }
                // Without a positive Content-Length no body is read, and the search resumes at the
                // next boundary line.
                if (length <= 0) {
                    continue;
                }
                byte[] frame = new byte[length];
                // read may return fewer bytes than asked, so this loops until the frame is whole;
                // a stream ending mid-frame throws.
                for (int got = 0, n; got < length; got += n) {
                    if ((n = in.read(frame, got, length - got)) < 0) {
                        throw new java.io.EOFException();
                    }
                }
                // Parts before the first one starting with an SPS are dropped, since the decoder
                // is created only from the picture size.
                if (!sized) {
                    ByteBuffer nal = H264Utils.nextNALUnit(ByteBuffer.wrap(frame));
                    if (nal == null || NALUnit.read(nal).type != NALUnitType.SPS) {
                        continue;
                    }
                    SeqParameterSet sps = SeqParameterSet.read(nal);
                    // Sizes are counts of 16-pixel units minus one: width field 79 gives (79 + 1)
                    // << 4 = 1280, height field 44 gives 720.
                    decoder.createDecoder((sps.pic_width_in_mbs_minus1 + 1) << 4, (sps.pic_height_in_map_units_minus1 + 1) << 4);
                    sized = true;
                }
                // The first zero return from doDecode2 triggers the single first-picture message.
                if (decoder.doDecode2(frame, length) == 0 && !shown) {
                    shown = true;
                    post(10, null);
                }
                record(frame);
                // The time is posted only when the X-Time value changes.
                if (!time.equals(lastSecond)) {
                    lastSecond = time;
                    post(2, new String[]{time, endTime});
                }
            }
            if (running) {
                post(5, null);
            }
        } catch (Exception e) {
            Log.d("TAG", "GetPlayBackThread: " + e);
            if (running) {
                // Once an SPS was seen the stream was playable, so a later failure is reported as
                // a lost camera (4), and before that as unplayable (3).
                post(sized ? 4 : 3, null);
            }
        } finally {
            connection.disconnect();
        }
    }

    private synchronized void record(byte[] frame) throws Exception {
        // Frames are skipped until an IDR slice arrives; after that every frame is written,
        // whatever its type.
        if (recording && fos != null && (haveIFrame || H264Utils.idrSlice(ByteBuffer.wrap(frame)))) {
            haveIFrame = true;
            fos.write(frame);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /** Records what plays from the next IDR frame to yyyy-MM-dd_HH-mm-ss_ch&lt;N&gt;_PB.mp4. */
    public synchronized boolean startRecordingToFile() {
        try {
            File dir = videosDir();
            dir.mkdirs();
            // Named from the current time with a one-based channel, e.g. channel "1" gives
            // _ch2_PB.
            String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + "_ch" + (Integer.parseInt(channel) + 1) + "_PB";
            h264File = new File(dir, name + ".h264");
            fos = new FileOutputStream(h264File);
            haveIFrame = false;
            recording = true;
        } catch (Exception e) {
            Log.e("TAG", "startRecordingToFile: " + e);
        }
        // If opening fails, recording keeps its earlier value.
        return recording;
    }

    public synchronized void stopRecordingToFile() {
        recording = false;
        try {
            fos.close();
            fos = null;
            String path = h264File.getPath();
            // The MP4 gets the raw file's path with the five-character .h264 suffix replaced.
            File mp4 = new File(path.substring(0, path.length() - 5) + ".mp4");
            // An empty raw file, where no IDR frame arrived, produces no MP4.
            if (h264File.length() > 0) {
                try (FileDataSourceImpl source = new FileDataSourceImpl(h264File)) {
                    Movie movie = new Movie();
                    movie.addTrack(new H264TrackImpl(source));
                    Container container = new DefaultMp4Builder().build(movie);
                    try (FileOutputStream out = new FileOutputStream(mp4)) {
                        container.writeContainer(out.getChannel());
                    }
                }
            }
            // The raw recording goes only once its MP4 is written.
            h264File.delete();
        } catch (Exception e) {
            Log.e("TAG", "stopRecordingToFile: " + e);
        }
    }
}

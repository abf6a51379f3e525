/*
 * Tests the playback screen against the camera from the StandIns rule in two modes: time segments
 * from camera.segments, and files from camera.files once openFiles clears the segments. Tests tap
 * list rows, drive the seek bar listener and dialogs, and read back both the paths the camera
 * received and the MP4 files in GetPlayBackThread.videosDir(). setUp copies the segments and
 * deletes old videos, and tearDown restores the segments so that inserts or clears do not carry
 * over. A ShadowAudioTrack listener keeps the sample rate of each audio write for the sound
 * checks.
 */
package com.jalviria.vacronmoto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import device.Camera;
import device.Clip;
import robolectric.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private Camera camera;
    private Table_Flow tabs;
    /**
     * A copy taken in setUp that tearDown puts back into camera.segments.
     */
    private List<long[]> segments;
    /**
     * Synchronized because the listener adds from whatever thread writes audio while the test
     * thread reads.
     */
    private final List<Integer> audioRates = Collections.synchronizedList(new ArrayList<>());
    private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) -> audioRates.add(format.getSampleRate());

    @Before
    public void setUp() throws Exception {
        camera = standIns.camera;
        segments = new ArrayList<>(camera.segments);
        // Registered for each test and removed in tearDown so that listeners do not pile up across
        // tests.
        ShadowAudioTrack.addAudioDataListener(audio);
        for (File old : videos()) {
            old.delete();
        }
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(audio);
        camera.segments.clear();
        camera.segments.addAll(segments);
    }

    /**
     * listFiles gives null when the directory does not exist; an empty array lets callers loop
     * without a check.
     */
    private static File[] videos() {
        File[] files = GetPlayBackThread.videosDir().listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Returns the first file whose whole name matches the regex, or null if none does.
     */
    private static File video(String pattern) {
        for (File file : videos()) {
            if (file.getName().matches(pattern)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Keeps the tab host in tabs for later REC and tab presses, waits for the list to load, then
     * returns the Module2 child.
     */
    private PlayBackVideoActivity open() throws Exception {
        tabs = (Table_Flow) Host.press(Host.launch(MenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)), "ibtn_playback");
        Host.settle(2);
        return (PlayBackVideoActivity) PlayBackActivity.group.getLocalActivityManager().getActivity("Module2");
    }

    private static ListView list(PlayBackVideoActivity pb) {
        return pb.findViewById(R.id.lv_pb_data);
    }

    private static void tap(ListView list, int position) {
        // A fresh row view is built for the click, and the position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_data)).getText().toString();
    }

    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A newest-first scan for the given prefix. It returns an empty string when nothing matches,
     * so contains() fails as an assertion and equals("") can test for no request.
     */
    private String lastRequest(String prefix) {
        synchronized (camera.requests) {
            for (int i = camera.requests.size() - 1; i >= 0; i--) {
                if (camera.requests.get(i).startsWith(prefix)) {
                    return camera.requests.get(i);
                }
            }
        }
        return "";
    }

    /**
     * The playback query carries times in UTC with a Z suffix, while the list rows show local
     * time.
     */
    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String status(PlayBackVideoActivity pb) {
        return ((TextView) pb.findViewById(R.id.tvProcessStatus)).getText().toString();
    }

    /**
     * The tests wait for PlayBackAction3 once playing begins and for PlayBackAction4 at the end.
     */
    private static void awaitStatus(PlayBackVideoActivity pb, int text) throws InterruptedException {
        assertTrue(pb.getString(text), Host.settleUntil(() -> status(pb).equals(pb.getString(text)), 12));
    }

    @Test
    public void recordSegmentPlaysSeeksSwitchesChannelAndEnds() throws Exception {
        PlayBackVideoActivity pb = open();
        ListView list = list(pb);
        assertEquals(camera.segments.size(), list.getAdapter().getCount());
        long[] segment = camera.segments.get(1);
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A segment starts with its start and end in epoch milliseconds, and its row reads start ~
        // end in local time.
        assertEquals(local.format(new Date(segment[0])) + " ~ " + local.format(new Date(segment[1])), row(list, 1));

        tap(list, 1);
        awaitStatus(pb, R.string.PlayBackAction3);
        // Tapping a row asks for the whole segment on channel 0.
        assertTrue(lastRequest("/playback.cgi").contains("starttime=" + utc(segment[0]) + "&endtime=" + utc(segment[1]) + "&channel=0"));
        assertTrue(Host.settleUntil(() -> pb.findViewById(R.id.progressBar).getVisibility() == View.GONE, 5));
        String shown = ((TextView) pb.findViewById(R.id.tvTotalTime)).getText().toString();
        // HH:mm:ss strings sort like times within a day, so a greater string means a time past the
        // segment start is shown.
        assertTrue(shown, shown.compareTo(new SimpleDateFormat("HH:mm:ss").format(new Date(segment[0]))) > 0);

        SeekBar seek = pb.findViewById(R.id.seekBar1);
        // The listener is called directly around setProgress in the same order a user drag would
        // use.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(50);
        drag.onStopTrackingTouch(seek);
        Host.settle(1.5);
        // Progress 50 of 100 maps to the midpoint: a 10-minute segment would restart at start + 5
        // minutes, and the new request must begin there.
        long half = segment[0] + (segment[1] - segment[0]) / 2;
        assertTrue(lastRequest("/playback.cgi"), lastRequest("/playback.cgi").contains("starttime=" + utc(half)));
        assertEquals(50, seek.getProgress());

        // ibtncycle moves playback to the next channel.
        pb.findViewById(R.id.ibtncycle).performClick();
        Host.settle(1.5);
        assertTrue(lastRequest("/playback.cgi").contains("&channel=1"));

        drag.onStartTrackingTouch(seek);
        // A seek to 99 leaves little to play, so the end status follows and the bar snaps to 100.
        seek.setProgress(99);
        drag.onStopTrackingTouch(seek);
        Host.settle(1);
        awaitStatus(pb, R.string.PlayBackAction4);
        assertEquals("the end of the segment", 100, seek.getProgress());
    }

    @Test
    public void recordingWhilePlayingLeavesAPlaybackMp4() throws Exception {
        PlayBackVideoActivity pb = open();
        tap(list(pb), 1);
        awaitStatus(pb, R.string.PlayBackAction3);
        // REC during playback must leave playback running; the file it writes ends in _ch1_PB.mp4.
        Host.press(tabs, "ibtn_record");
        assertTrue(pb.isPlay_Video());
        Host.settle(2.5);
        Host.press(tabs, "ibtn_record");
        Host.settle(1.5);
        File recording = video("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_ch1_PB\\.mp4");
        IsoFile mp4 = new IsoFile(recording.getPath());
        assertTrue(mp4.getMovieBox().getMovieHeaderBox().getDuration() > 0);
        mp4.close();
    }

    /**
     * Taps the row's icon, picks the channel by index and confirms, then sets the hour and minute
     * in the time picker and confirms. The chosen minute is the slice that is downloaded.
     */
    private void downloadMinute(PlayBackVideoActivity pb, int position, int channel, int hour, int minute) {
        list(pb).getAdapter().getView(position, null, list(pb)).findViewById(R.id.iv_icon).performClick();
        AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(channels).clickOnItem(channel);
        confirm(channels);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        confirm(picker);
    }

    private static File awaitVideo(String pattern) throws InterruptedException {
        Host.settleUntil(() -> video(pattern) != null, 12);
        return video(pattern);
    }

    @Test
    public void aMinuteOfASegmentIsDownloaded() throws Exception {
        PlayBackVideoActivity pb = open();
        // Three minutes into segment 1; getHours and getMinutes give local time, as the picker
        // does.
        long minute = camera.segments.get(1)[0] + 3 * 60000;
        Date at = new Date(minute);
        downloadMinute(pb, 1, 1, at.getHours(), at.getMinutes());
        // The file is named after the local start of the minute, and channel index 1 gives ch2.
        File slice = awaitVideo(new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(at) + "_ch2_D\\.mp4");
        Host.settle(0.5);
        assertEquals(pb.getString(R.string.PlayBackPlayProgressMsg02), ShadowToast.getTextOfLatestToast());
        IsoFile mp4 = new IsoFile(slice.getPath());
        TrackBox track = mp4.getMovieBox().getBoxes(TrackBox.class).get(0);
        // A minute of video holds 60 * Clip.FPS samples in the first track.
        assertEquals(60 * Clip.FPS, track.getSampleTableBox().getSampleSizeBox().getSampleCount());
        mp4.close();

        // Five minutes past the segment end is outside it, so only the outTime toast shows.
        Date outside = new Date(camera.segments.get(1)[1] + 5 * 60000);
        downloadMinute(pb, 1, 0, outside.getHours(), outside.getMinutes());
        assertEquals(pb.getString(R.string.outTime), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSegmentOverMidnightDownloadsItsSecondDay() throws Exception {
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Starts at 23:58 two days ago and lasts five minutes, so the segment runs to 00:03 the
        // next day; it becomes row 0.
        long start = minute.parse(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 2 * 86400000L)) + " 23:58").getTime();
        camera.segments.add(0, new long[]{start, start + 5 * 60000, 9});
        PlayBackVideoActivity pb = open();
        // 00:10 is after the 00:03 end, so nothing is saved.
        downloadMinute(pb, 0, 0, 0, 10);
        Host.settle(2);
        assertNull("a minute after the segment is no download", video(".*_D\\.mp4"));
        // 00:01 belongs to the second day, so the file carries that day's date, not the start
        // date.
        downloadMinute(pb, 0, 0, 0, 1);
        String secondDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date(start + 5 * 60000));
        assertTrue(awaitVideo(secondDay + "_00-01-00_ch1_D\\.mp4").exists());
    }

    /**
     * With no segments, the screen lists camera files instead.
     */
    private PlayBackVideoActivity openFiles() throws Exception {
        camera.segments.clear();
        PlayBackVideoActivity pb = open();
        Host.settle(1);
        return pb;
    }

    /**
     * Row text is a prefix of the file name, so the first row that starts the name matches;
     * returns -1 if none does.
     */
    private int rowOf(ListView list, String file) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (file.startsWith(row(list, i))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void filesPlayWithTheirSoundAtTheirOwnPace() throws Exception {
        PlayBackVideoActivity pb = openFiles();
        ListView list = list(pb);
        List<String> names = new ArrayList<>(camera.files.keySet());
        // Only half of the names get a row, since one channel's files are left off the list.
        assertEquals("channel 2 files are not listed", names.size() / 2, list.getAdapter().getCount());
        // The sample rates checked below tell the two apart: 16000 for the first name's AAC and
        // 8000 for the next-to-last name's G.711.
        String aacFile = names.get(0), mulawFile = names.get(names.size() - 2);
        SeekBar seek = pb.findViewById(R.id.seekBar1);

        tap(list, rowOf(list, aacFile));
        awaitStatus(pb, R.string.PlayBackAction3);
        assertTrue(lastRequest("/sdget.cgi").contains(aacFile));
        Host.settle(1);
        // One settle after the start the status still reads playing, so playback keeps real time
        // rather than racing through the file.
        assertEquals("three seconds of video take three seconds", pb.getString(R.string.PlayBackAction3), status(pb));
        awaitStatus(pb, R.string.PlayBackAction4);
        // A finished file leaves the seek bar at Clip.SECONDS.
        assertEquals(Clip.SECONDS, seek.getProgress());
        assertTrue("AAC sound is played", audioRates.contains(16000));

        // Leaving the tab and coming back pauses playback. Requests are cleared so the check below
        // sees only what the play button sent.
        Host.press(tabs, "ibtn_download");
        Host.press(tabs, "ibtn_playback");
        Host.settle(1);
        camera.requests.clear();
        pb.findViewById(R.id.ibtnAction).performClick();
        assertTrue("play after a pause plays the file picked", Host.settleUntil(() -> lastRequest("/sdget.cgi").contains(aacFile), 5));
        awaitStatus(pb, R.string.PlayBackAction4);

        tap(list, rowOf(list, mulawFile));
        assertTrue("G.711 sound is played", Host.settleUntil(() -> audioRates.contains(8000), 12));
        camera.requests.clear();
        // After a file ends, the next file's first press pauses it, so no sdget request may
        // appear.
        pb.findViewById(R.id.ibtnAction).performClick();
        Host.settle(1);
        assertEquals("after an end, the next file's first press pauses it", "", lastRequest("/sdget.cgi"));

        // A zero-filled 4096-byte file can't be opened. put returns the old bytes, which are put
        // back at the end.
        byte[] kept = camera.files.put(aacFile, new byte[4096]);
        tap(list, rowOf(list, aacFile));
        assertTrue("a file that can't be opened stops the spinner", Host.settleUntil(() -> pb.findViewById(R.id.progressBar).getVisibility() == View.GONE, 12));
        camera.files.put(aacFile, kept);
    }

    /**
     * Downloads through the row icon, a channel dialog and a type dialog, with one more
     * confirmation for type 0. Characters 9 to 23 of the name hold yyyyMMdd_HHmmss, which is
     * rewritten as yyyy-MM-dd_HH-mm-ss plus _ch(channel+1)_D.mp4 to predict the saved file.
     */
    private File downloadFile(PlayBackVideoActivity pb, String file, int channel, int type) throws Exception {
        // Reset so an old success toast can't end the wait early.
        ShadowToast.reset();
        ListView list = list(pb);
        list.getAdapter().getView(rowOf(list, file), null, list).findViewById(R.id.iv_icon).performClick();
        AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(channels).clickOnItem(channel);
        confirm(channels);
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(types).clickOnItem(type);
        shadowOf(Looper.getMainLooper()).idle();
        if (type == 0) {
            confirm(ShadowAlertDialog.getLatestAlertDialog());
        }
        assertTrue(Host.settleUntil(() -> pb.getString(R.string.File_download_success).equals(ShadowToast.getTextOfLatestToast()), 15));
        String time = file.substring(9, 24);
        return new File(GetPlayBackThread.videosDir(), new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(
                new SimpleDateFormat("yyyyMMdd_HHmmss").parse(time)) + "_ch" + (channel + 1) + "_D.mp4");
    }

    @Test
    public void filesDownloadWithTheirSoundAndTypeHPausesTheCamera() throws Exception {
        PlayBackVideoActivity pb = openFiles();
        List<String> names = new ArrayList<>(camera.files.keySet());
        File saved = downloadFile(pb, names.get(0), 0, 1);
        IsoFile mp4 = new IsoFile(saved.getPath());
        assertEquals("video and sound", 2, mp4.getMovieBox().getBoxes(TrackBox.class).size());
        mp4.close();
        // Type 1 must not stop the camera's recording.
        assertTrue(camera.actions.isEmpty() || !camera.actions.contains("stoprecord"));

        camera.actions.clear();
        // Type 0 sends stoprecord first and startrecord last, which leaves the camera recording.
        File mulaw = downloadFile(pb, names.get(names.size() - 2), 1, 0);
        assertTrue(mulaw.exists());
        assertEquals("stoprecord", camera.actions.get(0));
        assertEquals("startrecord", camera.actions.get(camera.actions.size() - 1));
        assertTrue(camera.recording);
    }
}

/*
 * Drives the live tab under Robolectric from the menu and checks what the camera receives and what
 * ends up in storage. Each UI test uses Host to launch MenuActivity, press a named button and
 * wait. It then reads the child activity that the Table_Flow host keeps under a tag. The camera
 * from the StandIns rule keeps the request paths and a count of open live streams, which
 * lastLiveRequest and the assertions read. Recordings are found by name in
 * GetPlayBackThread.videosDir(), and the decoder test builds a MediaDecoder on its own.
 */
package com.jalviria.vacronmoto;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import robolectric.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    @Rule
    public final StandIns standIns = new StandIns();
    /**
     * Sends a three-event gesture along x (down at from, move at the midpoint, up at to) with y
     * fixed at 100 and one shared timestamp. For example, from 300 to 300 - w/3 with w = 720 gives
     * x = 300, 180 and 60.
     */
    private static void swipe(View view, float from, float to) {
        long now = SystemClock.uptimeMillis();
        // Each pair is an action and its x coordinate; the coordinates are truncated to whole
        // pixels.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, (int) from}, {MotionEvent.ACTION_MOVE, (int) ((from + to) / 2)}, {MotionEvent.ACTION_UP, (int) to}}) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], step[1], 100, 0));
        }
    }

    /**
     * Returns the newest request path starting with /videocif, or null if there is none. Callers
     * call startsWith on the result, so null ends the test with an exception rather than an
     * assertion message.
     */
    private String lastLiveRequest() {
        // The list is locked while it is read so that the indices stay valid if another thread
        // appends during the scan.
        synchronized (standIns.camera.requests) {
            for (int i = standIns.camera.requests.size() - 1; i >= 0; i--) {
                if (standIns.camera.requests.get(i).startsWith("/videocif")) {
                    return standIns.camera.requests.get(i);
                }
            }
        }
        return null;
    }

    @Test
    public void liveViewShowsAndSwitchesChannels() throws Exception {
        // press returns the activity it opened, the Table_Flow host, whose LocalActivityManager
        // keeps each tab's activity under a tag.
        Activity tabs = Host.press(Host.launch(MenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)), "ibtn_live");
        LiveActivity live = (LiveActivity) ((Table_Flow) tabs).getLocalActivityManager().getActivity("Live");
        View surface = live.findViewById(R.id.sfv_video_live);
        // The surface keeps its background until a picture is drawn, so a null background means
        // video arrived.
        assertTrue("the first picture takes the placeholder away", Host.settleUntil(() -> surface.getBackground() == null, 10));
        assertEquals(View.GONE, live.findViewById(R.id.progressBar).getVisibility());
        // The first channel maps to stream index 0.
        assertTrue(lastLiveRequest().startsWith("/videocif0.m4v"));

        // Recording starts before the channel switch so that the switch's effect on it can be
        // checked below.
        Host.press(tabs, "ibtn_record");
        live.findViewById(R.id.ibtn_ch2).performClick();
        assertTrue(Host.settleUntil(() -> lastLiveRequest().startsWith("/videocif1.m4v"), 5));
        assertTrue(Host.settleUntil(() -> surface.getBackground() == null, 10));
        // The first press starts a new recording after the switch and the second stops it, which
        // writes the file.
        Host.press(tabs, "ibtn_record");
        Host.press(tabs, "ibtn_record");
        assertTrue("a switch ends the recording, and the next REC press starts one",
                Host.settleUntil(() -> GetPlayBackThread.videosDir().list((dir, name) -> name.endsWith("_ch2_L.mp4")).length == 1, 10));

        // One eighth of mScreenWidth is too short to count as a swipe, so the channel must stay
        // the same.
        swipe(surface, 10, 10 + live.mScreenWidth / 8f);
        Host.settle(1);
        assertTrue("a short move is no swipe", lastLiveRequest().startsWith("/videocif1.m4v"));
        // A right-to-left move of a third of the width is a swipe, and it goes back to
        // /videocif0.m4v.
        swipe(surface, 300, 300 - live.mScreenWidth / 3f);
        assertTrue(Host.settleUntil(() -> lastLiveRequest().startsWith("/videocif0.m4v"), 5));

        Host.press(tabs, "ibtn_download");
        // liveStreams counts the streams open on the camera, so 0 means the stream was closed.
        assertTrue("leaving the tab stops the picture", Host.settleUntil(() -> standIns.camera.liveStreams.get() == 0, 5));
    }

    @Test
    public void emptyFramesLeaveTheDecoderItsBuffers() {
        MediaDecoder decoder = new MediaDecoder(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder(), 0, 0);
        decoder.createDecoder(640, 360);
        // Twenty rounds of zero-length input go through both decode paths before a real-sized
        // frame is tried.
        for (int i = 0; i < 20; i++) {
            decoder.doDecode(new byte[16], 0);
            decoder.doDecode2(new byte[16], 0);
        }
        // A 16-byte frame must still be taken afterwards: doDecode reports true and doDecode2
        // returns 0.
        assertTrue(decoder.doDecode(new byte[16], 16));
        assertEquals(0, decoder.doDecode2(new byte[16], 16));
        decoder.release();
    }

    @Test
    public void recordingLeavesAnMp4TheSavedListShows() throws Exception {
        Activity tabs = Host.press(Host.launch(MenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)), "ibtn_live");
        LiveActivity live = (LiveActivity) ((Table_Flow) tabs).getLocalActivityManager().getActivity("Live");
        Host.settleUntil(() -> live.findViewById(R.id.sfv_video_live).getBackground() == null, 10);
        File videos = GetPlayBackThread.videosDir();
        videos.getParentFile().mkdirs();
        // A plain file takes the place of the directory so nothing can be written there. The
        // non-short-circuit | runs both calls, so the check passes whether or not a directory was
        // there before.
        assertTrue("storage that takes no file", videos.delete() | videos.createNewFile());
        Host.press(tabs, "ibtn_record");
        // assertFalse expects the wait to time out: with no storage, the REC label must stay
        // hidden.
        assertFalse("nothing recorded shows no REC", Host.settleUntil(() -> live.findViewById(R.id.tvRec).getVisibility() == View.VISIBLE, 2.5));
        Host.press(tabs, "ibtn_record");
        // Removing the plain file frees the path for the recording that follows.
        videos.delete();
        // Start, wait 3, then stop, which gives the duration checked below.
        Host.press(tabs, "ibtn_record");
        Host.settle(3);
        Host.press(tabs, "ibtn_record");
        Host.settleUntil(() -> GetPlayBackThread.videosDir().list((dir, name) -> name.endsWith("_L.mp4")).length > 0, 10);
        // The name must be a timestamp in yyyy-MM-dd_HH-mm-ss form followed by _ch1_L.mp4.
        File[] recordings = GetPlayBackThread.videosDir().listFiles((dir, name) -> name.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_ch1_L\\.mp4"));
        assertEquals(1, recordings.length);
        IsoFile mp4 = new IsoFile(recordings[0].getPath());
        MovieHeaderBox header = mp4.getMovieBox().getMovieHeaderBox();
        // Duration divided by timescale gives seconds, so this requires more than two seconds.
        assertTrue("about 4 s were recorded", header.getDuration() > 2 * header.getTimescale());
        mp4.close();

        Host.press(tabs, "ibtn_savelist");
        Host.settle(1);
        SaveListActivity saved = (SaveListActivity) ((Table_Flow) tabs).getLocalActivityManager().getActivity("SaveList");
        ((android.widget.RadioGroup) saved.findViewById(R.id.tabGroup)).getChildAt(1).performClick();
        ListView list = saved.findViewById(R.id.lv_file);
        assertEquals(1, list.getAdapter().getCount());
        // ListView creates row views only during layout, so it is measured and laid out at 720x800
        // before getChildAt(0) can return a row.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 800);
        assertEquals(recordings[0].getName(), ((TextView) list.getChildAt(0).findViewById(R.id.tv_filename)).getText().toString());
        // Deleting the file keeps it out of later file counts in the same directory.
        recordings[0].delete();
    }
}

/*
 * Checks the saved-records screen from start to finish. Setup fills the videos directory with
 * three MP4s (one live, one playback, one download) plus a raw .h264 leftover and a text file. The
 * test then opens the screen from the menu, filters the list by kind, plays a row, shares it,
 * deletes it and rotates the screen. The steps share one list and one row, so they must run in
 * this order: sharing and deleting act on the file that the playback step picked.
 */
package com.jalviria.vacronmoto;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import device.Camera;
import robolectric.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavedRecordsTest {
    @Rule
    public final StandIns standIns = new StandIns();
    /**
     * The three names differ only in time, channel and the suffix before .mp4 (L, PB, D). The
     * filter loop below expects LIVE under tab 1, PLAYBACK under tab 2 and DOWNLOAD under tab 3.
     */
    private static final String LIVE = "2026-12-17_08-00-00_ch1_L.mp4", PLAYBACK = "2026-12-17_08-05-00_ch1_PB.mp4", DOWNLOAD = "2026-12-17_08-10-00_ch2_D.mp4";
    private File dir;

    @Before
    public void setUp() throws Exception {
        Camera camera = standIns.camera;
        dir = GetPlayBackThread.videosDir();
        dir.mkdirs();
        // Empties the directory first so that files left by an earlier run can't change the row
        // counts asserted later.
        for (File old : dir.listFiles()) {
            old.delete();
        }
        for (String name : new String[]{LIVE, PLAYBACK, DOWNLOAD}) {
            // All three videos get the same bytes, the first value in the camera's file map, so
            // each holds MP4 data from the camera rather than an empty file.
            Files.write(new File(dir, name).toPath(), camera.files.values().iterator().next());
        }
        // The .h264 file and the text file sit among the videos. The test expects the first to be
        // deleted when the list loads, and the second only to stay out of the rows.
        Files.write(new File(dir, "2026-12-17_08-00-00_ch1_L.h264").toPath(), new byte[10]);
        Files.write(new File(dir, "notes.txt").toPath(), new byte[10]);
    }

    /**
     * Builds a fresh view for every adapter row, reads its filename text and sorts the result, so
     * comparisons don't depend on the order the screen lists files in. The three names sort as
     * live, playback, download because their time parts rise in that order.
     */
    private static String[] rows(ListView list) {
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_filename)).getText().toString();
        }
        java.util.Arrays.sort(names);
        return names;
    }

    @Test
    public void savedRecordsAreListedPlayedSharedAndDeleted() throws Exception {
        Table_Flow tabs = (Table_Flow) Host.press(Host.launch(MenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)), "ibtn_saverecords");
        SaveListActivity saved = (SaveListActivity) tabs.getLocalActivityManager().getActivity("SaveList");
        ListView list = saved.findViewById(R.id.lv_file);
        RadioGroup kinds = saved.findViewById(R.id.tabGroup);
        // Only the three MP4s appear; the .h264 and .txt files give no row.
        assertTrue(java.util.Arrays.equals(new String[]{LIVE, PLAYBACK, DOWNLOAD}, rows(list)));
        assertFalse("raw leftovers are removed", new File(dir, "2026-12-17_08-00-00_ch1_L.h264").exists());
        String[][] byKind = {{LIVE}, {PLAYBACK}, {DOWNLOAD}};
        // Child 0 of the radio group is the all-files tab, and children 1 to 3 each show one kind.
        for (int kind = 1; kind <= 3; kind++) {
            kinds.getChildAt(kind).performClick();
            assertTrue(java.util.Arrays.equals(byKind[kind - 1], rows(list)));
        }
        // Back to all files, so the row picked below comes from the full list and the delete step
        // can expect two rows left.
        kinds.getChildAt(0).performClick();

        // The list is measured and laid out by hand so that the ListView creates its child row
        // views; getChildAt(0) needs them.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 900);
        View row = list.getChildAt(0);
        String name = ((TextView) row.findViewById(R.id.tv_filename)).getText().toString();
        // Tapping the filename is expected to hide the ll_video_bg cover and start the VideoView.
        row.findViewById(R.id.tv_filename).performClick();
        Host.settle(1);
        assertEquals(View.GONE, saved.findViewById(R.id.ll_video_bg).getVisibility());
        android.widget.VideoView player = saved.findViewById(R.id.videoView);
        assertTrue(player.isPlaying());
        Host.settle(1);
        // A position of at least 1000 ms after a second settle shows that playback moved on rather
        // than stopping at the start.
        assertTrue("it plays on", player.getCurrentPosition() >= 1000);

                saved.findViewById(R.id.ibtnShare).performClick();
        // The share button starts a chooser whose EXTRA_INTENT is the ACTION_SEND. The file goes
        // as a content URI under the package's ".provider" authority, with a path ending in the
        // row's filename, not as a file path.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals(saved.getPackageName() + ".provider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith("/" + name));

        row.findViewById(R.id.btn_delete).performClick();
        // Deleting asks first. Pressing the positive button and idling the main looper lets the
        // removal run, after which the file is gone and the list drops from 3 rows to 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dir, name).exists());
        assertEquals(2, list.getAdapter().getCount());

        // The configuration is copied and handed straight to the tab host's
        // onConfigurationChanged. Landscape must hide both the file list and the tab buttons, and
        // portrait must show both again.
        Configuration landscape = new Configuration(saved.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        tabs.onConfigurationChanged(landscape);
        assertEquals(View.GONE, saved.findViewById(R.id.ll_lv).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.ll_tabbtn).getVisibility());
        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        tabs.onConfigurationChanged(portrait);
        assertEquals(View.VISIBLE, saved.findViewById(R.id.ll_lv).getVisibility());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.ll_tabbtn).getVisibility());
    }
}

/*
 * Checks the download tab end to end. A date and time picked inside a camera segment download one
 * minute of video into an MP4 named after that minute. A time after the segment brings an alert
 * and leaves no progress dialog open. pick() fills the date dialog, then the time dialog, and
 * idles the main looper so both choices take effect.
 */
package com.jalviria.vacronmoto;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import device.Clip;
import robolectric.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTabTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private static void pick(DownloadActivity tab, Calendar at) {
        tab.findViewById(R.id.btn_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tab.findViewById(R.id.btn_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadButtonSavesTheChosenMinute() throws Exception {
        Table_Flow tabs = (Table_Flow) Host.press(Host.launch(MenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)), "ibtn_download");
        // The tab's activity is fetched from the tab host's activity manager by its tab id.
        DownloadActivity tab = (DownloadActivity) tabs.getLocalActivityManager().getActivity(Table_Flow.strTabId.DOWNLOAD);
        Calendar held = Calendar.getInstance();
        // Two minutes after segment 1 begins lies inside that segment.
        held.setTimeInMillis(standIns.camera.segments.get(1)[0] + 2 * 60000);
        pick(tab, held);
        ((RadioGroup) tab.findViewById(R.id.tabGroup)).getChildAt(1).performClick();
        tab.findViewById(R.id.btn_download).performClick();

        // The file name carries the picked minute, with seconds fixed at 00.
        File saved = new File(GetPlayBackThread.videosDir(), new SimpleDateFormat("yyyy-MM-dd_HH-mm-00").format(held.getTime()) + "_ch1_D.mp4");
        assertTrue(Host.settleUntil(() -> tab.getString(R.string.PlayBackPlayProgressMsg02).equals(ShadowToast.getTextOfLatestToast()), 15));
        IsoFile mp4 = new IsoFile(saved.getPath());
        // A full minute holds 60 × Clip.FPS samples in the first track.
        assertEquals(60 * Clip.FPS, mp4.getMovieBox().getBoxes(TrackBox.class).get(0).getSampleTableBox().getSampleSizeBox().getSampleCount());
        mp4.close();
        saved.delete();

        Calendar notHeld = Calendar.getInstance();
        // One minute past the end of segment 1 lies outside that segment.
        notHeld.setTimeInMillis(standIns.camera.segments.get(1)[1] + 60000);
        pick(tab, notHeld);
        // Clears earlier alerts, so only one raised by this download can match.
        ShadowAlertDialog.reset();
        tab.findViewById(R.id.btn_download).performClick();
        assertTrue(Host.settleUntil(() -> tab.getString(R.string.Download07).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10));
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Any progress dialog shown during the failed download must be closed again.
            assertTrue("no progress stays open", !(dialog instanceof android.app.ProgressDialog) || !dialog.isShowing());
        }
    }
}

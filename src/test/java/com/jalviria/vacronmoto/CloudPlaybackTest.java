/*
 * Exercises the cloud playback screen reached from the menu's playback tab. Without a saved
 * account, it asks for one. With an account, it lists the cloud's events and plays the first with
 * its GPS track on the map, swaps and resizes panes, and downloads both channels. It also copes
 * with an event lacking channel one and a track, and it queries a picked day and two-hour slot.
 * Tests save the account with Util.setCloudData, the cloud data comes from the StandIns rule, and
 * tearDown overwrites the account again.
 */
package com.jalviria.vacronmoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.model.MarkerOptions;
import com.jalviria.vacronmoto.util.Util;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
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
import java.util.Date;

import cloud.Cloud;
import robolectric.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudPlaybackTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final Context app = RuntimeEnvironment.getApplication();
    private Cloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = standIns.cloud;
        Util.saveFormatSDTime(app);
    }

    @After
    public void tearDown() {
        // Overwrites the account fields a test saved, so later tests do not begin with them.
        Util.setCloudData(app, "", "", "", "", "");
    }

    /**
     * Opens the menu, switches to the playback tab and lets pending work settle before tests press
     * further buttons.
     */
    private Activity playbackTab() throws Exception {
        Activity tabs = Host.press(Host.launch(MenuActivity.class, new Intent(app, MenuActivity.class)), "ibtn_playback");
        Host.settle(1);
        return tabs;
    }

    /**
     * Builds the spinner's row view for one slot and reads the colour of its time text, which
     * marks slots holding recordings.
     */
    private static int slotColor(android.widget.Spinner slots, int slot) {
        return ((TextView) slots.getAdapter().getView(slot, null, slots).findViewById(R.id.text_time)).getCurrentTextColor();
    }

    /**
     * Sends two down-up pairs at the same point, each up 50 ms after its down, so the view reads
     * them as one double tap.
     */
    private static void doubleTap(View view) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    @Test
    public void withoutAnAccountTheCloudButtonAsksForOne() throws Exception {
        Activity tabs = playbackTab();
        // Host.press returning the same tabs activity means no new screen opened; the dialog text
        // shows why.
        assertTrue(Host.press(tabs, "btnCloudRecord") == tabs);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cloudRecord_msg1), shadowOf(asked).getMessage().toString());
    }

    @Test
    public void cloudEventsPlayWithTheirTrackAndDownload() throws Exception {
        Util.setCloudData(app, Cloud.DEVICE, Cloud.PASSWORD, "2", Cloud.DEVICE, Cloud.DEVICE);
        PlayBackCloudActivity screen = (PlayBackCloudActivity) Host.press(playbackTab(), "btnCloudRecord");
        ListView events = screen.findViewById(R.id.lvList);
        assertTrue(Host.settleUntil(() -> events.getAdapter() != null && events.getAdapter().getCount() == 1, 10));
        Cloud.Event event = cloud.events.get(0);
        // No dialog is left showing, so no Play services prompt covers the screen.
        assertTrue("no Play services prompt", ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        View row = events.getAdapter().getView(0, null, events);
        // The row shows the event's time of day, formatted in the default time zone.
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(event.time)), ((TextView) row.findViewById(R.id.tvTypeName)).getText().toString());

        assertTrue("the first event plays on its own", Host.settleUntil(() -> ((VideoView) screen.findViewById(R.id.vv02)).isPlaying(), 10));
        assertTrue(Host.settleUntil(() -> Host.map.markers.size() >= 2, 10));
        MarkerOptions start = null;
        for (MarkerOptions marker : Host.map.markers) {
            if ("Start".equals(marker.getTitle())) {
                start = marker;
            }
        }
        // The start position is converted from degrees and minutes: 25° 2.1′ becomes 25 + 2.1/60 ≈
        // 25.035.
        assertEquals(25.0 + 2.1000 / 60, start.getPosition().latitude, 0.0001);
        assertEquals(Color.RED, Host.map.polylines.get(0).getColor());
        assertTrue(Host.map.icons.toString().contains("[" + R.drawable.a3 + "]"));
        assertEquals("prepared, the labels go", View.GONE, screen.findViewById(R.id.tvConnect01).getVisibility());
        assertTrue("the controller shows", screen.mController.isShowing());
        // Any non-start marker north of 25 + 2.11/60 shows the device marker advancing with
        // playback.
        assertTrue("the device moves on along the track", Host.settleUntil(() -> Host.map.markers.stream()
                .anyMatch(marker -> !"Start".equals(marker.getTitle()) && marker.getPosition().latitude > 25.0 + 2.1100 / 60), 8));

        View map = screen.findViewById(R.id.llmapview);
        // Each press swaps which pane is the last child, the one drawn on top: first the map, then
        // the video again.
        screen.findViewById(R.id.ibChangeView).performClick();
        ViewGroup both = (ViewGroup) map.getParent();
        assertEquals(map, both.getChildAt(both.getChildCount() - 1));
        screen.findViewById(R.id.ibChangeView).performClick();
        assertEquals(screen.findViewById(R.id.llVideoView), both.getChildAt(both.getChildCount() - 1));

        doubleTap(screen.findViewById(R.id.vv01));
        // A double tap on the first video collapses the second pane to zero height; the next one
        // restores it.
        assertEquals(0, screen.findViewById(R.id.llP02).getLayoutParams().height);
        // The pause keeps the next pair of taps from joining the previous pair.
        Thread.sleep(400);
        doubleTap(screen.findViewById(R.id.vv01));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, screen.findViewById(R.id.llP02).getLayoutParams().height);

        File videos = GetPlayBackThread.videosDir();
        videos.getParentFile().mkdirs();
        // A plain file sits where the videos directory belongs, so nothing can be saved. The
        // non-short-circuit | runs both calls, removing any earlier file or empty directory before
        // the create.
        assertTrue("storage that takes no file", videos.delete() | videos.createNewFile());
        row.findViewById(R.id.ibtnDownLoad).performClick();
        // With storage blocked, choosing item 1 must end in the failure toast, not in success.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a channel not saved is no success", Host.settleUntil(() -> app.getString(R.string.alert_msg12).equals(ShadowToast.getTextOfLatestToast()), 15));
        // Removing the blocking file lets the second download through.
        videos.delete();
        row.findViewById(R.id.ibtnDownLoad).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.settleUntil(() -> app.getString(R.string.VC_setting_Alert_22).equals(ShadowToast.getTextOfLatestToast()), 15));
        // Saved names take the event's minute followed by _00_ch1 or _00_ch2; each file must be as
        // long as the cloud's copy of that channel.
        String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date(event.time)) + "_00_ch%d_D.mp4";
        for (int ch = 1; ch <= 2; ch++) {
            File saved = new File(GetPlayBackThread.videosDir(), String.format(name, ch));
            assertEquals(cloud.files.get(event.names[ch - 1]).length, saved.length());
        }
    }

    @Test
    public void anEventWithoutChannelOneOrGpsSeeksOnChannelTwo() throws Exception {
        Util.setCloudData(app, Cloud.DEVICE, Cloud.PASSWORD, "2", Cloud.DEVICE, Cloud.DEVICE);
        Cloud.Event event = cloud.events.get(0);
        // Keeps the removed file and a copy of the track, because the loop below empties the
        // event's own array in place.
        byte[] first = cloud.files.remove(event.names[0]);
        JSONArray gps = new JSONArray(event.gps.toString());
        while (event.gps.length() > 0) {
            event.gps.remove(0);
        }
        try {
            PlayBackCloudActivity screen = (PlayBackCloudActivity) Host.press(playbackTab(), "btnCloudRecord");
            VideoView second = screen.findViewById(R.id.vv02);
            assertTrue(Host.settleUntil(second::isPlaying, 10));
            // Seeking one second into channel two must keep it playing even without channel one or
            // a track.
            second.seekTo(1000);
            Host.settle(1);
            assertTrue(second.isPlaying());
        } finally {
            cloud.files.put(event.names[0], first);
            for (int i = 0; i < gps.length(); i++) {
                event.gps.put(gps.get(i));
            }
        }
    }

    @Test
    public void aChosenDateAndSlotAreQueried() throws Exception {
        Util.setCloudData(app, Cloud.DEVICE, Cloud.PASSWORD, "2", Cloud.DEVICE, Cloud.DEVICE);
        PlayBackCloudActivity screen = (PlayBackCloudActivity) Host.press(playbackTab(), "btnCloudRecord");
        Host.settle(2);
        Cloud.Event yesterday = cloud.events.get(2);
        android.widget.Spinner days = screen.findViewById(R.id.spnDate), slots = screen.findViewById(R.id.spnTime);
        screen.findViewById(R.id.btnDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(yesterday.time);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen day is selected in the day spinner at position 1.
        assertEquals("the picked day is the one queried", 1, days.getSelectedItemPosition());
        Host.settle(2);
        // Each slot spans two hours, so an event at 13:40 falls in slot 13 / 2 = 6.
        int slot = new Date(yesterday.time).getHours() / 2;
        assertEquals("the slot with recordings is marked", app.getColor(R.color.selectDate_color), slotColor(slots, slot));
        // Slot 0 has no slot before it, so the second check is skipped there.
        assertTrue("the slot before it is not", slot == 0 || app.getColor(R.color.selectDate_color) != slotColor(slots, slot - 1));
        slots.setSelection(slot);
        ListView events = screen.findViewById(R.id.lvList);
        screen.findViewById(R.id.ibtnQuery).performClick();
        // The query must list exactly one event, named by its date.
        assertTrue(Host.settleUntil(() -> events.getAdapter().getCount() == 1
                && ((TextView) events.getAdapter().getView(0, null, events).findViewById(R.id.tvName)).getText().toString()
                .equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(yesterday.time))), 10));
    }
}

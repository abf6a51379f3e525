/*
 * Opens each tab from its menu button and checks which activity appears and that its main view is
 * shown. tab() launches the menu, presses the button and takes the child activity by tag from the
 * Table_Flow host. For playback it goes one level down into the Module2 child of
 * PlayBackActivity.group. After Host.finishAll, no sensor listener may stay registered.
 */
package com.jalviria.vacronmoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import robolectric.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTabsTest {
    @Rule
    public final StandIns standIns = new StandIns();

    private static Activity tab(String button, String tag, Class<?> type, int view) throws Exception {
        Activity menu = Host.launch(MenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class));
        Table_Flow host = (Table_Flow) Host.press(menu, button);
        Activity child = host.getLocalActivityManager().getActivity(tag);
        assertEquals(type, child.getClass());
        // The playback tab holds its screens in an activity group, and the visible list is in the
        // Module2 child.
        if (child instanceof PlayBackActivity) {
            child = PlayBackActivity.group.getLocalActivityManager().getActivity("Module2");
            assertEquals(PlayBackVideoActivity.class, child.getClass());
        }
        assertTrue(button + " shows its screen", child.findViewById(view).isShown());
        // The sensor manager is taken before closing so the listeners can be checked after the tab
        // bar is gone.
        SensorManager sensors = (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
        Host.finishAll();
        assertTrue("a closed tab bar leaves no orientation listener", shadowOf(sensors).getListeners().isEmpty());
        return child;
    }

    @Test
    public void eachMenuButtonOpensItsTab() throws Exception {
        tab("ibtn_live", "Live", LiveActivity.class, R.id.sfv_video_live);
        tab("ibtn_playback", "Playback", PlayBackActivity.class, R.id.lv_pb_data);
        // The download tab is looked up through the Table_Flow.strTabId constant; the other tabs
        // use literal tags.
        tab("ibtn_download", Table_Flow.strTabId.DOWNLOAD, DownloadActivity.class, R.id.btn_download);
        tab("ibtn_saverecords", "SaveList", SaveListActivity.class, R.id.lv_file);
        tab("ibtn_setting", "Setting", SettingActivity.class, R.id.switchAudio);
    }
}

/*
 * Drives the settings tab against the camera and cloud of the shared test rule. Each test opens
 * the menu, presses the settings button and waits until the battery text matches the camera's
 * status. It then changes a control and checks both the message the app shows and the value the
 * camera ends up holding. setUp resets the camera before each test and tearDown brings it back
 * online and resets it again, so a test that takes it offline or changes values doesn't leak into
 * the next.
 */
package com.jalviria.vacronmoto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalviria.service.streamTransferService;
import com.jalviria.vacronmoto.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.Cloud;
import device.Camera;
import robolectric.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final Context app = RuntimeEnvironment.getApplication();
    private Camera camera;
    private Cloud cloud;
    /**
     * Set by open(). Tests that press a switch by its id name do it through this tab host, so
     * open() must run before them.
     */
    private Table_Flow tabs;

    @Before
    public void setUp() throws Exception {
        camera = standIns.camera;
        cloud = standIns.cloud;
        camera.reset();
        Util.saveFormatSDTime(app);
    }

    @After
    public void tearDown() throws Exception {
        camera.online(true);
        camera.reset();
    }

    /**
     * Returns only after the battery text equals the camera's Battery status, which shows that the
     * status has been read into the views. The extra settle lets the remaining fields fill, and
     * the assertTrue fails the test if the wait runs out.
     */
    private SettingActivity open() throws Exception {
        tabs = (Table_Flow) Host.press(Host.launch(MenuActivity.class, new Intent(app, MenuActivity.class)), "ibtn_setting");
        SettingActivity settings = (SettingActivity) tabs.getLocalActivityManager().getActivity("Setting");
        assertTrue(Host.settleUntil(() -> text(settings, R.id.tvBatteryMsg).equals(camera.status.get("Battery")), 10));
        Host.settle(0.5);
        return settings;
    }

    private static String text(SettingActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static boolean on(SettingActivity settings, int id) {
        return ((CompoundButton) settings.findViewById(id)).isChecked();
    }

    private static int position(SettingActivity settings, int id) {
        return ((Spinner) settings.findViewById(id)).getSelectedItemPosition();
    }

    /**
     * Waits for a showing alert dialog, returns its message and dismisses it. Resetting
     * ShadowAlertDialog afterwards keeps the next call from finding this same dialog again as the
     * latest one.
     */
    private static String awaitDialog() throws InterruptedException {
        Host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.dismiss();
        ShadowAlertDialog.reset();
        return message;
    }

    @Test
    public void settingsShowTheCameraValues() throws Exception {
        // The default zone is GMT-03:30 only around open(), and the finally puts the old zone back
        // even if opening fails. The camera is expected to get the offset in minutes: -3.5 h × 60
        // = -210.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT-03:30"));
        // Saved in the app's own storage before the screen opens; the last two asserts expect
        // these values back in the SSID and password fields.
        Util.saveDeviceWiFiData(app, "MyCam", "secret123");
        SettingActivity s;
        try {
            s = open();
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
        assertEquals("the phone's zone went to the camera with its clock", "-210", camera.status.get("timezone"));
        assertTrue(on(s, R.id.switchAudio));
        assertTrue(text(s, R.id.tvAboutMsg).contains("F/W:V1.2.3"));
        // SD life is shown as a percentage with two decimals.
        assertEquals("96.50%", text(s, R.id.tv_sdlifeStatus));
        assertEquals("ABC1234", text(s, R.id.etLPN));
        // The bitrate spinner's selected item is its display text, with units, rather than a
        // number.
        assertEquals("4096 kbps", ((Spinner) s.findViewById(R.id.sp_bitrate)).getSelectedItem());
        assertEquals(1, position(s, R.id.sp_fileLen));
        assertEquals(1, position(s, R.id.sp_NT_PAL));
        assertTrue(on(s, R.id.switch_OSD) && on(s, R.id.switch_GPS_OSD) && on(s, R.id.switchRecording) && on(s, R.id.switchG_SensorSwitch));
        assertEquals(1, position(s, R.id.sp_speed_unit));
        assertEquals(2, position(s, R.id.sp_G_sensor));
        assertEquals("300", text(s, R.id.etAccOffTime));
        assertEquals("30", text(s, R.id.etFPS));
        assertEquals("GMT-03:30", text(s, R.id.tvTZMsg));
        assertEquals(2, position(s, R.id.sp_Resolution));
        assertEquals("50", text(s, R.id.etLightnessCH2));
        assertEquals("MyCam", text(s, R.id.etSSID));
        assertEquals("secret123", text(s, R.id.etPWD));
    }

    @Test
    public void aSwitchChangesTheCameraAndARefusedOneRollsBack() throws Exception {
        // With PreOsdEnable missing from the status, turning the GPS OSD switch off is expected to
        // write 0 to PreOsdRegion2 instead.
        camera.status.remove("PreOsdEnable");
        SettingActivity s = open();
        // Clears the dialogs left from opening, so awaitDialog sees only the one this switch
        // causes.
        ShadowAlertDialog.reset();
        ((CompoundButton) s.findViewById(R.id.switch_GPS_OSD)).setChecked(false);
        assertEquals(s.getString(R.string.SettingrOK), awaitDialog());
        assertEquals("0", camera.status.get("PreOsdRegion2"));

        // With the camera offline the audio change fails. The app must show the retry message, put
        // the switch back on, and leave audioenable at 1 on the camera.
        camera.online(false);
        ((CompoundButton) s.findViewById(R.id.switchAudio)).setChecked(false);
        assertEquals(s.getString(R.string.SettingRetry), awaitDialog());
        assertTrue("rolled back", on(s, R.id.switchAudio));
        assertEquals("1", camera.status.get("audioenable"));
    }

    /**
     * The checks run in order. An empty SSID gives ssidNull even with an 8-character password.
     * "short" (5 characters) gives ssidpwdlen. "longenough" (10 characters) is sent, and it is
     * also saved as the app's stored password.
     */
    @Test
    public void wifiAndPlateAreCheckedBeforeTheyAreSent() throws Exception {
        SettingActivity s = open();
        EditText ssid = s.findViewById(R.id.etSSID), password = s.findViewById(R.id.etPWD);
        ssid.setText("");
        password.setText("12345678");
        s.findViewById(R.id.btn_WiFi).performClick();
        assertEquals(s.getString(R.string.ssidNull), awaitDialog());
        ssid.setText("RoadCam");
        password.setText("short");
        s.findViewById(R.id.btn_WiFi).performClick();
        assertEquals(s.getString(R.string.ssidpwdlen), awaitDialog());
        password.setText("longenough");
        s.findViewById(R.id.btn_WiFi).performClick();
        assertEquals(s.getString(R.string.SettingrOK), awaitDialog());
        assertEquals("RoadCam", camera.status.get("WifiSsid"));
        assertEquals("longenough", Util.getSSID_PWD(app));

        ((EditText) s.findViewById(R.id.etLPN)).setText("A-PLATE-FAR-TOO-LONG");
        // The 20-character plate brings the retry message and the camera keeps ABC1234.
        s.findViewById(R.id.btn_LPN).performClick();
        assertEquals(s.getString(R.string.SettingRetry), awaitDialog());
        assertEquals("ABC1234", camera.status.get("Plate"));

        ((EditText) s.findViewById(R.id.etLightnessCH1)).setText("-");
        // "-" can't be read as a brightness, so the retry message shows and Brightness1 stays 50.
        s.findViewById(R.id.btnLightnessCH1).performClick();
        assertEquals("a brightness that is no number is not sent", s.getString(R.string.SettingRetry), awaitDialog());
        assertEquals("50", camera.status.get("Brightness1"));
    }

    /**
     * ADAS rows are built straight from the adapter: child 0 is the key label and child 1 the
     * value editor. The edited value must reach the camera under that key and close the panel.
     * Reopening must show 135 in a newly built row view, so the adapter's data holds the new value
     * and not just the old view.
     */
    @Test
    public void adasValuesAreEditedAndUploaded() throws Exception {
        SettingActivity s = open();
        s.findViewById(R.id.btnADAS).performClick();
        assertTrue(Host.settleUntil(() -> s.findViewById(R.id.ll_adas).getVisibility() == View.VISIBLE, 10));
        ListView rows = s.findViewById(R.id.lv_adas);
        assertEquals(camera.adas.size(), rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        String key = ((TextView) ((android.view.ViewGroup) first).getChildAt(0)).getText().toString();
        ((EditText) ((android.view.ViewGroup) first).getChildAt(1)).setText("135");
        s.findViewById(R.id.btn_adasConfirm).performClick();
        assertEquals(s.getString(R.string.SettingrOK), awaitDialog());
        assertEquals("135", camera.adas.get(key));
        assertEquals(View.GONE, s.findViewById(R.id.ll_adas).getVisibility());

        s.findViewById(R.id.btnADAS).performClick();
        assertTrue(Host.settleUntil(() -> s.findViewById(R.id.ll_adas).getVisibility() == View.VISIBLE, 10));
        View again = rows.getAdapter().getView(0, null, rows);
        assertEquals("135", ((EditText) ((android.view.ViewGroup) again).getChildAt(1)).getText().toString());
    }

    /**
     * Making the camera report the E56C model and an mdvr_id equal to the cloud's device account
     * shows the cloud section, filled with that id. The bound set is cleared first and again at
     * the end because Cloud.start() returns one shared instance across tests.
     */
    @Test
    public void anE56CBindsToTheCloud() throws Exception {
        camera.info.put("model", Util.DEVICE_TYPE_E56C);
        camera.info.put("mdvr_id", Cloud.DEVICE);
        cloud.bound.clear();
        SettingActivity s = open();
        assertEquals(View.VISIBLE, s.findViewById(R.id.ll_cloudRecode).getVisibility());
        assertEquals(Cloud.DEVICE, text(s, R.id.etCloudACC));
        CompoundButton cloudSwitch = s.findViewById(R.id.switch_cloudRecode);

        ((EditText) s.findViewById(R.id.etCloudPWD)).setText("wrong");
        // A wrong password must leave the switch off and show info_cloud_pwd_msg4, without
        // binding.
        Host.press(tabs, "switch_cloudRecode");
        assertEquals(s.getString(R.string.info_cloud_pwd_msg4), awaitDialog());
        assertFalse(cloudSwitch.isChecked());

        ((EditText) s.findViewById(R.id.etCloudPWD)).setText(Cloud.PASSWORD);
        // The right password binds the device on the cloud, confirms with a toast and saves the
        // account in the app.
        Host.press(tabs, "switch_cloudRecode");
        assertTrue(Host.settleUntil(() -> s.getString(R.string.SettingrOK).equals(ShadowToast.getTextOfLatestToast()), 10));
        assertTrue(cloud.bound.contains(Cloud.DEVICE));
        assertEquals(Cloud.DEVICE, Util.getCloudACC(app));
        // Closes the screens so that the settings screen opened below is a new one, which must
        // find the binding and turn the switch on by itself.
        Host.finishAll();

        SettingActivity reopened = open();
        assertTrue(Host.settleUntil(() -> on(reopened, R.id.switch_cloudRecode), 10));
        cloud.bound.clear();
    }

    @Test
    public void phoneGpsSwitchStartsAndStopsTheService() throws Exception {
        // Removing both saved flags makes the GPS switch act as on first use. Turning it on first
        // shows the lLayout explanation panel, and only its button starts streamTransferService.
        app.getSharedPreferences("VacronMoto", Context.MODE_PRIVATE).edit().remove("ClickGPSPermissions").remove("PhoneGPSSwitch").apply();
        SettingActivity s = open();
        Host.press(tabs, "switchGPS");
        assertEquals("the reason is told first", View.VISIBLE, s.findViewById(R.id.lLayout).getVisibility());
        camera.gps.clear();
        s.findViewById(R.id.btn_permissions).performClick();
        // At least two positions must reach the camera, and the saved switch becomes Y.
        assertTrue("the phone's position reaches the camera", Host.settleUntil(() -> camera.gps.size() >= 2, 5));
        assertTrue(Util.isServiceRunning(streamTransferService.class, app));
        assertEquals("Y", Util.getPhoneGPSSwitch(app));

        Host.press(tabs, "switchGPS");
        assertFalse(Util.isServiceRunning(streamTransferService.class, app));
        assertEquals("N", Util.getPhoneGPSSwitch(app));
        // After switching off, the service is stopped and N is saved. The count of positions is
        // taken here, and it must not grow over a further settle.
        int sent = camera.gps.size();
        Host.settle(2);
        assertEquals("switched off, nothing more is sent", sent, camera.gps.size());
    }
}

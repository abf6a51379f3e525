/*
 * Checks the menu screen and the Table_Flow tab bar against the camera and version server from the
 * StandIns rule. menu() launches MenuActivity and waits for the location label, and shownDialog
 * reads the newest showing AlertDialog. setUp resets that record so dialogs from an earlier test
 * are never found. The tests cover the About box, the version check with its fallback to the
 * ServerVersionNum file, camera linking and clock setting, the format prompt, and joining the
 * camera's Wi-Fi. tearDown puts the server's version and availability back after tests change
 * them.
 */
package com.jalviria.vacronmoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalviria.vacronmoto.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

import cloud.Cloud;
import device.Camera;
import robolectric.Host;
import robolectric.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuAndTabBarTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final Context app = RuntimeEnvironment.getApplication();
    private Camera camera;
    private Cloud cloud;

    @Before
    public void setUp() throws Exception {
        camera = standIns.camera;
        cloud = standIns.cloud;
        ShadowAlertDialog.reset();
    }

    @After
    public void tearDown() {
        // Restores a current version and a reachable server, which two of the version tests
        // change.
        cloud.latestVersion = "1.0.0";
        cloud.versionServerUp = true;
    }

    /**
     * Waits until tv_location has text, then settles once more so dialogs raised afterwards, such
     * as the version prompt, are up when callers look.
     */
    private Activity menu() throws Exception {
        Activity menu = Host.launch(MenuActivity.class, new Intent(app, MenuActivity.class));
        Host.settleUntil(() -> ((TextView) menu.findViewById(R.id.tv_location)).length() > 0, 5);
        Host.settle(1);
        return menu;
    }

    /**
     * Clicks the positive button, then runs the queued main-looper tasks so the click's effects
     * can be seen by the next assertion.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * A dismissed or hidden dialog counts as none, so callers can assert null for no dialog.
     */
    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void menuShowsWhereThePhoneIs() throws Exception {
        assertEquals(Phone.LOCALITY, ((TextView) menu().findViewById(R.id.tv_location)).getText().toString());
    }

    @Test
    public void aboutShowsTheAppVersionAndTheCameraFirmware() throws Exception {
        Activity menu = menu();
        Host.press(menu, "ibtn_about");
        // Before the camera is linked, the message starts with the app version.
        assertTrue(shadowOf(shownDialog()).getMessage().toString().startsWith("App: V1.0.0"));
        Activity tabs = Host.press(menu, "ibtn_live");
        // Opening a tab links the camera. The wait ends when FWVersion holds the firmware version
        // and a dialog is up, and that dialog is dismissed so the next lookup finds the About box.
        Host.settleUntil(() -> Table_Flow.FWVersion.equals("V1.2.3") && shownDialog() != null, 10);
        shownDialog().dismiss();
        Host.press(tabs, "ibtn_about");
        assertTrue(shadowOf(shownDialog()).getMessage().toString().endsWith("F/W: V1.2.3"));
    }

    /**
     * Writes the version file directly; the version test uses it to check the fallback when the
     * server gives no answer.
     */
    private void storeServerVersion(String version) throws Exception {
        try (FileOutputStream out = app.openFileOutput("ServerVersionNum", Context.MODE_PRIVATE)) {
            out.write(version.getBytes());
        }
    }

    @Test
    public void anOutdatedAppIsStoppedByTheVersionCheck() throws Exception {
        // The server reports a version newer than the app's 1.0.0, so the update dialog appears at
        // launch.
        cloud.latestVersion = "1.0.1";
        Activity menu = menu();
        AlertDialog update = shownDialog();
        assertEquals(app.getString(R.string.VersionCheckMsg), shadowOf(update).getMessage().toString());
        // The reported version is also saved for later launches.
        assertEquals("1.0.1", Util.ReadStringFromFile("ServerVersionNum", app));
        confirm(update);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void versionRuleFallsBackToTheStoredVersionWithoutAnAnswer() throws Exception {
        // First the server is up and the app is current, so no dialog appears. finishAll closes
        // the menu so the next launch runs the check again.
        menu();
        assertEquals("a current app goes on", null, shownDialog());
        Host.finishAll();

        // Next the server is down and the stored version equals the app's, so still no dialog
        // appears.
        cloud.versionServerUp = false;
        storeServerVersion("1.0.0");
        menu();
        assertEquals(null, shownDialog());
        Host.finishAll();

        // The server is still down, but the stored 2.0.0 is newer than the app, so the stored
        // value alone brings up the update dialog.
        storeServerVersion("2.0.0");
        menu();
        assertEquals(app.getString(R.string.VersionCheckMsg), shadowOf(shownDialog()).getMessage().toString());
    }

    @Test
    public void tabBarLinksTheCameraAndSetsItsClock() throws Exception {
        // The camera clock starts in 2000 so the later check proves the tab bar set it. Removing
        // FormatSDTime leads to the format prompt checked below.
        camera.status.put("DateTime", "20000101000000");
        app.getSharedPreferences("VacronMoto", Context.MODE_PRIVATE).edit().remove("FormatSDTime").apply();
        Table_Flow tabs = (Table_Flow) Host.press(menu(), "ibtn_playback");
        assertTrue(Host.settleUntil(() -> shownDialog() != null, 10));
        // getCreatedFromResId tells which drawable the button was given; link_wifi marks a linked
        // camera.
        assertEquals(R.drawable.link_wifi, shadowOf(((ImageButton) tabs.findViewById(R.id.ibtn_wifi)).getDrawable()).getCreatedFromResId());
        assertEquals(camera.info.get("model"), Table_Flow.DEVICE_TYPE);
        assertEquals("2", Table_Flow.DEVICE_CAM);
        assertEquals(camera.info.get("mdvr_id"), Table_Flow.DEVICE_ID);
        assertEquals("V1.2.3", Table_Flow.FWVersion);
        // DateTime is yyyyMMddHHmmss. Being within 60000 ms of now shows the clock was set from
        // the phone.
        long clock = new SimpleDateFormat("yyyyMMddHHmmss").parse(camera.status.get("DateTime")).getTime();
        assertTrue(Math.abs(clock - System.currentTimeMillis()) < 60000);

        AlertDialog format = shownDialog();
        assertEquals(app.getString(R.string.offSetMsg), shadowOf(format).getMessage().toString());
        // Actions are cleared first so formatsd must be the first thing sent after the confirm.
        camera.actions.clear();
        confirm(format);
        Host.settle(1);
        assertEquals("formatsd", camera.actions.get(0));
        // A stored FormatSDTime above 0 shows the format time was recorded.
        assertTrue(app.getSharedPreferences("VacronMoto", Context.MODE_PRIVATE).getLong("FormatSDTime", 0) > 0);

        // Taking the camera offline must switch the button to no_wifi. The camera is put back
        // online afterwards.
        camera.online(false);
        assertTrue(Host.settleUntil(() -> R.drawable.no_wifi == shadowOf(((ImageButton) tabs.findViewById(R.id.ibtn_wifi)).getDrawable()).getCreatedFromResId(), 10));
        camera.online(true);
    }

    /**
     * Sends the broadcast and drains the main looper so receivers have run before the next line.
     */
    private void phoneReports(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiButtonJoinsTheCameraNetwork() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi button is pressed from the download tab. The dialog record is reset first so
        // the next dialog found is the network list.
        Activity tabs = Host.press(menu(), "ibtn_download");
        Host.settle(1);
        ShadowAlertDialog.reset();
        Host.press(tabs, "ibtn_wifi");
        assertTrue(Host.settleUntil(() -> shownDialog() != null, 10));
        AlertDialog list = shownDialog();
        assertEquals(Phone.CAMERA_SSID, shadowOf(list).getItems()[0].toString());
        shadowOf(list).clickOnItem(0);

        AlertDialog password = shownDialog();
        // Picking the SSID opens a separate password dialog.
        assertNotSame(list, password);
        assertEquals(app.getString(R.string.wifi_set_ssid_pwd), shadowOf(password).getMessage().toString());
        ((EditText) shadowOf(password).getView()).setText("wrongpass");
        confirm(password);
        // getLastEnabledNetwork().first is a network id, and its configuration is what the app
        // tried to join. The SSID and key carry literal quotes, as WifiConfiguration expects for
        // text values.
        WifiConfiguration tried = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"" + Phone.CAMERA_SSID + "\"", tried.SSID);
        assertFalse(tried.preSharedKey.equals("\"" + camera.status.get("WifiPassword") + "\""));
        // An authentication error from the supplicant must bring back the prompt with its re-enter
        // message.
        phoneReports(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        AlertDialog again = shownDialog();
        assertEquals(app.getString(R.string.wifi_re_set_ssid_pwd), shadowOf(again).getMessage().toString());

        ((EditText) shadowOf(again).getView()).setText(camera.status.get("WifiPassword"));
        // Confirming the right password enables a network whose key is that password in quotes.
        confirm(again);
        tried = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"" + camera.status.get("WifiPassword") + "\"", tried.preSharedKey);
        // Connection info for the camera SSID plus a CONNECTED broadcast make the app show a toast
        // naming the network.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID(Phone.CAMERA_SSID);
        shadowOf(wifi).setConnectionInfo(joined);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        phoneReports(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
        assertEquals("Connected to " + Phone.CAMERA_SSID, ShadowToast.getTextOfLatestToast());
    }
}

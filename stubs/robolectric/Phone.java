// Stand-in for the phone's side of the host: what a device gives the app and the app does not set
// itself. The phone has joined the camera's Wi-Fi, whose gateway is this machine.
package robolectric;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    public static void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1, little-endian as Android keeps it
        shadowOf(wifi).setDhcpInfo(dhcp);
    }
}

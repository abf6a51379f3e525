/*
 * Turns the phone's Wi-Fi hotspot on or off and reports its state by looking up WifiManager
 * methods by name at run time and calling them on the system Wi-Fi service. Any failure in the
 * lookup or the call, including a null result that cannot unbox, gives false.
 */
package com.jalviria.wifihotspotutils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi hotspot, through WifiManager's hidden hotspot calls; false where a phone has
 * none of them.
 */
public class WifiApManager {
    private final WifiManager wifiManager;

    public WifiApManager(Context context) {
        // Takes the service from the application context, so the manager keeps no reference to
        // whatever context was passed in.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiApEnabled() {
        try {
            return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wifiManager);
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        try {
            return (Boolean) WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                    .invoke(wifiManager, config, enabled);
        } catch (Throwable e) {
            return false;
        }
    }
}

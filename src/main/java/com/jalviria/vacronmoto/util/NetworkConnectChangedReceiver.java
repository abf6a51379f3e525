/*
 * Logs Wi-Fi state and network broadcasts and reports two events to the Handler given at
 * construction. When a Wi-Fi or mobile connection comes up it sends what 2 with the current Wi-Fi
 * SSID, its surrounding quotes removed. When the supplicant reports an authentication error it
 * sends what 1 with the closeHot string from table_Flow's resources. The other actions are only
 * logged.
 */
package com.jalviria.vacronmoto.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.jalviria.vacronmoto.R;
import com.jalviria.vacronmoto.Table_Flow;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    private Handler handler;
    private Table_Flow table_Flow;

    public NetworkConnectChangedReceiver(Handler handler, Table_Flow table_Flow) {
        this.handler = handler;
        this.table_Flow = table_Flow;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            Log.e("TAG", "wifiState:" + intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0));
        }
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (null != parcelableExtra) {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();
                boolean isConnected = state == NetworkInfo.State.CONNECTED;
                Log.e("TAG", "isConnected:" + isConnected);
            }
        }

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                if (NetworkInfo.State.CONNECTED == info.getState()) {
                    // Even on a mobile connection the SSID is read from WifiManager, so the
                    // message carries whatever Wi-Fi connection info is current.
                    if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifi.getConnectionInfo();
                        Message msg = new Message();
                        msg.what = 2;
                        // getSSID wraps a named SSID in double quotes, and removing them leaves
                        // the bare name.
                        msg.obj = wifiInfo.getSSID().replace("\"", "");
                        handler.sendMessage(msg);
                        Log.i("TAG", getConnectionType(info.getType()) + "连上");
                    }
                }
                else {
                    Log.i("TAG", getConnectionType(info.getType()) + "断开");
                }
            }
        }
        if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {

            // When the extra is absent the default 123 is returned, which differs from
            // ERROR_AUTHENTICATING, so no message is sent.
            int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 123);

            Log.d("TAG", "");

            if (supplicantError == WifiManager.ERROR_AUTHENTICATING) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = table_Flow.getResources().getString(R.string.closeHot);
                handler.sendMessage(msg);

                Log.d("TAG", "");
            }
        }
    }

    /**
     * Maps the connectivity type to a log label and returns an empty string for any type other
     * than mobile or Wi-Fi.
     */
    private String getConnectionType(int type) {
        String connType = "";
        if (type == ConnectivityManager.TYPE_MOBILE) {
            connType = "3G网络数据";
        }
        else if (type == ConnectivityManager.TYPE_WIFI) {
            connType = "WIFI网络";
        }
        return connType;
    }
}

package com.jalviria.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.jalviria.vacronmoto.util.Util;

/**
 * Starts or stops streamTransferService on a broadcast. This happens only on API 24 and up, and
 * only when that service is not already running.
 */
public class StartupStreamTransferCheckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TAG", "StartupStreamTransferCheckReceiver onReceive");
        if (!Util.isServiceRunning(streamTransferService.class, context) && Build.VERSION.SDK_INT >= 24) {
            Intent serviceIntent = new Intent(context, streamTransferService.class);

            // From API 29, without background location permission, nothing is started.
            if (Build.VERSION.SDK_INT >= 29
                    && context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.i("TAG", "StartupStreamTransferCheckReceiver onReceive Service no running");
            } else {
                try {
                    // "Y" starts the service and anything else, null included, stops it.
                    if ("Y".equals(Util.getPhoneGPSSwitch(context))) {
                        if (Build.VERSION.SDK_INT >= 26) {
                            // From API 26, a start from the background needs
                            // startForegroundService.
                            context.startForegroundService(serviceIntent);
                        } else {
                            context.startService(serviceIntent);
                        }
                    } else {
                        context.stopService(serviceIntent);
                    }
                } catch (Exception e) {
                    Log.i("TAG", "StartupStreamTransferCheckReceiver onReceive", e);
                }
                Log.i("TAG", "StartupStreamTransferCheckReceiver onReceive startService");
            }
        } else {
            Log.i("TAG", "StartupStreamTransferCheckReceiver onReceive Service no running");
        }
    }
}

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
 * Starts streamTransferService on a broadcast when MyService is not running, on API 24 and up.
 */
public class receiverScreen extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TAG", "receiverScreen onReceive");
        if (!Util.isServiceRunning(MyService.class, context) && Build.VERSION.SDK_INT >= 24) {
            Intent serviceIntent = new Intent(context, streamTransferService.class);

            // Skipped from API 29 without background location permission. The log text is shared
            // with the startup receiver.
            if (Build.VERSION.SDK_INT >= 29
                    && context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.i("TAG", "StartupStreamTransferCheckReceiver onReceive Service no running");
            } else {
                try {
                    // From API 26 the start must be a foreground one. Failures are only logged.
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(serviceIntent);
                    }else{
                        context.startService(serviceIntent);
                    }
                } catch (Exception e) {
                    Log.i("TAG", "receiverScreen onReceive startService");
                }
            }
        }else{
            Log.i("TAG", "receiverScreen onReceive Service is running");
        }

    }
}

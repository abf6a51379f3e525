package com.jalviria.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.jalviria.vacronmoto.util.Util;

import java.util.Arrays;

/**
 * Foreground service with the same GPS and NMEA handling as the job. It is kept alive by a partial
 * wake lock and a silent notification channel.
 */
public class MyService extends Service {
    private static final String TAG = "BOOMBOOMTESTGPS";
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    private AlarmManager alarmManager;
    private NotificationManager manager;
    private NotificationChannel notificationchannel;
    private PendingIntent pendingintent;


    private LocationManager mLocationManager = null;
    private static final int LOCATION_INTERVAL = 5000;
    private static final float LOCATION_DISTANCE = 0;
    private BroadcastReceiver mReceiver;

    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
    }

    private MyBinder mBinder;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new binder. Callers in the same process reach this instance
        // through getService.
        mBinder = new MyBinder();
        return mBinder;
    }

    public class MyBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }

    public String getServiceName() {
        return MyService.class.getSimpleName();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the CPU awake from the first start command onward; later calls reuse the same
        // lock.
        acquireWakeLock();
        final String channel_id = "VacronMoto_CH_GPS";

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is deleted only when onCreate posted no foreground notification on it; a
        // channel in use by a foreground service may not be deleted.
        if (manager == null)
            mNotificationManager.deleteNotificationChannel(channel_id);

        // START_STICKY goes into the flags argument here; the base call returns its own restart
        // mode.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        try {
            // The channel and manager are built once per instance. onDestroy deletes the channel.
            if (notificationchannel == null) {
                // IMPORTANCE_MIN, the lowest a foreground service's channel may have, keeps the
                // required notification silent and out of the status bar.
                notificationchannel = new NotificationChannel("VacronMoto_CH_GPS", "VacronMoto", NotificationManager.IMPORTANCE_MIN);
                notificationchannel.setShowBadge(false);
            }
            if (manager == null) {

                manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(notificationchannel);
                final Notification notification = new Notification.Builder(getApplicationContext(), "VacronMoto_CH_GPS").build();
                Log.d("TAG", "startForeground");
                // The id must be nonzero. When the service is started through
                // startForegroundService from API 26, it has to reach this call soon after
                // starting.
                startForeground(1, notification);
            }
        } catch (Exception e) {
            // Errors are only logged, so the location registration below still runs.
            Log.d("TAG", e.toString());
        }

        initializeLocationManager();
        // Same GPS-only registration as the job. Permission or provider errors are logged and
        // skipped.
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (java.lang.SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "gps provider does not exist " + ex.getMessage());
        }

        mLocationManager.addNmeaListener(nmeaListener);

    }


    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Errors here are swallowed so that super.onDestroy always runs.
        try {
            if (mLocationManager != null) {
                for (int i = 0; i < mLocationListeners.length; i++) {
                    try {
                        // Both listeners are removed, even though only the GPS one was registered.
                        mLocationManager.removeUpdates(mLocationListeners[i]);
                    } catch (Exception ex) {
                        Log.i(TAG, "fail to remove location listners, ignore", ex);
                    }
                }
                mLocationManager.removeNmeaListener(nmeaListener);
            }

            if (manager != null) {
                manager.deleteNotificationChannel("VacronMoto_CH_GPS");
            }
            releaseWakeLock();
        } catch (Exception ex) {

        }

        super.onDestroy();
    }

    private void initializeLocationManager() {
        Log.e(TAG, "initializeLocationManager");
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private class LocationListener implements android.location.LocationListener {
        Location mLastLocation;

        public LocationListener(String provider) {
            Log.e(TAG, "LocationListener " + provider);
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.e(TAG, "onLocationChanged: " + location);
            mLastLocation.set(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(TAG, "onStatusChanged: " + provider);
        }
    }

    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    /**
     * Same RMC rewrite as in GetLocationService. It needs at least ten fields and accepts
     * status "A" only. Latitude and longitude are cut to four decimals, speed and course to one,
     * and the checksum is recomputed.
     */
    private OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener() {
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            if (message.indexOf("RMC") >= 0) {
                if (message.split(",")[2].equalsIgnoreCase("A")) {
                    String[] rmcArray = message.split(",");
                    String[] lat_value = rmcArray[3].split("\\.");
                    String[] lon_value = rmcArray[5].split("\\.");
                    String[] cs_value = rmcArray[rmcArray.length - 1].split("\\*");
                    String[] spd_value = rmcArray[7].split("\\.");
                    String[] cog_value = rmcArray[8].split("\\.");

                    if (lat_value.length == 2 && lat_value[1].length() > 4) {
                        lat_value[1] = lat_value[1].substring(0, 4);
                    }
                    if (lon_value.length == 2 && lon_value[1].length() > 4) {
                        lon_value[1] = lon_value[1].substring(0, 4);
                    }
                    if (spd_value.length == 2 && spd_value[1].length() > 1) {
                        spd_value[1] = spd_value[1].substring(0, 1);
                    }
                    if (cog_value.length == 2 && cog_value[1].length() > 1) {
                        cog_value[1] = cog_value[1].substring(0, 1);
                    }
                    String newMessage =
                            rmcArray[0] + "," +
                                    rmcArray[1] + "," +
                                    rmcArray[2] + "," +
                                    (lat_value.length == 2 ? lat_value[0] + "." + lat_value[1] : "") + "," +
                                    rmcArray[4] + "," +
                                    (lon_value.length == 2 ? lon_value[0] + "." + lon_value[1] : "") + "," +
                                    rmcArray[6] + "," +
                                    (spd_value.length == 2 ? spd_value[0] + "." + spd_value[1] : "") + "," +
                                    (cog_value.length == 2 ? cog_value[0] + "." + cog_value[1] : "") + "," +
                                    TextUtils.join(",", Arrays.copyOfRange(rmcArray, 9, rmcArray.length - 1)) + "," +
                                    cs_value[0];

                    String mMessage = newMessage + "*" + Util.GetCheckSum(newMessage);

                    Log.i("TAG", "002 GPS-NMEA:" + mMessage);
                    onRmcSentence(mMessage);
                }
            }
        }
    };

    /**
     * Receives each rewritten RMC sentence; this service only logs them.
     */
    protected void onRmcSentence(String sentence) {
    }

    private void acquireWakeLock() {
        if (mWakeLock == null) {
            // PARTIAL_WAKE_LOCK keeps the CPU on while the screen is off. The lock is acquired
            // without a timeout, so it stays held until releaseWakeLock.
            mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getCanonicalName());
            if (mWakeLock != null) {
                mWakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        // Clearing the field lets the next acquireWakeLock create a fresh lock.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

}

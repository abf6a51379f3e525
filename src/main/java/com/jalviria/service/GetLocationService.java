package com.jalviria.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.jalviria.vacronmoto.util.Util;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Job that re-arms itself on every run. Each start registers for GPS fixes and NMEA sentences,
 * then schedules the next run under the same job id.
 */
public class GetLocationService extends JobService {
    private static final String TAG = "BOOMBOOMTESTGPS";
    private LocationManager mLocationManager = null;
    private static final int LOCATION_INTERVAL = 5000;
    private static final float LOCATION_DISTANCE = 0;
    /**
     * Rewrites valid RMC sentences with shortened numeric fields and logs them. Digits are cut,
     * not rounded: latitude 4807.038123 becomes 4807.0381 and speed 022.41 becomes 022.4.
     */
    private OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener() {
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            // This is a substring match, so RMC from any talker prefix passes. The sentence needs
            // at least ten comma fields, or the index reads below throw.
            if (message.indexOf("RMC") >= 0) {
                Log.v("TAG_01", "NMEA: " + message);
                String[] rmcArray = message.split(",");
                // Field 2 is the fix status. Only "A" (valid) sentences are rewritten; "V" ones
                // are dropped.
                if (rmcArray[2].equalsIgnoreCase("A")) {
                    String[] lat_value = rmcArray[3].split("\\.");
                    String[] lon_value = rmcArray[5].split("\\.");
                    // The last field carries "*" and the checksum. Only the part before "*" is
                    // kept, because the checksum is rebuilt below.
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
                    // A field without exactly one dot, including an empty field, is written back
                    // empty rather than copied.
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

                    // Trimming changed the text, so the received checksum no longer fits. A new
                    // one is computed over the rebuilt sentence.
                    String mMessage = newMessage + "*" + Util.GetCheckSum(newMessage);
                    Log.i("TAG", "002 GPS-NMEA:" + mMessage);

                }
            }
        }
    };

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        doJob();
        doService();
        // True reports the work as still running. Nothing here finishes the job, so the next run
        // comes only from doService.
        return true;
    }

    /**
     * Scheduling id 1 again replaces any pending job with that id, so only one chain exists. The
     * next run starts no sooner than 5000 ms and no later than 10000 ms after this call.
     */
    private void doService() {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);

        JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(this, GetLocationService.class));

        builder.setMinimumLatency(TimeUnit.MILLISECONDS.toMillis(LOCATION_INTERVAL));
        builder.setOverrideDeadline(TimeUnit.MILLISECONDS.toMillis(LOCATION_INTERVAL + 5000));
        // The job waits for a network connection that is not roaming.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING);
        // Linear backoff, starting at ten minutes.
        builder.setBackoffCriteria(TimeUnit.MINUTES.toMillis(10), JobInfo.BACKOFF_POLICY_LINEAR);
        builder.setRequiresCharging(false);

        jobScheduler.schedule(builder.build());

    }

    private void initializeLocationManager() {
        Log.e(TAG, "initializeLocationManager");
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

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

    private void doJob() {

        // Listeners from an earlier run of this instance are dropped first, so each run holds a
        // single GPS registration.
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listners, ignore", ex);
                }
            }
        }

        initializeLocationManager();

        try {
            // Only the GPS listener is registered; the network one is only ever removed. A missing
            // permission or an absent GPS provider is logged and skipped.
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (java.lang.SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "gps provider does not exist " + ex.getMessage());
        }

        mLocationManager.addNmeaListener(nmeaListener);

        Log.e("TEST", "doJob");
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // The listeners doJob registered go with the job; the next run registers its own.
        if (mLocationManager != null) {
            for (LocationListener listener : mLocationListeners) {
                mLocationManager.removeUpdates(listener);
            }
            mLocationManager.removeNmeaListener(nmeaListener);
        }
        // False means the system does not retry a stopped job.
        return false;
    }


}

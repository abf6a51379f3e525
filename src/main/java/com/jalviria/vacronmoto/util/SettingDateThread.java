/*
 * Runs Util.isSetDate for one device address on its own thread and logs whether it returned true;
 * any exception it throws is caught and ignored, so the thread then simply ends.
 */
package com.jalviria.vacronmoto.util;

import android.util.Log;

public class SettingDateThread extends Thread {

    String device_IP = "";

    String deviceInfo = "";

    String deviceInfoNew = "";

    public SettingDateThread(String device_IP) {
        this.device_IP = device_IP;
    }

    @Override
    public void run() {
        super.run();

        try {


            boolean isSetDate = Util.isSetDate(this.device_IP);
            if (isSetDate) {
                Log.d("TAG", "isSetDate OK");
            }
            else {
                Log.d("TAG", "isSetDate NG");

            }
        }
        catch (Exception e) {
        }

    }

}

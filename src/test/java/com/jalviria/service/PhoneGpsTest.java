/*
 * Drives the phone-GPS path under Robolectric. A boot broadcast starts or stops the stream
 * transfer service according to the saved switch. The running service takes RMC sentences from the
 * location manager and sends rewritten ones to the camera, stopping when destroyed. A location job
 * registers one listener, schedules its next run and drops the listener when stopped.
 */
package com.jalviria.service;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.jalviria.vacronmoto.StandIns;
import com.jalviria.vacronmoto.util.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import device.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneGpsTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final Application app = RuntimeEnvironment.getApplication();
    private Camera camera;

    @Before
    public void setUp() {
        camera = standIns.camera;
    }

    /**
     * Returns the next service the receiver started, or null if none; reading it also removes it
     * from Robolectric's queue of started services.
     */
    private Intent bootWithSwitch(String onOff) {
        Util.savePhoneGPSSwitch(app, onOff);
        new StartupStreamTransferCheckReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceOnlyWhenTheSwitchIsOn() {
        // With the switch off, no start is recorded and the service is stopped instead.
        assertNull(bootWithSwitch("N"));
        assertEquals(streamTransferService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(streamTransferService.class.getName(), bootWithSwitch("Y").getComponent().getClassName());
    }

    @Test
    public void validRmcSentencesReachTheCameraRewritten() throws Exception {
        // The service is built with the same intent the boot receiver used, then given a start
        // command.
        ServiceController<streamTransferService> service = Robolectric.buildService(streamTransferService.class, bootWithSwitch("Y")).create().startCommand(0, 1);
        camera.gps.clear();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Status V marks a void fix, and the single sentence that reaches the camera shows it is
        // dropped.
        shadowOf(location).simulateNmeaMessage("$GPRMC,081836,V,3751.6500,S,14507.3600,E,000.0,360.0,130998,011.3,E,N*7C", 0);
        shadowOf(location).simulateNmeaMessage("$GPRMC,081836,A,3751.650012,S,14507.360034,E,012.34,360.06,130998,011.3,E,A*62", 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Sending happens after the looper is idled, so the list is polled for up to fifty 100 ms
        // waits.
        for (int i = 0; i < 50 && camera.gps.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Position is cut to four decimals and speed and course to one, not rounded: 360.06
        // arrives as 360.0. The checksum is recomputed for the rewritten text.
        String sent = "$GPRMC,081836,A,3751.6500,S,14507.3600,E,012.3,360.0,130998,011.3,E,A";
        assertEquals(1, camera.gps.size());
        assertEquals(sent + "*" + Util.GetCheckSum(sent), camera.gps.get(0));

        service.destroy();
        assertFalse("the wake lock goes with the service", ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(location).simulateNmeaMessage("$GPRMC,081837,A,3751.6500,S,14507.3600,E,012.3,360.0,130998,011.3,E,A*62", 0);
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed wait is used because the expected outcome is that nothing arrives, which leaves
        // no condition to poll for.
        Thread.sleep(300);
        assertEquals("a stopped service sends nothing", 1, camera.gps.size());
    }

    @Test
    public void locationJobSchedulesItsNextRun() {
        GetLocationService job = Robolectric.buildService(GetLocationService.class).create().get();
        assertTrue(job.onStartJob(null));
        // A pending job with id 1 shows the job scheduled its next run before returning.
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1));
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
        job.onStopJob(null);
        assertTrue("a stopped job listens no more", shadowOf(location).getLocationUpdateListeners().isEmpty());
    }
}

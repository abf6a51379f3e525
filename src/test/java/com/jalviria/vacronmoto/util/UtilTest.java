/*
 * Unit checks of Util helpers: version, time and date comparison, UTC conversion, the NMEA
 * checksum, reading and setting values on the camera at Camera.ADDRESS, and splitting a downloaded
 * fragmented MP4 into Annex B H.264 and PCM. Some tests change the JVM default zone, so
 * restoreZone puts back the one saved when the test instance was built.
 */
package com.jalviria.vacronmoto.util;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TimeZone;

import device.Camera;
import device.Clip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void versionCompareSaysNOnlyWhenInstalledIsOlder() {
        // Fields compare as numbers, not text: 9 < 10, so 1.0.9 against 1.0.10 gives N. 1.2
        // against 1.2.0 gives Y, so the shorter form isn't taken as older.
        assertEquals("N", Util.versionCompare("1.0.9", "1.0.10"));
        assertEquals("Y", Util.versionCompare("1.2", "1.2.0"));
        assertEquals("Y", Util.versionCompare("2.0", "1.9.9"));
    }

    @Test
    public void comparisonsCountEqualAsNotEarlier() {
        // Equal values return true. compareDate returns false for an empty first value instead of
        // throwing.
        assertTrue(Util.compareTime("23:59:59", "23:59:59"));
        assertFalse(Util.compareTime("00:00:00", "23:59:59"));
        assertTrue(Util.compareDate("2026-12-18 00:00:00", "2026-12-17 23:59:59"));
        assertTrue(Util.compareDate("2026-12-18 00:00:00", "2026-12-18 00:00:00"));
        assertFalse(Util.compareDate("2026-12-17 23:59:58", "2026-12-17 23:59:59"));
        assertFalse(Util.compareDate("", "2026-12-17 23:59:59"));
    }

    @Test
    public void cameraUtcTimesBecomeTheSameLocalInstant() {
        // Taipei is UTC+8, so 16:30 UTC becomes 00:30 the next day. UTCdateToDate joins date and
        // time with '+', while UTCdateToDate2 uses a space.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        assertEquals("2026-12-18+00:30:00", Util.UTCdateToDate("2026-12-17T16:30:00Z"));
        assertEquals("2026-12-18 00:30:00", Util.UTCdateToDate2("2026-12-17T16:30:00Z"));
    }

    @Test
    public void nmeaChecksumCoversTheTextBetweenDollarAndStar() {
        // The checksum is the XOR of the characters between $ and *. A trailing *00 is left out of
        // the sum, so both inputs give the same two hex digits.
        assertEquals("6A", Util.GetCheckSum("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W"));
        assertEquals("6A", Util.GetCheckSum("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*00"));
    }

    @Test
    public void statusIsReadAndRefusedValuesAreNotTaken() throws Exception {
        Camera camera = Camera.start();
        // A raw VideoNorm of 1 is expected back as PAL text. DeviceInfo and SdLife are expected to
        // pass through unchanged.
        camera.status.put("VideoNorm", "1");
        Map<String, String> status = Util.getDeviceAllStatus(Camera.ADDRESS);
        assertEquals("PAL", status.get("VideoNorm"));
        assertEquals(camera.info.get("DeviceInfo"), status.get("DeviceInfo"));
        assertEquals(camera.status.get("SdLife"), status.get("SdLife"));

        // 45 fps is refused and the camera keeps 30; 25 is accepted and reads back. The reset then
        // returns the camera to its starting values for later tests.
        assertFalse(Util.setFPS(Camera.ADDRESS, "45"));
        assertEquals("30", camera.status.get("framerate1"));
        assertTrue(Util.setFPS(Camera.ADDRESS, "25"));
        assertEquals("25", Util.getDeviceAllStatus(Camera.ADDRESS).get("framerate1"));
        camera.reset();
    }

    @Test
    public void downloadedMp4SplitsIntoAnnexBVideoAndPcm() throws Exception {
        Camera camera = Camera.start();
        Context context = RuntimeEnvironment.getApplication();
        String tmp = Util.getExternalStorageTmpPath(context, null);
        File source = new File(tmp, "VacronMOTO_dn.fmp4");
        Files.write(source.toPath(), camera.files.values().iterator().next());

        // The return value is milliseconds per frame: 1000 / Clip.FPS with integer division.
        int msPerFrame = Util.ffmpeg_fmp42mp4(source.getPath(), tmp + "/VacronMOTO_tmp.mp4", "clip.ch1.mp4", true);

        assertEquals(1000 / Clip.FPS, msPerFrame);
        byte[] h264 = Files.readAllBytes(new File(tmp, "VacronMOTO_tmp.h264").toPath());
        // Byte 4 follows a 4-byte start code. 0x67 is an SPS NAL header, so the stream opens with
        // parameter sets in Annex B form.
        assertEquals(0x67, h264[4]);
        int pictures = 0;
        // Counts 00 00 01 start codes followed by NAL type 5 (IDR). A 4-byte 00 00 00 01 code is
        // counted too, one byte in. The total must equal FPS × SECONDS, one for every frame.
        for (int i = 0; i + 3 < h264.length; i++) {
            if (h264[i] == 0 && h264[i + 1] == 0 && h264[i + 2] == 1 && (h264[i + 3] & 0x1F) == 5) {
                pictures++;
            }
        }
        assertEquals(Clip.FPS * Clip.SECONDS, pictures);
        long pcm = new File(tmp, "VacronMOTO_tmp.pcm").length();
        // 32 kHz mono at 2 bytes a sample is 64000 bytes a second. The file may differ from
        // SECONDS × 64000 by less than 8192 bytes.
        assertTrue("about " + Clip.SECONDS + " s of 32 kHz mono: " + pcm, Math.abs(pcm - Clip.SECONDS * 64000L) < 8192);
        // Cleaning up the temporary files is expected to remove the downloaded source as well.
        Util.deleteDownloadTmpFile();
        assertFalse(source.exists());
    }
}

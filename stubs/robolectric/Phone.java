// Stand-in for the phone's side of the host: what a device gives the app and the app does not set
// itself. The phone has joined the camera's Wi-Fi, whose gateway is this machine, and sees one
// more network; the user has granted the app's permissions; the GPS has a fix in a named place
// and tells it each second as an NMEA RMC sentence;
// storage is mounted, with Download inside it and 4 GB free; there is an accelerometer; the video
// decoder takes whole frames; the media player knows the length of what it is given.
package robolectric;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.FileDataSourceImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    public static final double LATITUDE = 25.0330, LONGITUDE = 121.5654;
    public static final String LOCALITY = "Taipei";
    /** The camera's network, which the phone has joined, and a neighbour's. */
    public static final String CAMERA_SSID = "E69-CAM", OTHER_SSID = "HomeNet";

    public static void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1, little-endian as Android keeps it
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID(CAMERA_SSID);
        shadowOf(wifi).setConnectionInfo(joined);
        List<ScanResult> scan = new ArrayList<>();
        for (String ssid : new String[]{CAMERA_SSID, OTHER_SSID}) {
            ScanResult network = new ScanResult();
            network.SSID = ssid;
            network.BSSID = "02:00:00:00:00:0" + scan.size();
            scan.add(network);
        }
        shadowOf(wifi).setScanResults(scan);

        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        fix.setTime(System.currentTimeMillis());
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }

        java.nio.file.Path storage = Files.createTempDirectory("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4_000_000, 1_000_000, 1_000_000);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(100 << 10, 1 << 20, (in, out) -> out.put(in)));
        ShadowMediaPlayer.setMediaInfoProvider(Phone::mediaInfo);
    }

    /** The GPS chip's sentence of the second: the fix as RMC, to the app's NMEA listeners. */
    static void gpsSecond() {
        long now = System.currentTimeMillis();
        SimpleDateFormat time = new SimpleDateFormat("HHmmss.00", Locale.US), date = new SimpleDateFormat("ddMMyy", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        String rmc = String.format(Locale.US, "GPRMC,%s,A,%09.4f,N,%010.4f,E,000.0,000.0,%s,,,A", time.format(new Date(now)),
                (int) LATITUDE * 100 + (LATITUDE % 1) * 60, (int) LONGITUDE * 100 + (LONGITUDE % 1) * 60, date.format(new Date(now)));
        int sum = 0;
        for (char c : rmc.toCharArray()) {
            sum ^= c;
        }
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).simulateNmeaMessage("$" + rmc + String.format("*%02X", sum), now);
    }

    /** The length of an MP4 file or web address, as the phone's player would find it. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            java.lang.reflect.Field named = DataSource.class.getDeclaredField("dataSource");
            named.setAccessible(true);
            String where = ((String) named.get(source)).replaceFirst("^file://", "");
            File file = new File(where);
            if (where.startsWith("http")) {
                file = File.createTempFile("media", ".mp4");
                try (InputStream in = new URL(where).openStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            try (FileDataSourceImpl data = new FileDataSourceImpl(file)) {
                MovieHeaderBox header = new IsoFile(data).getMovieBox().getMovieHeaderBox();
                return new ShadowMediaPlayer.MediaInfo((int) (header.getDuration() * 1000 / header.getTimescale()), 0);
            }
        } catch (Exception e) {
            return null;
        }
    }
}

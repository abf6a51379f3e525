/*
 * Runs the device reader threads directly on the test thread against the camera from the StandIns
 * rule, then checks what they post. The posts cover the recording list with its two date forms,
 * the file list, a file download with progress, and setting the camera clock. Each reader posts to
 * a main-looper handler that keeps copies of the messages, and deliver() idles the looper so they
 * arrive before the assertions.
 */
package com.jalviria.vacronmoto;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalviria.vacronmoto.util.Getfmp4File;
import com.jalviria.vacronmoto.util.SettingDateThread;
import com.jalviria.vacronmoto.util.Util;
import com.jalviria.vacronmoto.util.connectToDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import device.Camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceReadersTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private Camera camera;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copies the message because the looper recycles the original once handleMessage
            // returns.
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() {
        camera = standIns.camera;
    }

    /**
     * Posted messages reach the handler only when the main looper is idled here.
     */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recordListComesWithBothDateForms() {
        // The query spans 1970 to 2100, so every camera segment falls inside it.
        new GetPBListThread("1970-01-01T00:00:00Z", "2100-01-01T00:00:00Z", "", "80", "1", "admin", "admin", handler, context).run();
        deliver();
        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) messages.get(0).obj;
        assertEquals(camera.segments.size(), list.size());
        long[] first = camera.segments.get(0);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(first[0])), list.get(0).get("START"));
        // START puts a space between date and time, END_UTC a plus; both are formatted here in the
        // default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss").format(new Date(first[1])), list.get(0).get("END_UTC"));
        assertEquals("1", list.get(0).get("ID"));
    }

    @Test
    public void fileListIsPosted() throws Exception {
        new connectToDevice(handler, context, 0).run();
        deliver();
        // Message 12 carries the camera's reply as a JSON string whose filelist array has one
        // entry per camera file.
        assertEquals(12, messages.get(0).what);
        JSONArray files = new JSONObject((String) messages.get(0).obj).getJSONArray("filelist");
        assertEquals(camera.files.size(), files.length());
        assertTrue(camera.files.containsKey(files.getJSONObject(0).getString("fname")));
    }

    @Test
    public void fileDownloadWritesTheWholeFileWithProgress() throws Exception {
        Map.Entry<String, byte[]> file = camera.files.entrySet().iterator().next();
        String path = new Getfmp4File("127.0.0.1", "80", file.getKey(), context, true, true, handler, file.getValue().length).getfmp4File();
        deliver();
        assertArrayEquals(file.getValue(), Files.readAllBytes(new File(path).toPath()));
        int last = 0;
        // Every message but the last is a what-3 progress value that never decreases; the last,
        // what 4, ends the download.
        for (Message m : messages.subList(0, messages.size() - 1)) {
            assertEquals(3, m.what);
            assertTrue((Integer) m.obj >= last);
            last = (Integer) m.obj;
        }
        assertEquals(4, messages.get(messages.size() - 1).what);

        // A name the camera lacks gives back an empty path instead of a file.
        assertEquals("a file the camera lacks is no download", "",
                new Getfmp4File("127.0.0.1", "80", "missing.mp4", context, true, true, handler, 1000).getfmp4File());
    }

    @Test
    public void dateThreadSetsTheCameraClock() throws Exception {
        // Setting a far-off time first means a clock that was already right cannot pass untouched.
        camera.status.put("DateTime", "20000101000000");
        new SettingDateThread(Util.getDefaultGateway(context)).run();
        long set = new SimpleDateFormat("yyyyMMddHHmmss").parse(camera.status.get("DateTime")).getTime();
        // A one-minute margin allows for the run time and the whole-second format.
        assertTrue(Math.abs(System.currentTimeMillis() - set) < 60000);
    }
}

/*
 * Calls CloudUtil and GetPBMP4URLThread against the shared cloud server and checks what they
 * return. Asynchronous results come back as messages to a main-looper Handler that copies each one
 * into a list. next() then idles the looper until a message is there. The tests use the events the
 * cloud made at start; the first one is at the start of the current two-hour slot.
 */
package com.jalviria.vacronmoto.cloud_recode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cloud.Cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private Cloud cloud;
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) copies the message because the looper recycles the original once
            // handleMessage returns.
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        cloud = Cloud.start();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each time so posted
     * messages get delivered. If none arrives, remove(0) throws and the test fails.
     */
    private Message next() throws InterruptedException {
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return messages.remove(0);
    }

    @Test
    public void signInAndQueryTheEventsOfASlot() throws Exception {
        assertEquals("PWD_ERR", CloudUtil.fleetLogin(Cloud.DEVICE, "wrong"));
        assertEquals("Y", CloudUtil.fleetLogin(Cloud.DEVICE, Cloud.PASSWORD));
        Cloud.Event event = cloud.events.get(0);
        // Querying just the minute of the first event finds exactly that event, with its channel-2
        // name at index 1 of NAME. One minute later finds nothing, so start and end are compared
        // at minute precision and an equal minute counts.
        String minute = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(event.time));
        JSONObject inside = new JSONObject(CloudUtil.fleetPBQuery(Cloud.DEVICE, minute, minute));
        assertEquals("000", inside.getString("STATUS"));
        assertEquals(1, inside.getJSONArray("DATA").length());
        assertEquals(event.names[1], inside.getJSONArray("DATA").getJSONObject(0).getJSONArray("NAME").getString(1));
        String later = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(event.time + 60000));
        assertEquals(0, new JSONObject(CloudUtil.fleetPBQuery(Cloud.DEVICE, later, later)).getJSONArray("DATA").length());
    }

    @Test
    public void slotTimesCompareAcrossMidnight() {
        // 24:00:59 is later than 22:00:00, and an hour without a leading zero compares by value:
        // 9:00:00 is after 08:00:00 and not the other way round.
        assertTrue(CloudUtil.compareTime("24:00:59", "22:00:00"));
        assertTrue(CloudUtil.compareTime("9:00:00", "08:00:00"));
        assertFalse(CloudUtil.compareTime("08:00:00", "9:00:00"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bindingShowsInTheDeviceData() throws Exception {
        // A wrong password still puts Y first in the reply, with the server's 023 status second;
        // the right one gives 000.
        CloudUtil.bindingServer(Cloud.DEVICE, "wrong", Cloud.DEVICE, "2", handler, 11, true);
        assertArrayEquals(new String[]{"Y", "023"}, (String[]) next().obj);
        CloudUtil.bindingServer(Cloud.DEVICE, Cloud.PASSWORD, Cloud.DEVICE, "2", handler, 11, true);
        assertArrayEquals(new String[]{"Y", "000"}, (String[]) next().obj);
        CloudUtil.getDeviceData(Cloud.DEVICE, Cloud.PASSWORD, handler, 12);
        // PROD_ID is 502 while the device is bound. After unbinding (last argument false) it is
        // 501.
        assertEquals("502", ((Map<String, Object>) next().obj).get("PROD_ID"));
        CloudUtil.bindingServer(Cloud.DEVICE, Cloud.PASSWORD, Cloud.DEVICE, "2", handler, 11, false);
        // The unbind reply is consumed here, so the next message read is the device data.
        next();
        CloudUtil.getDeviceData(Cloud.DEVICE, Cloud.PASSWORD, handler, 12);
        assertEquals("501", ((Map<String, Object>) next().obj).get("PROD_ID"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mp4AddressesComeInChannelOrderWithTheGpsTrack() throws Exception {
        Cloud.Event event = cloud.events.get(0);
        // Eight slots, one per channel, with only the first filled. The reply keeps that order:
        // slot 0 gets the file's address and empty slots come back as empty strings.
        String[] names = new String[8];
        names[0] = event.names[0];
        new GetPBMP4URLThread(names, handler, Cloud.DEVICE, Cloud.PASSWORD, 3).start();
        Message msg = next();
        assertEquals(3, msg.what);
        String[] urls = (String[]) ((HashMap<String, Object>) msg.obj).get("MP4_URL");
        assertEquals(8, urls.length);
        assertEquals(Cloud.BASE + "/cloud/file/" + event.names[0], urls[0]);
        assertEquals("", urls[1]);
        JSONArray gps = new JSONArray((String) ((HashMap<String, Object>) msg.obj).get("GPS_DATA"));
        // Each GPS entry starts with its second index and a colon before the RMC sentence.
        assertTrue(gps.getString(0).startsWith("0:$GPRMC,"));

        new GetPBMP4URLThread(names, handler, Cloud.DEVICE, "wrong", 5).start();
        msg = next();
        // With a wrong password the message's what is 101 and its obj is PWD_ERR, in place of the
        // what passed in (5).
        assertEquals(101, msg.what);
        assertEquals("PWD_ERR", msg.obj);
    }
}

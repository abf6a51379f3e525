// The host's part of running the app under Robolectric, shared by the start and the tests: it
// launches an activity as Android would when the app starts one, runs and stops the services the
// app starts and stops, lets the app's threads and main looper run (the phone's GPS speaking each
// second), and hands a map screen the map stand-in as Play services would.
package robolectric;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import maps.RecordingMap;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    private static final List<ActivityController<? extends Activity>> launched = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static int steps;
    /** The map stand-in handed to the last map screen launched. */
    public static RecordingMap map;

    public static <T extends Activity> T launch(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        if (controller.get() instanceof OnMapReadyCallback) {
            map = new RecordingMap();
            ((OnMapReadyCallback) controller.get()).onMapReady(map.map);
        }
        return controller.get();
    }

    /**
     * Launches the activity the app last asked to start, or returns null; a request of the
     * system's (a permission request, a chooser) is no screen of the app's and is passed over.
     */
    public static Activity launchStarted() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next == null ? null : launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /**
     * As Android does with the services the app started or stopped since the last call: creates
     * and starts them, or destroys them; ActivityManager lists those running.
     */
    private static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(started).startCommand(0, ++steps);
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** The view of that id on the screen, or on the screen shown in it (tabs, pages). */
    private static View find(Activity screen, int id) {
        View view = screen.findViewById(id);
        Activity shown = screen instanceof ActivityGroup ? ((ActivityGroup) screen).getLocalActivityManager().getCurrentActivity() : null;
        return view == null && shown != null ? find(shown, id) : view;
    }

    /**
     * Taps the view of that id on the screen, with "id=text" types the text into it, with "id#n"
     * taps row n of a list; returns the activity a tap starts, or the same screen.
     */
    public static Activity press(Activity screen, String id) throws Exception {
        String[] typed = id.split("[=#]", 2);
        View view = find(screen, screen.getResources().getIdentifier(typed[0], "id", screen.getPackageName()));
        if (id.contains("=")) {
            ((TextView) view).setText(typed[1]);
            return screen;
        } else if (id.contains("#")) {
            ListView list = (ListView) view;
            int row = Integer.parseInt(typed[1]);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        } else {
            view.setPressed(true);
            view.performClick();
            view.setPressed(false);
        }
        settle(1);
        Activity next = launchStarted();
        return next == null ? screen : next;
    }

    /** Lets the app's threads, its services and the main looper run for a while. */
    public static void settle(double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            runServices();
            if (++steps % 10 == 0) {
                Phone.gpsSecond();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Lets them run until done holds, for at most maxSeconds; tells whether it holds. */
    public static boolean settleUntil(BooleanSupplier done, double maxSeconds) throws InterruptedException {
        for (int i = 0; i < maxSeconds * 10 && !done.getAsBoolean(); i++) {
            settle(0.1);
        }
        return done.getAsBoolean();
    }

    /** Closes every screen launched, newest first, as leaving the app would, and stops its services. */
    public static void finishAll() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        for (int i = launched.size() - 1; i >= 0; i--) {
            try {
                launched.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already closed by the app itself
            }
        }
        launched.clear();
    }
}

// Stand-in for the map renderer: Google Play services do not run here, so no map is drawn and
// onMapReady never comes. This hands out a real GoogleMap whose delegate, and the camera-update and
// icon factories behind it, only record what the activity puts on the map.
package maps;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RecordingMap implements InvocationHandler {
    /** What is on the map now; GoogleMap.clear() empties both. */
    public final List<MarkerOptions> markers = Collections.synchronizedList(new ArrayList<>());
    public final List<PolylineOptions> polylines = Collections.synchronizedList(new ArrayList<>());
    /** Every camera update, as "factoryCall[arguments]". */
    public final List<Object> cameraMoves = Collections.synchronizedList(new ArrayList<>());
    /** Every icon asked of BitmapDescriptorFactory, as "factoryCall[arguments]". */
    public final List<Object> icons = Collections.synchronizedList(new ArrayList<>());
    public final GoogleMap map;

    public RecordingMap() throws Exception {
        for (Class<?> factory : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
            for (Method m : factory.getMethods()) {
                if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isInterface() && m.getReturnType() == void.class) {
                    // Every one-argument static setter that takes an interface gets a recording
                    // proxy, so these factories give back wrapped strings naming the call instead
                    // of real camera updates and icons.
                    m.invoke(null, proxy(m.getParameterTypes()[0]));
                }
            }
        }
        map = new GoogleMap((IGoogleMapDelegate) proxy(IGoogleMapDelegate.class));
    }

    private Object proxy(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        Class<?> type = method.getReturnType();
        if (name.equals("addMarker")) {
            markers.add((MarkerOptions) args[0]);
        } else if (name.equals("addPolyline")) {
            polylines.add((PolylineOptions) args[0]);
        } else if (name.equals("clear")) {
            markers.clear();
            polylines.clear();
        } else if (name.equals("moveCamera") || name.equals("animateCamera")) {
            cameraMoves.add(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
        }
        if (type == IObjectWrapper.class) {
            String made = name + (args == null ? "[]" : Arrays.toString(args));
            if (method.getDeclaringClass().getName().startsWith("com.google.android.gms.internal")) {
                icons.add(made);
            }
            return ObjectWrapper.wrap(made);
        }
        if (type.isInterface()) {
            return proxy(type);
        }
        // Calls not recorded above change nothing, so getters answer false, zero, an empty string
        // or null whatever was set before, unlike a real GoogleMap.
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == double.class) {
            return 0d;
        }
        return type == String.class ? "" : null;
    }
}

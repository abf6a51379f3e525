package com.jalviria.vacronmoto.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

/**
 * The name of the place the phone is at, from its last known location.
 */
public class GetLocation {
    private final Context context;

    public GetLocation(Context context) {
        this.context = context;
    }

    /** The locality of the current location, or "" when there is none. */
    public String getCurrentLocality() throws Exception {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            return "";
        }
        List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        if (addresses == null || addresses.isEmpty() || addresses.get(0).getLocality() == null) {
            return "";
        }
        return addresses.get(0).getLocality();
    }
}

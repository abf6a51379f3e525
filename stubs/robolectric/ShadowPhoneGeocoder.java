// Stand-in for the phone's geocoding service, which Robolectric lacks: it names the place of the
// phone's own position (see Phone) and knows no other.
package robolectric;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowPhoneGeocoder {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        if (Math.abs(latitude - Phone.LATITUDE) < 0.05 && Math.abs(longitude - Phone.LONGITUDE) < 0.05) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setLocality(Phone.LOCALITY);
            found.add(address);
        }
        return found;
    }
}

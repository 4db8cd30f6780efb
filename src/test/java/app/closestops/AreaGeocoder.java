package app.closestops;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder for the close-stops tests: Robolectric's ShadowGeocoder answers only the
 * Geocoder a test holds, not those the app makes, so this shadow answers every Geocoder from one
 * list of addresses. Names match by their first line, and a name that matches none gives null, as
 * a device's geocoder may; reverse lookups give the nearest first.
 */
@Implements(Geocoder.class)
public class AreaGeocoder {
    /**
     * Static, so every Geocoder the app creates, whatever its arguments, answers from this one
     * list.
     */
    public static final List<Address> ADDRESSES = new ArrayList<>();

    /** An address held, as current geocoders give it, all in line 0. */
    public static Address address(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /**
     * Without bounds the whole globe is searched, so only the name filters.
     */
    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        return getFromLocationName(name, max, -90, -180, 90, 180);
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
            double upperRightLatitude, double upperRightLongitude) {
        List<Address> found = new ArrayList<>();
        for (Address address : ADDRESSES) {
            if (address.getAddressLine(0).toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))
                    && address.getLatitude() >= lowerLeftLatitude && address.getLatitude() <= upperRightLatitude
                    && address.getLongitude() >= lowerLeftLongitude && address.getLongitude() <= upperRightLongitude
                    && found.size() < max) {
                found.add(address);
            }
        }
        return found.isEmpty() ? null : found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) {
        // Copied so sorting leaves ADDRESSES in order. Distance is in plain degrees, enough to
        // rank nearby points.
        List<Address> found = new ArrayList<>(ADDRESSES);
        found.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
        // Copied again because subList is only a view of found. An empty list, not null, comes
        // back when nothing is held.
        return new ArrayList<>(found.subList(0, Math.min(max, found.size())));
    }
}

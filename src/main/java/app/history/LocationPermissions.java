package app.history;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * Whether the device can give the app a location: its location providers, and the app's
 * permission to read them.
 */
public class LocationPermissions {

    /**
     * True when the device's GPS or network location is switched on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough; this does not check the permission, see
        // hasLocationPermission.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True when the app holds the fine location permission.
     */
    public static boolean hasLocationPermission(Context context) {
        // Holding only coarse location counts as not granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}

/*
 * Static helpers that read Android system services and the "LocationSettings" preferences. They
 * answer whether a network or a location is available, and they return the device's freshest last
 * known location.
 */
package com.quavirex.cordova.plugin.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    private static final String SHARED_PREFS = "LocationSettings";

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * True when there is an active network that is connected.
     */
    public static boolean isNetworkActive(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, and that counts as not
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the location services are on: the GPS or the network provider is enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS and network providers count, so a device with just the passive or fused
        // provider enabled gives false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True when the "LocationSettings" preferences hold a cached location: its name and coordinates.
     */
    public static boolean isLastAccessedLocationAvailable(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // All three keys must exist, but their values are not read. A stored name with no
        // coordinates gives false.
        return settings.contains("name") && settings.contains("lat") && settings.contains("lng");
    }

    /**
     * The newest last known location of the LocationManager's enabled providers, or null.
     */
    public static Location getDeviceProvidedLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        for (String provider : locationManager.getProviders(true)) {
            Location providerLocation = locationManager.getLastKnownLocation(provider);
            // The newest fix wins by getTime, in milliseconds. A GPS fix at 1000 and a network fix
            // at 2000 give the network fix. On equal times the provider listed first is kept, and
            // null is returned when no provider has a fix.
            if (providerLocation != null && (location == null || providerLocation.getTime() > location.getTime())) {
                location = providerLocation;
            }
        }
        return location;
    }
}

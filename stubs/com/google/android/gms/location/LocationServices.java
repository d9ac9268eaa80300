// Stand-in for the Google Play services client, which needs the Google Play services app: see README.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        /**
         * The LocationManager's last known location of the fused provider, or null.
         */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            // This reads the LocationManager's fused provider, not Google Play services' fused
            // location provider as the public API does.
            return locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
        }
    }
}

// Stand-in for Google Play services' fused location (play-services-location): hands requests on
// to Android's own LocationManager GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            android.location.LocationListener gpsListener = listeners.get(listener);
            if (gpsListener == null) {
                gpsListener = listener::onLocationChanged;
                listeners.put(listener, gpsListener);
            }
            // Sends requests to Android's GPS provider rather than the fused provider. It always
            // delivers on the main looper whatever thread calls, whereas Play services uses the
            // calling thread's looper.
            locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval,
                    request.smallestDisplacement, gpsListener, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            LocationManager locationManager = locationManager(client);
            android.location.LocationListener gpsListener = listeners.remove(listener);
            if (gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
            }
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        }
    }
}

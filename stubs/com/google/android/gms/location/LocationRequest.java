// Stand-in for Google Play services' location request (play-services-location): holds what
// LocationServices hands on to Android's GPS provider.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    float smallestDisplacement;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * Ignored here, as is setPriority's value; Play services keeps both.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }
}

// Stand-in for Google Play services (play-services-base), which needs the Play services app on
// the phone: only the members that this app calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}

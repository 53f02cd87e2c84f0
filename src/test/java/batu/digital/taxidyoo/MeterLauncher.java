/*
 * Drives the app's real start path under Robolectric, and MeterTest reuses these helpers. Device
 * state is set before any activity starts. The meter is built from the intent MainActivity
 * actually started. Every step idles the main looper, because connection answers and location
 * deliveries arrive as posted work and must have run before a label is read.
 */
package batu.digital.taxidyoo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start here: a phone with location allowed and GPS on, Play services installed or not.
 * MainActivity's button opens the meter; each fix of -Dfixes ("lat,lon lat,lon ...") then reaches
 * the GPS provider and the meter's labels are printed. Only the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterLauncher {

    @Test
    public void run() {
        GooglePlayServicesActivity meter = openMeter(true).get();
        // Trimmed first, or a leading space would give an empty first entry; with no -Dfixes, the
        // one empty entry fails in parseDouble with NumberFormatException.
        String[] fixes = System.getProperty("fixes", "").trim().split("\\s+");
        for (int i = 0; i < fixes.length; i++) {
            // The text is split on whitespace before the comma, so each pair must be written
            // without spaces, as in 47.9,106.9.
            String[] latLon = fixes[i].split(",");
            sendFix(i, Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
            System.out.println(label(meter, R.id.lblTotalDistance) + "  " + label(meter, R.id.lblTotalDistance1)
                    + "  " + label(meter, R.id.lblTotalCost));
        }
    }

    /** Starts MainActivity, taps its button and returns the meter that it opens, connected. */
    static ActivityController<GooglePlayServicesActivity> openMeter(boolean playServices) {
        Application app = RuntimeEnvironment.getApplication();
        // The stub GooglePlayServicesUtil counts Play services as available only when a package of
        // this name is installed.
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(app.getPackageManager()).installPackage(gms);
        }
        // Both are set before any activity starts, so the meter finds location allowed and GPS on
        // from its first lifecycle call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Robolectric records the started intent without launching it, so the meter is built from
        // that intent here, and setup() takes it through create, start and resume.
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<GooglePlayServicesActivity> meter =
                Robolectric.buildActivity(GooglePlayServicesActivity.class, next).setup();
        // Runs what was posted to the main looper, including the stub client's connect() answer,
        // so the meter is connected when it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return meter;
    }

    /** Fix number i from the GPS provider, ten seconds after the one before. */
    static void sendFix(int i, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Fix 0 is stamped 10,000 ms and 10^10 ns, and fix 1 is stamped 20,000 ms and 2×10^10 ns,
        // so both clocks show ten seconds between consecutive fixes.
        fix.setTime((i + 1) * 10_000L);
        fix.setElapsedRealtimeNanos((i + 1) * 10_000_000_000L);
        // The stub LocationServices registers its GPS listener on the main looper, so the fix
        // reaches the meter only once the looper is idled.
        shadowOf(locationManager()).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static String label(GooglePlayServicesActivity meter, int id) {
        return ((TextView) meter.findViewById(id)).getText().toString();
    }
}

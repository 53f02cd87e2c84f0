/*
 * Checks the meter end to end through MeterLauncher's helpers: trip start, distance and fare from
 * fixes, choosing a rate, ending with confirmation, going on after the activity stops, GPS
 * switched off and Play services missing. Each test clicks views and then idles the main looper,
 * because dialogs, toasts and location deliveries arrive as posted work. Assertions read only
 * labels, toasts, dialogs, started intents and the GPS listeners registered on LocationManager.
 */
package batu.digital.taxidyoo;

import static batu.digital.taxidyoo.MeterLauncher.label;
import static batu.digital.taxidyoo.MeterLauncher.locationManager;
import static batu.digital.taxidyoo.MeterLauncher.openMeter;
import static batu.digital.taxidyoo.MeterLauncher.sendFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeterTest {

    /**
     * True while any listener is registered on the GPS provider, which is where the stub
     * LocationServices sends the meter's requests; this is how these tests see a trip running.
     */
    private static boolean updatesRequested() {
        return !shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
    }

    private static void tap(GooglePlayServicesActivity meter, int id) {
        meter.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The latest dialog must be an AlertDialog, and button is DialogInterface.BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOpened(GooglePlayServicesActivity meter, Class<?> activity) {
        // getNextStartedActivity removes the intent it returns, so a later check reads the next
        // start, or none.
        assertEquals(activity.getName(), shadowOf(meter).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertChosen(GooglePlayServicesActivity meter, int lbl, int lblRate, boolean chosen) {
        // A chosen rate shows a bold black label and a black rate label; the others show normal
        // weight in gray.
        int color = meter.getResources().getColor(chosen ? R.color.black : R.color.gray);
        TextView label = meter.findViewById(lbl);
        assertEquals(chosen ? Typeface.BOLD : Typeface.NORMAL, label.getTypeface().getStyle());
        assertEquals(color, label.getCurrentTextColor());
        assertEquals(color, ((TextView) meter.findViewById(lblRate)).getCurrentTextColor());
    }

    @Test
    public void startOpensMeterThatStartsTrip() {
        GooglePlayServicesActivity meter = openMeter(true).get();

        assertTrue(updatesRequested());
        // Before any fix the fare is already 800, which is the one-kilometre minimum at the 800
        // rate chosen at start.
        assertEquals("0.0 КМ", label(meter, R.id.lblTotalDistance));
        assertEquals("800 ТӨГРӨГ", label(meter, R.id.lblTotalCost));
    }

    @Test
    public void fixesAddHaversineKilometresPricedFlooredWithOneKmMinimum() {
        GooglePlayServicesActivity meter = openMeter(true).get();

        sendFix(0, 47.9, 106.9);
        // A first fix only sets the starting point and adds no distance.
        assertEquals("0.0 КМ", label(meter, R.id.lblTotalDistance));
        sendFix(1, 47.9036, 106.9);
        // 0.0036° north is about 0.4 km, which is still under the minimum, so it is priced as 1 km
        // at 800.
        assertEquals("0.4 КМ", label(meter, R.id.lblTotalDistance));
        assertEquals("800 ТӨГРӨГ", label(meter, R.id.lblTotalCost));
        sendFix(2, 47.9036, 106.9265);
        // 0.0265° east at this latitude brings the exact total to about 2.3756 km, which
        // lblTotalDistance1 shows. lblTotalDistance floors it to 2.3, and the fare is 2.3 × 800 =
        // 1840, priced from the floored figure rather than 1900 from the exact one.
        assertEquals("2.3 КМ", label(meter, R.id.lblTotalDistance));
        assertTrue(label(meter, R.id.lblTotalDistance1).startsWith("2.3756"));
        assertEquals("1840 ТӨГРӨГ", label(meter, R.id.lblTotalCost));
    }

    @Test
    public void rateLabelsRepriceTripAndMarkChosenRate() {
        GooglePlayServicesActivity meter = openMeter(true).get();
        sendFix(0, 47.9, 106.9);
        // 0.0213° north is about 2.37 km, floored to 2.3, so each rate gives 2.3 times itself:
        // 2300, 2070 and 1840.
        sendFix(1, 47.9213, 106.9);

        tap(meter, R.id.lbl1000);
        assertEquals("2300 ТӨГРӨГ", label(meter, R.id.lblTotalCost));
        assertChosen(meter, R.id.lbl1000, R.id.lbl1000rate, true);
        assertChosen(meter, R.id.lbl800, R.id.lbl800rate, false);
        // Tapping a rate's value label chooses it just as the name label beside it does.
        tap(meter, R.id.lbl900rate);
        assertEquals("2070 ТӨГРӨГ", label(meter, R.id.lblTotalCost));
        assertChosen(meter, R.id.lbl900, R.id.lbl900rate, true);
        assertChosen(meter, R.id.lbl1000, R.id.lbl1000rate, false);
        tap(meter, R.id.lbl800);
        assertEquals("1840 ТӨГРӨГ", label(meter, R.id.lblTotalCost));
        assertChosen(meter, R.id.lbl800, R.id.lbl800rate, true);
        assertChosen(meter, R.id.lbl900, R.id.lbl900rate, false);
    }

    @Test
    public void finishingAsksFirstThenReturnsToMain() {
        GooglePlayServicesActivity meter = openMeter(true).get();

        // Finishing through the button and through back both ask first. No keeps the GPS listener;
        // yes removes it and the button reads Эхлэх again.
        tap(meter, R.id.btnLocationUpdates);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(updatesRequested());

        meter.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(updatesRequested());
        assertEquals("Эхлэх", label(meter, R.id.btnLocationUpdates));

        tap(meter, R.id.btnLocationUpdates);
        // Once the trip has ended, the button shows this toast and starts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP and no other flag.
        assertEquals("Түр хүлээнэ үү.", ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(meter).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
    }

    @Test
    public void pausedTripGoesOnInNewMeterFromSavedPoint() {
        ActivityController<GooglePlayServicesActivity> first = openMeter(true);
        sendFix(0, 47.9, 106.9);
        sendFix(1, 47.9213, 106.9);
        tap(first.get(), R.id.lbl1000);
        first.pause().stop();

        // The new meter gets neither an intent nor saved instance state, yet it shows 2.3 km and
        // 2300, so the distance, the 1000 rate and the last point outlive the first activity.
        GooglePlayServicesActivity meter = Robolectric.buildActivity(GooglePlayServicesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2.3 КМ", label(meter, R.id.lblTotalDistance));
        assertEquals("2300 ТӨГРӨГ", label(meter, R.id.lblTotalCost));
        // 0.009° north of the saved point is about 1.0 km, so the total becomes about 3.37 km,
        // floored to 3.3, × 1000 = 3300. This holds only if the new meter measures from the first
        // meter's last fix.
        sendFix(2, 47.9303, 106.9);
        assertEquals("3.3 КМ", label(meter, R.id.lblTotalDistance));
        assertEquals("3300 ТӨГРӨГ", label(meter, R.id.lblTotalCost));
    }

    @Test
    public void gpsOffStopsTripAndOpensMain() {
        GooglePlayServicesActivity meter = openMeter(true).get();
        sendFix(0, 47.9, 106.9);
        // With GPS off mid-trip, the next rate tap shows the location toast, ends updates and
        // opens MainActivity.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        tap(meter, R.id.lbl900);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Байрлал тодорхойлох боломжгүй."));
        assertFalse(updatesRequested());
        assertOpened(meter, MainActivity.class);

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on again, the next fix leaves the distance at 0.0, so the earlier fix is not
        // carried into it.
        tap(meter, R.id.btnLocationUpdates);
        sendFix(1, 47.9213, 106.9);
        assertEquals("0.0 КМ", label(meter, R.id.lblTotalDistance));
    }

    @Test
    public void withoutPlayServicesErrorDialogAndNoClient() {
        GooglePlayServicesActivity meter = openMeter(false).get();

        // Without the Play services package, the meter shows the error dialog and never requests
        // updates.
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertFalse(updatesRequested());
        assertEquals("0.0 КМ", label(meter, R.id.lblTotalDistance));

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        // The package exists during create() and is removed before start(). The stub client checks
        // only when its posted connect() answer runs at idle, so the connection fails and the
        // failure toast appears.
        ActivityController<GooglePlayServicesActivity> second =
                Robolectric.buildActivity(GooglePlayServicesActivity.class).create();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
        second.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Холболт амжилтгүй.", ShadowToast.getTextOfLatestToast());
        second.resume();
        // With the client never connected, the start button requests no updates.
        tap(second.get(), R.id.btnLocationUpdates);
        assertFalse(updatesRequested());
    }
}

/*
 * Runs a taxi meter screen: fused location fixes are chained into a running distance in
 * kilometres, priced at a selectable per-kilometre rate, and shown on the labels. Control flows
 * from onCreate, which builds the Google API client and location request, to the connect in
 * onStart, then onConnected, which either resumes updates or calls togglePeriodicLocationUpdates
 * to begin a fresh trip. Each fix reaches onLocationChanged, which feeds calculateDistance and
 * then displayTotal. The button and Back both go through togglePeriodicLocationUpdates, whose
 * confirm dialog and startAgain flag first stop a trip and then leave for MainActivity. Trip state
 * survives pauses through the activity's private preferences, written in onPause and read back in
 * onResume.
 */
package batu.digital.taxidyoo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class GooglePlayServicesActivity extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, confirmDialog.NoticeDialogListener {

    private final static String TAG = "GooglePlayServicesActivity";
    /**
     * Request code passed with the Play Services error dialog; nothing in this class reads a
     * result for it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    private TextView  lblTotalDistance, lblTotalCost, lblTotalDistance1;
    private TextView  lbl1000,   lbl1000rate,lbl800, lbl800rate, lbl900, lbl900rate;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Button btnStartLocationUpdates;

    private Location mLastLocation = null;
    private Location mCurrentLocation;

    private String LOCATION_KEY = null;
    private String LAST_TOTAL_DISTANCE = null;

    private boolean mRequestingLocationUpdates = false;
    private String REQUESTING_LOCATION_UPDATES_KEY = null;
    /**
     * Request settings applied by createLocationRequest: the two intervals are in milliseconds and
     * DISPLACEMENT is in metres.
     */
    private static int UPDATE_INTERVAL = 3000;
    private static int FASTEST_INTERVAL = 5000;
    private static int DISPLACEMENT = 10;

    /**
     * Accumulated trip distance in kilometres; zeroed at trip start and persisted as a float in
     * onPause.
     */
    private double totalDist = 0;
    /**
     * Price per kilometre used by displayTotal; 800 is the value after a reset and when nothing is
     * stored.
     */
    private int rate = 800;
    private String LAST_RATE = null;

    /**
     * Set once the stop dialog is confirmed; the next toggle then resets the trip and returns to
     * MainActivity instead of starting updates.
     */
    private boolean startAgain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_position);
        // Keeps the screen on so the meter stays visible during a trip.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        lblTotalDistance = (TextView) findViewById(R.id.lblTotalDistance);
        lblTotalCost = (TextView) findViewById(R.id.lblTotalCost);
        lbl1000 = (TextView) findViewById(R.id.lbl1000);
        lbl1000rate = (TextView) findViewById(R.id.lbl1000rate);
        lbl800 = (TextView) findViewById(R.id.lbl800);
        lbl800rate = (TextView) findViewById(R.id.lbl800rate);
        lbl900 = (TextView) findViewById(R.id.lbl900);
        lbl900rate = (TextView) findViewById(R.id.lbl900rate);

        lblTotalDistance1 = (TextView) findViewById(R.id.lblTotalDistance1);

        btnStartLocationUpdates = (Button) findViewById(R.id.btnLocationUpdates);

        // Without Play Services the client stays null, so later uses of it are guarded by null
        // checks or caught exceptions.
        if (checkPlayServices()) {
            // Building the GoogleApi client
            buildGoogleApiClient();
            createLocationRequest();
        }

        btnStartLocationUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePeriodicLocationUpdates();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null when checkPlayServices failed in onCreate.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called only for its side effects, an error dialog or finish(); the result is ignored
        // here.
        checkPlayServices();

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // Distance and coordinates come back from float keys, so they carry less precision than
        // the double fields they fill.
        totalDist = sharedPref.getFloat("total_distance", 0);
        double mLat = sharedPref.getFloat("latitude", 0);

        mRequestingLocationUpdates = sharedPref.getBoolean("is_location_request", false);

        // A latitude of exactly 0 counts as nothing stored, and the saved point is only restored
        // while a trip was running, so the next fix is measured from where the trip left off.
        if(mLat != 0 && mRequestingLocationUpdates) {
            mCurrentLocation = new Location("");
            mCurrentLocation.setLatitude(mLat);
            mCurrentLocation.setLongitude(sharedPref.getFloat("longitude", 0));
        }

        rate = sharedPref.getInt("last_rate", 800);
        displayTotal();

        // With a null client the caught exception skips the restart.
        try {
            // Resuming the periodic location updates
            if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
                startLocationUpdates();
            }
        }
        catch (NullPointerException ex){}
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
        catch (NullPointerException ex){}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop whenever the activity leaves the foreground; onResume or onConnected
        // restarts them if the saved flag says a trip is running.
        stopLocationUpdates();

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("total_distance", (float) totalDist);
        if(mCurrentLocation != null) {
            editor.putFloat("latitude", (float) mCurrentLocation.getLatitude());
            editor.putFloat("longitude", (float) mCurrentLocation.getLongitude());
        }
        editor.putInt("last_rate", rate);
        editor.putBoolean("is_location_request", mRequestingLocationUpdates);
        // commit() writes synchronously, so the values are stored before onPause returns.
        editor.commit();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Assign the new location
        mLastLocation = mCurrentLocation;
        mCurrentLocation = location;

        // On the first fix of a trip there is no previous point, so the fix pairs with itself and
        // adds zero distance.
        if(mLastLocation == null)
            mLastLocation = mCurrentLocation;

        calculateDistance();
    }

    /**
     * Converting double to Radian
     * */
    private double toRad(double value) {
        // Multiplying by π/180 converts degrees to radians.
        final double RADIANT_CONSTANT = 0.0174532925199433;
        return value * RADIANT_CONSTANT;
    }

    /**
     * Calculate distance
     * */
    private void calculateDistance() {
        final int KM_RATIO = 6371;
        double dLat = toRad(mLastLocation.getLatitude() - mCurrentLocation.getLatitude());
        double dLon = toRad(mLastLocation.getLongitude() - mCurrentLocation.getLongitude());
        double lat1 = toRad(mCurrentLocation.getLatitude());
        double lat2 = toRad(mLastLocation.getLatitude());

        // Haversine formula: a is the squared half-chord between the two fixes, c the central
        // angle in radians, and the factor 6371 turns it into kilometres. Example: fixes 0.001° of
        // latitude apart give c ≈ 1.745e-5 and d ≈ 0.111 km.
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = KM_RATIO * c * 1; //koefitsient

        // The sum is redrawn at once, so every fix updates both distance and fare.
        totalDist += d;
        displayTotal();
    }

    private void displayTotal() {
        // Only the GPS provider counts here; when it is off, updates stop, the running flag clears
        // and MainActivity opens, yet the labels below are still refreshed.
        if(!checkGPSStatus()) {
            Toast toast = Toast.makeText(getApplicationContext(), "Байрлал тодорхойлох боломжгүй. Та Location Service-аа асаана уу.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            mRequestingLocationUpdates = false;
            stopLocationUpdates();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.rigth_in, R.anim.rigth_out);
        }

        // Distance is floored to 0.1 km for display and pricing, e.g. 2.37 becomes 2.3.
        double finalDist = Math.floor(totalDist*10)/10;
        lblTotalDistance.setText( String.format("%.1f", finalDist) + " КМ");
        // The second label shows the unrounded double.
        lblTotalDistance1.setText(totalDist + " km");

        // At least 1 km is charged, so a 0.4 km trip at rate 800 still costs 800.
        if(finalDist < 1) finalDist = 1;
        // ceil runs on ten times the fare, then integer division by 10 truncates to whole units.
        // Example: rate 800 and 2.3 km give about 18400, ceil 18400, divided by 10 gives 1840.
        int finalCost = ((int) Math.ceil((rate*finalDist*10)))/10;
        lblTotalCost.setText(finalCost + " ТӨГРӨГ");
    }

    private void togglePeriodicLocationUpdates() {
        // Press after a confirmed stop: clear the trip and go back to MainActivity; with CLEAR_TOP
        // an existing MainActivity in the task is brought forward and the activities above it are
        // closed.
        if(startAgain) {
            totalDist = 0;
            rate = 800;
            mLastLocation = null;
            Toast toast = Toast.makeText(getApplicationContext(), "Түр хүлээнэ үү.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            startAgain = false;
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.rigth_in, R.anim.rigth_out);
        }
        else {

            // No trip running: start a new one.
            if (!mRequestingLocationUpdates) {
                mRequestingLocationUpdates = true;
                // Starting the location updates
                startLocationUpdates();
                // The reset happens after updates are requested. Clearing the old point too makes
                // the first fix pair with itself, so it adds nothing.
                totalDist = 0;
                rate = 800;
                mLastLocation = null;
                mCurrentLocation = null;
                displayTotal();
            } else {
                // Trip running: ask for confirmation; onDialogPositiveClick does the stopping.
                DialogFragment newFragment = new confirmDialog();
                newFragment.show(getSupportFragmentManager(), "confirmDialog");
            }
        }
    }

    /**
     * Creating google api client object
     * */
    protected synchronized void buildGoogleApiClient() {
        // Registers this activity for both callbacks; connect() is only called from onStart and
        // onConnectionSuspended.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API)
                .build();
    }

    /**
     * Creating location request object
     * */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }

    /**
     * Method to verify google play services on the device
     * */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // Every non-success result returns false, recoverable or not, and onCreate then skips
        // building the client.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "Таны гар утсан дээр ажиллах боломжгүй.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // Unrecoverable: the activity closes itself.
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Starting the location updates
     * */
    protected void startLocationUpdates() {
        try{
            // Any RuntimeException is caught and dropped, so this can be called at any point in
            // the lifecycle; if the client is not yet connected, onConnected is what starts
            // updates later.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }catch(RuntimeException ex){}

    }

    /**
     * Stopping location updates
     */
    protected void stopLocationUpdates() {
        try {
            // Exceptions are dropped the same way as in startLocationUpdates, which lets onPause
            // and displayTotal call this even when no updates were requested.
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        }
        catch (RuntimeException ex){}
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
        // Only reports the failure; no resolution is attempted, and the client stays disconnected
        // until onStart connects again.
        Toast toast = Toast.makeText(getApplicationContext(), "Холболт амжилтгүй.", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onConnected(Bundle arg0) {

        // With the flag false and startAgain false, the toggle starts a fresh trip without any
        // button press; with startAgain set it leaves for MainActivity; a restored true flag just
        // resumes updates.
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
        else togglePeriodicLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        try {
            // Reconnects right away; onConnected then restarts updates if a trip is running.
            mGoogleApiClient.connect();
        } catch (NullPointerException ex) {
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // User touched the dialog's positive button
        btnStartLocationUpdates.setText(getString(R.string.btn_start_location_updates));
        // The trip totals stay on screen; they are cleared only by the next toggle, through
        // startAgain.
        mRequestingLocationUpdates = false;
        // Stopping the location updates
        stopLocationUpdates();
        startAgain = true;
    }

    /**
     * Declining leaves the trip and its updates running.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // User touched the dialog's negative button
    }

    /**
     * All three rate pickers follow one pattern: set rate, bold and darken the chosen label pair,
     * grey the other two, then reprice through displayTotal. The public (View) signature is what
     * an XML onClick attribute requires.
     */
    public void changeRate1000(View v) {
        rate = 1000;

        lbl800.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL), Typeface.NORMAL);
        lbl900.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL), Typeface.NORMAL);
        lbl1000.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD), Typeface.BOLD);
        lbl1000.setTextColor(getResources().getColor(R.color.black));
        lbl1000rate.setTextColor(getResources().getColor(R.color.black));
        lbl800.setTextColor(getResources().getColor(R.color.gray));
        lbl800rate.setTextColor(getResources().getColor(R.color.gray));
        lbl900.setTextColor(getResources().getColor(R.color.gray));
        lbl900rate.setTextColor(getResources().getColor(R.color.gray));

        displayTotal();
    }

    public void changeRate800(View v) {
        rate = 800;

        lbl800.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD), Typeface.BOLD);
        lbl900.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL), Typeface.NORMAL);
        lbl1000.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL), Typeface.NORMAL);
        lbl1000.setTextColor(getResources().getColor(R.color.gray));
        lbl1000rate.setTextColor(getResources().getColor(R.color.gray));
        lbl800.setTextColor(getResources().getColor(R.color.black));
        lbl800rate.setTextColor(getResources().getColor(R.color.black));
        lbl900.setTextColor(getResources().getColor(R.color.gray));
        lbl900rate.setTextColor(getResources().getColor(R.color.gray));

        displayTotal();
    }

    public void changeRate900(View v) {
        rate = 900;

        lbl800.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL), Typeface.NORMAL);
        lbl900.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD), Typeface.BOLD);
        lbl1000.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL), Typeface.NORMAL);

        lbl1000.setTextColor(getResources().getColor(R.color.gray));
        lbl1000rate.setTextColor(getResources().getColor(R.color.gray));
        lbl800.setTextColor(getResources().getColor(R.color.gray));
        lbl800rate.setTextColor(getResources().getColor(R.color.gray));
        lbl900.setTextColor(getResources().getColor(R.color.black));
        lbl900rate.setTextColor(getResources().getColor(R.color.black));

        displayTotal();
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity; it acts like the button, so a running trip asks for
        // confirmation first.
        togglePeriodicLocationUpdates();
    }

    private boolean checkGPSStatus() {
        boolean gps_enabled = false;
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        try{
            // Any exception leaves gps_enabled false, so a failed check reads as GPS off and
            // triggers the exit in displayTotal.
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(Exception ex){}
        return gps_enabled;
    }

}

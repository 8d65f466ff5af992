package com.example.myandroid;
import android.content.BroadcastReceiver;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class CellTracker extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    static boolean debug = false;

    private static String baseStationFileName = "base_station_coordinates.csv";
    boolean baseFound; // have location for tower hosting this cell
    /**
     * There are four frames to match the & 3 mask used when they are picked.
     */
    static final String[] spinnerFrames = new String[] {
            " |", " /", " -", " \\"
    };

    public static File crashDir = null;

    private boolean centerOnLocation = true;
    GoogleMap map = null;

    private TextView messageView4 = null;
    boolean cellPollPending = false;

    private boolean receiverRegistered = false;

    // Cell telephone members
    private TelephonyManager telephonyManager = null;
    private boolean phoneListening = false;
    int lastPhoneType = TelephonyManager.PHONE_TYPE_NONE;
    private String networkOperatorName = "";

    boolean isVerizon = false;
    boolean isSprint = false;
    boolean isUsCellular = false;
    boolean hasVelocityFix = false; // true if current location is GPS-sourced
    boolean usingNetwork = false; // true if current location is network-sourced
    boolean hasHeadingFix = false; // true if current location is fused-sourced
    boolean usingWifi = false; // true if current location comes from any other provider
    private boolean wasGps = false; // true if previous location is GPS-sourced
    private boolean wasFused = false; // true if previous location is Fused-sourced
    String displayProvider = null;

    private LocationManager locationManager = null;
    private boolean gpsListening = false;
    private boolean locationSettingsOk = false;

    double altitude = -1.0;
    float accuracy2 = -1.0f;
    float gpsBearing = -1.0f; // speed
    float azimuth = -1.0f; // bearing
    String lastState = "none";
    double previousLatitude = 0;
    double previousLongitude = 0;
    private double distanceMoved = 0;
    private int ignoredUpdates = 0;

    private float zoomLevel = 11.0f;
    private boolean satelliteView = false;
    private boolean terrainView = false;
    private boolean highAccuracy = false;

    long lastFixMillis = 0;
    long lastPoll4 = 0;

    private boolean gnssCallbackRegistered = false;

    private static final int[] usCellularCellIds = {271, 427, 445, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482};
    private static final int[] verizonCellIds = {2, 28, 60, 119, 300, 428, 1746, 1748, 2020};
    private static final int[] sprintCellIds = {4106};
    private static boolean showTimingAdvance = false;

    // files for output logs
    FileOutputStream cellLogStream = null;
    FileOutputStream gnssLogStream = null;

    int spinnerIndex = 0;
    private String lastDisplayed = "";

    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("##0.00000");

    Handler handler = null;

    private static boolean apiConnected = true;

    static boolean cellWriteEnabled = true;    // log cell data collected
    static boolean gpsWriteEnabled = true;    // log GPS data collected
    static boolean soundEnabled = false;

    // A LocationRequest object
    private LocationRequest locationRequest = null;

    // A client object used to request the location
    private GoogleApiClient googleApiClient = null;

    static double latitude = 0.0;
    static double longitude = 0.0;

    CircleOptions circleOptions = new CircleOptions();

    Runnable cellInfoRunnable = new Runnable() {
        public void run() {
            List<android.telephony.CellInfo> cellInfo = telephonyManager.getAllCellInfo();
            CellTracker.this.processCellInfos(cellInfo, true);
            // The pending flag is cleared only after processing, so a new poll cannot be queued
            // while this one runs.
            CellTracker.this.cellPollPending = false;
        }
    };
    BroadcastReceiver batteryReceiver = new BatteryReceiver(this);

    private ResultCallback<LocationSettingsResult> settingsResultCallback =
            new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    onLocationSettingsResult(locationSettingsResult);
                }
            };

    /**** called when the fused location provider delivers a location ****/
    private com.google.android.gms.location.LocationListener locationCallback =
            new com.google.android.gms.location.LocationListener()
            {
                @Override
                public void onLocationChanged(Location location)
                {
                    // The arrival time is stored before handleLocation runs, so its deltaT
                    // compares the fix time with this moment.
                    lastFixMillis = System.currentTimeMillis();
                    handleLocation("onNewLocationChanged", location);
                }
            };

    private PhoneStateListener phoneStateListener = new CellTrackerPhoneListener(this);

    private LocationListener gpsLocationListener = new CellTrackerLocationListener(this);

    private GnssStatus.Callback gnssCallback = null; // GpsStatus.Listener is used instead before Nougat

    int cellPollIntervalSeconds = 4; // polling interval for getting cells

    String mapUrl = "https://www.google.com/glm/mmap";
    String ipLookupUrl = "http://www.icanhazip.com";

    /* called to restore state either on startup or after a backgrounding */
    private void restoreState(Bundle savedInstanceState) {

        try {
            // Each key falls back to the current value, so a missing key leaves that setting as it
            // is.
            zoomLevel = savedInstanceState.getFloat("Zoom", zoomLevel);
            if (map != null) {
                map.a(CameraUpdateFactory.a(zoomLevel));
            }
            satelliteView = savedInstanceState.getBoolean("Satellite", satelliteView);
            terrainView = savedInstanceState.getBoolean("Terrain", terrainView);
            centerOnLocation = savedInstanceState.getBoolean("Centering", centerOnLocation);
            // These settings are static, so once restored they apply to every instance in the same
            // process.
            cellWriteEnabled = savedInstanceState.getBoolean("CellWrite", cellWriteEnabled);
            gpsWriteEnabled = savedInstanceState.getBoolean("GpsWrite", gpsWriteEnabled);
            soundEnabled = savedInstanceState.getBoolean("Sound", soundEnabled);
            showTimingAdvance = savedInstanceState.getBoolean("ShowTimingAdvance", showTimingAdvance);
            // Latitude and longitude are kept in the bundle as floats. Near 45 degrees a float has
            // a step of about 4e-6 degrees, so a restored position can differ by up to about half
            // a metre.
            latitude = savedInstanceState.getFloat("Latitude", (float)latitude);
            longitude = savedInstanceState.getFloat("Longitude", (float)longitude);

            if (debug) {
                Log.w("recoverInstanceState", describeState());
            }
        } catch(Exception oops) {
            Log.e("recoverInstanceState", "Exception", oops);
        }
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (debug)
            Log.w("onRestoreInstanceState", "in [onRestoreInstanceState()]..."+savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        if (debug) {
            Log.w("onBackPressed", "in [onBackPressed()]...");
        }
        super.onBackPressed();
    }

    @Override
    public void onRestart() {
        if (debug) {
            Log.w("onRestart", "in [onRestart()]...");
        }
        super.onRestart();
    }

    @Override
    public void onPause() {
        if (debug)
            Log.d("onPause", "in [onPause()]...");
        // The PAUSE row is written before stopListening so it records the state before the
        // listeners go away.
        if (cellWriteEnabled && (cellLogStream != null)) {
            writeCellRow(UpdateReason.PAUSE);
        }
        stopListening();
        // unregisterReceiver throws for a receiver that is not registered, so the flag guards it.
        // The flag is cleared either way.
        if (receiverRegistered)
            unregisterReceiver(batteryReceiver);
        else
            Log.e("onPause", "broadcastReceiver not registered?");
        receiverRegistered = false;
        // Both poll runnables are removed and cellPollPending is cleared, so polling can be queued
        // again after resume.
        handler.removeCallbacks(cellInfoRunnable);
        cellPollPending = false;
        handler.removeCallbacks(pollRunnable);
        saveState();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (debug)
            Log.i("onStop", "in [onStop()]...");
        // apiConnected is static and is cleared by the failure and suspension callbacks. After
        // that the client is not touched here, in this or later instances of the process.
        if (apiConnected) {
            if (googleApiClient != null) {
                if (googleApiClient.d()) {
                    googleApiClient.c();
                }
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (debug) Log.d("onDestroy", "in [onDestroy()]...");
        // The DESTROY row has to be written before the streams are closed below.
        if (cellWriteEnabled && (cellLogStream != null)) {
            writeCellRow(UpdateReason.DESTROY);
        }
        if (cellLogStream != null) {
            closeCellFile();
        }
        if (gnssLogStream != null) {
            closeGpsFile();
        }
        stopListening();
        saveState();
        if (debug) Log.i("onDestroy", "******************************************** onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.e("onLowMemory", "in [onLowMemory()]...");
        super.onLowMemory();
    }

    /** GOOGLE PLAY SERVICES FOR LOCATION CALLBACKS **/

    // Create a new Location Services API client object.
    private void buildApiClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this) // onConnected
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this) // onConnectionFailed: ConnectionResult
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Creates the location request and checks the location settings for it.
     */
    private void requestLocationUpdates() {
        locationRequest = new LocationRequest();

        int updateInterval = highAccuracy ? 20000 : 5000;
        locationRequest.a(updateInterval);
        locationRequest.b();
        locationRequest.a();

        LocationSettingsRequest.Builder b = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // The result arrives later in onLocationSettingsResult. Until then, locationSettingsOk
        // keeps its previous value.
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, b.build())
                .setResultCallback(settingsResultCallback);
    }   // off requestLocationUpdates


    /******************************************************************************
     * called with the result of the location settings check
     ******************************************************************************/
    final void onLocationSettingsResult(LocationSettingsResult locationSettingsResult) {
        Status s = locationSettingsResult.a();
        if (debug)
            Log.w("setupLocationCallback", "Status "+s+" ("+s.c()+")");
        // Only a SUCCESS status marks the settings as usable. Any other code, including one that
        // needs user action, leaves this false.
        locationSettingsOk = (s.e() == CommonStatusCodes.SUCCESS);
        if (debug) {
            LocationSettingsStates states = locationSettingsResult.b();
            Log.w("setupLocationCallback",
                    "Location "
                            + (states.f() ? "present " : "not present ")
                            + (states.e() ? "usable " : "not usable "));
            Log.w("setupLocationCallback",
                    "Network "
                            + (states.d() ? "present " : "not present ")
                            + (states.c() ? "usable " : "not usable "));
            Log.w("setupLocationCallback",
                    "BLE "
                            + (states.h() ? "present " : "not present ")
                            + (states.g() ? "usable " : "not usable "));
            Log.w("setupLocationCallback",
                    "GPS "
                            + (states.b() ? "present " : "not present ")
                            + (states.a() ? "usable " : "not usable "));
        }
    }

    /****************************************************************************************
     * called when the Google API client has connected
     ****************************************************************************************/
    @Override
    public final void onConnected(Bundle dataBundle) {
        Location location = null;
        if (android.support.v4.content.a.a(CellTracker.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (android.support.v4.content.a.a(CellTracker.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationCallback);
                // This sets locationSettingsOk to true regardless of the earlier settings check
                // result.
                locationSettingsOk = true;
            } else
                Log.e("CellTracker", "ACCESS_FINE_LOCATION permission not granted");
        } else {
            Log.e("onConnected (gApi)", "ACCESS_FINE_LOCATION permission not granted");
        }

        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            if (debug)
                Log.w("onConnected (gApi)", "LastLocation: Lat " + latitude + " Lng " + longitude);
        } else {
            Log.e("onConnected (gApi)", "mLastLocation is null");
        }
    }

    /**************************************************************************************************
     * called when a location update becomes available
     ****************************************************************************************/
    private void handleLocation(String callback, Location location) {
        if (location == null)
            return;
        lastState = location.getProvider();
        displayProvider = null;
        // Exactly one of the four provider flags is true. usingWifi stands for any provider other
        // than gps, fused or network.
        hasVelocityFix = lastState.compareTo("gps") == 0;
        hasHeadingFix = lastState.compareTo("fused") == 0;
        usingNetwork = lastState.compareTo("network") == 0;
        usingWifi = !(hasVelocityFix || hasHeadingFix || usingNetwork);
        lastPoll4 = location.getTime();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // -1 marks a value the fix did not carry. Later checks treat only values of zero or more
        // as present.
        altitude = location.hasAltitude() ? location.getAltitude() : -1;
        accuracy2 = location.hasAccuracy() ? location.getAccuracy() : -1.0f;
        gpsBearing = location.hasSpeed() ? location.getSpeed() : -1.0f;
        azimuth = location.hasBearing() ? location.getBearing() : -1.0f;

        if (debug) {
            Log.v(callback, lastState + " " + latitude + " " + longitude + " alt " + altitude + " acc " + accuracy2 + " vel " + gpsBearing + " bea " + azimuth);
        }

        if (!hasVelocityFix && !hasHeadingFix) {
            if (debug) {
                String text = usingNetwork ? "NETWORK" : usingWifi ? "WIFI" : "UNKNOWN";
                text = text + " " + formatLatLon(latitude, longitude) +
                        " acc " + accuracy2 + " deltaT " + (lastPoll4 - lastFixMillis);
                Log.v(callback, text+" (Location Listener)");
            }
        } else {
            // previousLatitude and previousLongitude start at 0,0, so the first accepted fix
            // measures its distance from that point rather than from a real position.
            if (((latitude == previousLatitude) && (longitude == previousLongitude)))
                distanceMoved = 0.0;
            else
                distanceMoved = distanceMeters(previousLatitude, previousLongitude, latitude, longitude);
            // skip small moves after a GPS or fused fix, but not more than 8 times in a row
            if (distanceMoved < ((accuracy2/10)) && ignoredUpdates++ < 8 && (wasGps || wasFused)) {
                if (debug)
                    Log.w(callback, "Ignoring location update "+(Math.round(distanceMoved * 100.0) / 100.0)+" < "+accuracy2+"/10 "+ignoredUpdates
                            + " (" + (Math.round((latitude - previousLatitude) * 10000000)) + ", " + (Math.round((longitude - previousLongitude) * 10000000)) + ") * 1E-7 degrees");
                // A skipped update returns before wasGps and wasFused are refreshed, so the next
                // update is judged against the same previous fix type. No cell row is written and
                // the map does not recenter.
                return;
            }
            previousLatitude = latitude;
            previousLongitude = longitude;
            ignoredUpdates = 0;

            /*** display location in status bar ***/
            StringBuilder sb = new StringBuilder(64);
            if (displayProvider != null) {
                sb.append(displayProvider.toUpperCase(Locale.US));
            } else {
                sb.append(lastState.toUpperCase(Locale.US));
            }
            if (hasVelocityFix) {
                sb.append("  ");
            } else if (usingWifi) {
                sb.append(" ");
            }
            sb.append(" ").append(latFormat.format(latitude));
            sb.append(" ").append(lonFormat.format(longitude));
            if ((hasVelocityFix || hasHeadingFix) && (altitude >= 0.0)) {
                sb.append(" h ").append(Math.round(altitude));
            }
            // The mask keeps the index in 0..3 even after spinnerIndex overflows to a negative
            // value, matching the four spinnerFrames.
            sb.append(spinnerFrames[spinnerIndex++ & 3]);
            String text = sb.toString();
            messageView4.setText(text);
            if (debug)
                lastDisplayed = text;
            // The extra lines are shown as soon as any one of altitude, accuracy or speed is
            // known.
            if ((altitude >= 0) || (accuracy2 >= 0) || (gpsBearing >= 0))
                showLine45(true);
            if (gpsWriteEnabled && (gnssLogStream != null)) {
                final StringBuilder s = new StringBuilder(128);
                s.append("GNSS LL ").append(formatTime(lastPoll4)).append(" ").append(formatLatLon(latitude, longitude));
                s.append(" alt ");
                if (isWholeNumber(altitude))
                    s.append((int) altitude);
                else
                    s.append(altitude);
                s.append(" acc ");
                if (isWholeNumber(accuracy2))
                    s.append((int) accuracy2);
                else
                    s.append(accuracy2);
                s.append(" vel ");
                if (isWholeNumber(gpsBearing))
                    s.append((int) gpsBearing);
                else
                    s.append(gpsBearing);
                s.append(" bea ");
                if (isWholeNumber(azimuth))
                    s.append((int) azimuth);
                else
                    s.append(azimuth);
                s.append("\n");
                writeGpsRow(s.toString());
            }
        }
        wasGps = hasVelocityFix;
        wasFused = hasHeadingFix;

        showLine1(false, lastPhoneType);
        if (baseFound)
            showLine6(2);
        if (cellWriteEnabled && (cellLogStream != null)) {
            // When several flags could apply, the reason priority is GPS, then WIFI, then NETWORK,
            // then FUSED. NOREASON is used only if none is set.
            UpdateReason reason = UpdateReason.NOREASON;
            if (hasVelocityFix)
                reason =  UpdateReason.GPS;
            else if (usingWifi)
                reason =  UpdateReason.WIFI;
            else if (usingNetwork)
                reason =  UpdateReason.NETWORK;
            else if (hasHeadingFix)
                reason =  UpdateReason.FUSED;
            writeCellRow(reason);
        }
        if (centerOnLocation)
            recenterMap(callback, latitude, longitude);
    }


    /***********************************************************************************
     * called when the connection to Google Play services fails
     * @param connectionResult
     ******************************************************************************/
    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        if (debug) {
            Log.e("CellTracker", "Connection failed "+connectionResult);
        }
        // Clearing apiConnected also makes stopListening remove the platform GPS listener.
        apiConnected = false;
        locationSettingsOk = false;
    }

    /*******************************************************************************
     * called when the client is temporarily disconnected
     * @param cause The reason for the disconnection
     ******************************************************************************/
    @Override
    public final void onConnectionSuspended(int cause) {
        if (debug) {
            Log.e("CellTracker", "Connection suspended "+cause);
        }
        apiConnected = false;
        locationSettingsOk = false;
    }

    /**** END of GOOGLE LOCATION SOURCE HANDLING ****/

    // Utility method to stop the phone, location and GNSS status listeners
    final void stopListening() {
        if (telephonyManager != null)
            if (phoneListening) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                phoneListening = false;
            }

        // The platform GPS listener is only removed while the API client is not connected. If the
        // permission is missing, gpsListening stays true, so a later call tries again.
        if (!apiConnected && (locationManager != null))
            if (gpsListening) { // stop GPS location updates
                if (android.support.v4.content.a.a(CellTracker.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.removeUpdates(gpsLocationListener);
                    gpsListening = false;
                }
                else
                    Log.e("shutDown", "ACCESS_FINE_LOCATION permission not granted");
            }
        if (locationManager != null && gpsWriteEnabled) {
            if (gnssCallbackRegistered) {
                // The unregister call must match the registration path: the GnssStatus callback on
                // API 24 and up, the older status listener below that.
                if (Build.VERSION.SDK_INT >= 24)
                    locationManager.unregisterGnssStatusCallback(gnssCallback);
                else
                    locationManager.removeGpsStatusListener(gpsStatusListener);
                // This is only reached when gpsWriteEnabled is set, so the flag is cleared only
                // when an unregister call was actually made.
                gnssCallbackRegistered = false;
            }
        }
    }

    // Combines the high 16 bits of the previous cell id with the new low 16 bits,
    // moving one 0x10000 step up or down when that lands closer to the previous id
    private static int unwrapCellId(int previousCi, int nextCi) {
        // nextCi is expected in 0..0xFFFF, because it is ORed into the kept high half and any
        // higher bits would change that half. For example, previousCi 0x0001FFF0 and nextCi 0x0005
        // give 0x00010005, 0xFFEB away from the previous id.
        int newCi = previousCi & 0xFFFF0000 | nextCi;
        int distance = Math.abs(newCi - previousCi);
        int candidate;
        if (newCi < previousCi) { // roll over
            // Continuing that example, 0x00020005 is only 0x15 from 0x0001FFF0, so the low half is
            // taken to have wrapped upward and the next high step is returned.
            candidate = newCi + 0x10000;
            if (Math.abs(candidate - previousCi) < distance)
                return candidate;
        } else { // roll back
            // For example, previousCi 0x00020003 and nextCi 0xFFFE give 0x0002FFFE, while
            // 0x0001FFFE is only 5 away, so the id is taken to have stepped back below the high
            // boundary.
            candidate = newCi - 0x10000;
            if (Math.abs(candidate - previousCi) < distance)
                return candidate;
        }
        // If nextCi equals the previous low half, the distance is 0 and no shifted candidate can
        // be nearer, so the unshifted id is returned.
        candidate = newCi;
        return candidate;
    }

    // Classify MNO to determine expected format for CID
    private void classifyOperator(int thisCid) {
        // All three flags are cleared on every call so a previous cell's operator cannot carry
        // over. Name matching may set more than one flag.
        isVerizon = false;
        isUsCellular = false;
        isSprint = false;
        if (networkOperatorName.contains("Verizon"))
            isVerizon = true;
        if (networkOperatorName.contains("U.S. Cellular"))
            isUsCellular = true;
        if (networkOperatorName.contains("Sprint"))
            isSprint = true;
        // The id tables are checked in the order sprintCellIds, verizonCellIds, usCellularCellIds.
        // The first hit adds its flag on top of any name-based flag and stops the search, so an id
        // listed in two tables only counts for the first.
        for (int id : sprintCellIds)
            if (thisCid == id) {
                isSprint = true;
                return;
            }
        for (int id : verizonCellIds)
            if (thisCid == id) {
                isVerizon = true;
                return;
            }
        for (int id : usCellularCellIds)
            if (thisCid == id) {
                isUsCellular = true;
                return;
            }
    }
}

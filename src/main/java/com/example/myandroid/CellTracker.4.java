package com.example.myandroid;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import com.google.android.gms.common.api.p;
import com.google.android.gms.common.api.r;
import com.google.android.gms.common.api.s;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

/**
 * Activity that keeps the serving-cell identity, signal values and device position, draws them on
 * the map, and writes cell and GNSS rows to files. The static fields are shared by every instance
 * of this class.
 */
public class CellTracker extends FragmentActivity implements r, s, OnMapReadyCallback {

    private static String baseStationFileName = "base_station_coordinates.csv";
    static boolean debug = false;
    private static int straight = 0;
    private static boolean coarseLocationOk = true;
    private static boolean apiConnected = true;
    private static boolean phoneStateOk = false;
    private static boolean fineLocationGranted = false;
    private static boolean storageGranted = false;
    static boolean cellWriteEnabled = true;
    static boolean gpsWriteEnabled = true;
    static boolean soundEnabled = false;
    private static boolean showTimingAdvance = false;
    private static int baseRadius = 1280;
    private static boolean circlesEnabled = true;
    static double latitude = 0.0;
    static double longitude = 0.0;
    Menu menu;
    private boolean centerOnLocation = true;
    GoogleMap map = null;
    private boolean receiverRegistered = false;
    private SharedPreferences preferences = null;
    private TelephonyManager telephonyManager = null;
    private boolean phoneListening = false;
    /**
     * -1 means the base station file has not been counted yet. onResume builds the loader only
     * while the value is still negative.
     */
    private int baseStationCount = -1;
    private BaseStationLoader baseStationLoader = null;
    private int phoneType = 0;
    int lastPhoneType = 0;
    private String networkCountryIso = "";
    private String networkOperator = "";
    private String networkOperatorName = "";
    int homeMcc = -1;
    int homeMnc = -1;
    int simMcc = -1;
    int simMnc = -1;
    boolean isGsm = false;
    boolean hasSignalStats = false;
    int cdmaSystemId = 0;
    int cdmaNetworkId = 0;
    int cdmaBaseId = 0;
    int gsmLac = 0;
    int gsmCid = 0;
    private String localIp = null;
    ConnectivityManager connectivity = null;
    int cellMcc = -1;
    int cellMnc = -1;
    int lteTac = 0;
    int cellId = 0;
    int signalStrength = -1;
    int lteRsrp = -1;
    int lteRsrq = -1;
    /**
     * lteCqi uses Integer.MAX_VALUE as its unset marker, while the other LTE values use -1.
     * readNetworkInfo restores these same markers.
     */
    int lteCqi = Integer.MAX_VALUE;
    int lteRssnr = -1;
    int networkType = 0;
    private LocationManager locationManager = null;
    private boolean gpsListening = false;
    float accuracy = -1.0F;
    private double distanceMoved = 0.0;
    private float zoomLevel = 11.0F;
    private boolean satelliteView = false;
    private boolean terrainView = false;
    private boolean highAccuracy = false;
    private boolean highAccuracy2 = false;
    private boolean gnssCallbackRegistered = false;
    FileOutputStream cellLogStream = null;
    FileOutputStream gnssLogStream = null;
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("##0.00000");
    private ToneGenerator toneGen = null;
    private p googleApiClient = null;
    private Method currentPhoneTypeMethod = null;
    Marker cellMarker = null;
    MarkerOptions markerOptions = new MarkerOptions();
    Marker gpsMarker = null;
    Circle circle = null;
    CircleOptions circleOptions = new CircleOptions();
    Circle accuracyCircle = null;
    /**
     * While this is null, drawTimingAdvance keeps no ring. When set, it needs at least 256 slots,
     * because circleCount runs from 0 to 255.
     */
    Circle[] circles = null;
    int circleCount = 0;
    double lastLatitude = 0.0;
    double lastLongitude = 0.0;
    /**
     * -1 here, together with lastMncValue = -1, means no earlier circle to compare against.
     * clearCircle restores these values.
     */
    int lastCellId = -1;
    int lastMncValue = -1;
    BroadcastReceiver broadcastReceiver = new SystemStateReceiver(this);
    private PhoneStateListener phoneStateListener = new CellStateListener(this);
    private LocationListener gpsLocationListener = new GpsLocationListener(this);
    private GnssStatus.Callback gnssCallback = null;
    Runnable updateTask = new UpdateTask(this);
    int cellRequestLimit = 21;
    int levelHigh = 27;
    int pollSeconds = 4;
    String cellLocationUrl = "https://www.google.com/glm/mmap";

    /**
     * Draws one circle at the device position, sized from mnc and coloured from lac. When SHOW is
     * false, it only removes the single circle, and only while the ring is off.
     */
    private void drawTimingAdvance(boolean SHOW, int mnc, String label2, int lac, int Network) {
        if (SHOW) {
            double lat = CellTracker.latitude;
            double lon = CellTracker.longitude;
            // The centre is the device's own position, not a cell site.
            LatLng cell = new LatLng(lat, lon);
            // only draw for fixes accurate to 30 m
            if (!(accuracy > 30.0F)) {
                // A repeat of the same mnc and lac within 30 m of the last drawn circle is
                // dropped, so standing still does not stack identical circles. A negative
                // accuracy, such as the initial -1, also passes the 30 m check above.
                if (mnc == lastMncValue && lac == lastCellId) {
                    distanceMoved = distanceMeters(lastLatitude, lastLongitude, lat, lon);
                    if (distanceMoved < 30.0) {
                        return;
                    }
                }
                // With the ring off, only one circle exists at a time, so the old one goes before
                // the new one is drawn.
                if (!circlesEnabled && accuracyCircle != null) {
                    clearCircle();
                }
                int color2;
                float radius;
                switch (Network) {
                    case 1:
                        // Integer division groups lac values in blocks of 16. For example, lac 35
                        // and lac 40 both seed with 2 and get the same colour.
                        color2 = seededId((long) (lac / 16), 128);
                        radius = 554.0F;
                        break;
                    case 4:
                        color2 = seededId((long) (lac / 16), 128);
                        radius = 78.0F;
                        break;
                    case 5:
                        color2 = seededId((long) (lac / 16), 128);
                        radius = 117.0F;
                        break;
                    default:
                        // translucent grey
                        color2 = -2139062144;
                        radius = 78.0F;
                        break;
                }
                // mnc 0 keeps the base radius. Otherwise the radius is the base times 2 × mnc. For
                // example, Network 4 with mnc 3 gives 78 × 6 = 468 m, and Network 1 with mnc 2
                // gives 554 × 4 = 2216 m.
                if (mnc != 0) {
                    radius *= (float) (mnc * 2);
                }
                circleOptions.a(cell);
                circleOptions.a((double) radius);
                circleOptions.a(color2);
                circleOptions.a();
                // 1280 - mnc, so mnc 3 gives 1277.0.
                circleOptions.a((float) (baseRadius - mnc));
                accuracyCircle = map.a(circleOptions);
                if (accuracyCircle != null) {
                    // The radius is truncated for the label, so 468.0 prints as "468 m".
                    accuracyCircle.a(label2 + "\nTA " + mnc + ": " + (int) radius + " m");
                }
                // keep the drawn circles in a ring buffer of 256
                if (circlesEnabled && circles != null) {
                    // A slot that already holds a circle is released with the same two calls
                    // clearCircle uses before it is overwritten.
                    if (circles[circleCount] != null) {
                        circles[circleCount].a(null);
                        circles[circleCount].a();
                    }
                    // Post-increment, then wrap at 256. After slot 255 is written, the next write
                    // goes to slot 0.
                    circles[circleCount++] = accuracyCircle;
                    if (circleCount >= 256) {
                        circleCount = 0;
                    }
                }
                // These four values feed the repeat check at the top of the next call.
                lastLatitude = lat;
                lastLongitude = lon;
                lastCellId = lac;
                lastMncValue = mnc;
            }
        } else if (!circlesEnabled) {
            clearCircle();
        }
    }

    /**
     * Returns null when every id for the type is 0, or when networkType is not 1, 2 or 4. The
     * cell's own MCC/MNC is preferred, then the registered network's. For example, cellMcc 310,
     * cellMnc 26, lteTac 7 and cellId 42 give "LTE: 310:26  7:42", with two spaces before the area
     * code.
     */
    private String buildCellId(int networkType) {
        String label = null;
        switch (networkType) {
            case 1:
                if (gsmLac != 0 || gsmCid != 0) {
                    if (cellMcc > 0 && cellMnc > 0) {
                        label = "GSM: " + cellMcc + ":" + cellMnc + "  " +
                                gsmLac + ":" + gsmCid;
                    } else if (homeMcc > 0 && homeMnc > 0) {
                        label = "GSM: " + homeMcc + ":" + homeMnc + "  " +
                                gsmLac + ":" + gsmCid;
                    } else {
                        label = "GSM: " + gsmLac + ":" + gsmCid;
                    }
                } else if (debug) {
                    Log.e("makeID", "GSM: " + gsmLac + ":" + gsmCid);
                }
                break;
            case 2:
                if (cdmaSystemId != 0 || cdmaNetworkId != 0 || cdmaBaseId != 0) {
                    label = "CDMA: " + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseId;
                } else if (debug) {
                    Log.e("makeID", "CDMA: " + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseId);
                }
                break;
            case 4:
                if (lteTac != 0 || cellId != 0) {
                    if (cellMcc > 0 && cellMnc > 0) {
                        label = "LTE: " + cellMcc + ":" + cellMnc + "  " +
                                lteTac + ":" + cellId;
                    } else if (homeMcc > 0 && homeMnc > 0) {
                        label = "LTE: " + homeMcc + ":" + homeMnc + "  " +
                                lteTac + ":" + cellId;
                    } else {
                        label = "LTE: " + lteTac + ":" + cellId;
                    }
                } else if (debug) {
                    Log.e("makeID", "LTE: " + lteTac + ":" + cellId);
                }
                break;
            default:
                break;
        }
        return label;
    }

    /**
     * Leaves cellMarker null whether or not one existed, so repeated calls do no harm.
     */
    final void clearCellMarker() {
        if (cellMarker != null) {
            cellMarker.a();
        }
        cellMarker = null;
    }

    private void clearGpsMarkers() {
        if (gpsMarker != null) {
            gpsMarker.a();
        }
        gpsMarker = null;
        if (circle != null) {
            circle.a();
        }
        circle = null;
    }

    /**
     * Besides removing the circle, this resets the repeat-check values so the next
     * drawTimingAdvance call draws unconditionally.
     */
    private void clearCircle() {
        if (accuracyCircle != null) {
            accuracyCircle.a(null);
            accuracyCircle.a();
        }
        accuracyCircle = null;
        lastLatitude = 0;
        lastLongitude = 0;
        lastCellId = -1;
        lastMncValue = -1;
    }

    /**
     * Starts from getPhoneType and replaces it with the reflective method's result when that
     * method exists. If the call throws, the getPhoneType value stays. Nothing changes while
     * telephonyManager is null.
     */
    final void readPhoneType() {
        if (telephonyManager != null) {
            phoneType = telephonyManager.getPhoneType();
            if (currentPhoneTypeMethod != null) {
                try {
                    phoneType = (Integer) currentPhoneTypeMethod.invoke(telephonyManager);
                    if (debug) {
                        Log.i("getPhoneType", "CurrentPhoneType " + phoneTypeName(phoneType));
                    }
                } catch (Exception e) {
                    if (debug) {
                        Log.e("getPhoneType", "CurrentPhoneType", e);
                    }
                }
            }
            // isGsm is true only for PHONE_TYPE_GSM. CDMA, SIP and none all give false.
            isGsm = (phoneType == TelephonyManager.PHONE_TYPE_GSM);
            lastPhoneType = phoneType;
        }
    }

    /**
     * Stores the SIM operator into simMcc/simMnc. The registered network goes to homeMcc/homeMnc
     * in readNetworkInfo.
     */
    final void readSimInfo() {
        String SimCountryIso = null;
        String operator;
        if (telephonyManager != null) {
            SimCountryIso = telephonyManager.getSimCountryIso();
            operator = telephonyManager.getSimOperator();
            String simOperatorName = telephonyManager.getSimOperatorName();
            if (debug) {
                Log.d("getPhoneInfo", "SimOperator: \"" + operator + "\" " +
                        "SimOperatorName: \"" + simOperatorName + "\" " +
                        "SimCountryCode: \"" + SimCountryIso + "\"");
            }
            parseOperator(operator, true);
            if (debug) {
                Log.d("getPhoneInfo", "SIM PhoneType: " + phoneTypeName(phoneType) + " MCC:MNC " + simMcc + ":" + simMnc);
            }
        }
    }

    /**
     * Uses telephonyManager without a null check, so it must be set before this runs.
     */
    final void readNetworkInfo() {
        networkCountryIso = telephonyManager.getNetworkCountryIso();
        networkOperator = telephonyManager.getNetworkOperator();
        networkOperatorName = telephonyManager.getNetworkOperatorName();
        // Exact, case-sensitive match on the operator name.
        if (networkOperatorName.equals("Searching for Service")) {
            showToast(networkOperatorName, 2);
        }
        if (debug) {
            Log.d("getRegisteredInfo", "NetworkOperator: \"" + networkOperator + "\" " +
                    "NetworkOperatorName: \"" + networkOperatorName + "\" " +
                    "NetworkCountryCode: \"" + networkCountryIso + "\"");
        }
        parseOperator(networkOperator, false);
        if (debug) {
            Log.d("getRegisteredInfo", "Network PhoneType: " + phoneTypeName(phoneType) + " MCC:MNC " + homeMcc + ":" + homeMnc);
        }
        networkType = telephonyManager.getNetworkType();
        if (debug) {
            Log.d("getRegisteredInfo", "Network Data: " + networkTypeName(networkType) + " (" + networkType + ")");
        }
        // Off LTE, the LTE readings go back to their unset markers and both labels are refreshed.
        // On LTE, hasSignalStats is set, and it is not cleared here.
        if (networkType != TelephonyManager.NETWORK_TYPE_LTE) {
            lteRssnr = -1;
            lteRsrq = -1;
            lteRsrp = -1;
            signalStrength = -1;
            lteCqi = Integer.MAX_VALUE;
            updateCellLabel();
            updateSignalLabel(true, false, false);
        } else hasSignalStats = true;
    }

    // format of operator is three digits of mcc followed by two (or three) digits of mnc
    private boolean parseOperator(String operator, boolean fromSim) {
        // Examples: "310260" gives MCC 310, MNC 260. "31026" gives MNC 26. "310" gives MCC 310 and
        // MNC -1. An empty string returns false and leaves the stored pair untouched.
        int mcc = -1;
        int mnc = -1;
        boolean result = true;
        int length = operator.length();  // number of digits
        if (length == 0) {
            if (debug) {
                Log.e("parseOperator", "operator " + operator + " string " + length + " length");
            }
            result = false;
        } else {
            // Both parses share one try, so a bad MCC also leaves the MNC at -1. The -1 values are
            // still stored and true is returned.
            try {                                    // extract mcc
                if (length >= 3)
                    mcc = Integer.parseInt(operator.substring(0, 3));
                if (length >= 4)
                    mnc = Integer.parseInt(operator.substring(3));
            } catch (NumberFormatException e) {
                Log.e("parseOperator", "NumberFormatException", e);
            } catch (StringIndexOutOfBoundsException e) {
                Log.e("parseOperator", "SubString", e);
            }
            if (debug) {
                Log.v("parseOperator", "MCC " + mcc + " MNC " + mnc + " (" + operator + ") " + (fromSim ? "SIM" : "NET"));
            }
            if (fromSim) {
                simMcc = mcc;
                simMnc = mnc;
            } else {
                homeMcc = mcc;
                homeMnc = mnc;
            }
        }
        return result;
    }

    /**
     * Logs only when debug is on. API 21 and later walk every network. Older releases query
     * mobile, Wi-Fi and the active network one by one.
     */
    private void logNetworking() {
        if (connectivity != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                if (debug) {
                    Network[] networks = connectivity.getAllNetworks();
                    Log.i("getNetworkingInfo", "There are " + networks.length + " networks:");
                    for (Network net : networks) {
                        NetworkInfo netInfo = connectivity.getNetworkInfo(net);
                        Log.i("getNetworkingInfo", describeNetwork(netInfo, true));
                    }
                }
            } else {
                if (debug) {
                    NetworkInfo netInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (netInfo == null)
                        Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_MOBILE) returned null");
                    else
                        Log.d("getNetworkingInfo", "Mobile " + describeNetwork(netInfo, true));
                    netInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (netInfo == null)
                        Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_WIFI) returned null");
                    else
                        Log.d("getNetworkingInfo", "WiFi   " + describeNetwork(netInfo, true));
                    netInfo = connectivity.getActiveNetworkInfo();
                    if (netInfo == null)
                        Log.e("getNetworkingInfo", "getActiveNetworkInfo() returned null");
                    else
                        Log.d("getNetworkingInfo", "Active " + describeNetwork(netInfo, true));
                }
            }
        }
    }

    /**
     * null gives "no connection". With nAlways set, extra info and reason are appended only when
     * present.
     */
    private static String describeNetwork(NetworkInfo netInfo, boolean nAlways) {
        String result;
        if (netInfo == null) {
            result = "no connection";
        } else {
            boolean available = netInfo.isAvailable();
            boolean connected = netInfo.isConnected();
            boolean roaming = netInfo.isRoaming();
            boolean failOver = netInfo.isFailover();
            String typeName = netInfo.getTypeName();
            String SubtypeName = netInfo.getSubtypeName();
            result = "NetType: " + typeName + " " + SubtypeName + " " +
                    (available ? "(available) " : "(not available) ") +
                    (connected ? "(connected) " : "(not connected) ") +
                    (roaming ? "(roaming) " : "") +
                    (failOver ? "(failover) " : "") +
                    ("state: " + netInfo.getState() + " ");
            if (nAlways) {
                String extraInfo = netInfo.getExtraInfo();
                if (extraInfo != null) {
                    result += "extrainfo: " + extraInfo + " ";
                }
                String reason = netInfo.getReason();
                if (reason != null) {
                    result += "reason: " + reason + " ";
                }
                String details = netInfo.getDetailedState().toString();
                if (details != null) {
                    result += "details: " + details + " ";
                }
            }
        }
        return result;
    }

    /**
     * The public address is requested even when no local address was found.
     */
    final void readIpInfo() {
        localIp = getLocalIp();
        if (localIp != null) {
            Log.i("getIpInfo", "Local IP " + localIp);
        }
        if (localIp != null) {
            updateIpLabel();
        }
        fetchPublicIp();
    }

    @Override
    public void onStart() {
        if (debug) {
            Log.d("onStart", "in [onStart()]...");
        }
        if (apiConnected && googleApiClient != null) {
            if (!googleApiClient.d())
                googleApiClient.b();
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        if (debug) {
            Log.d("onResume", "in [onResume()]...");
        }
        super.onResume();
        // The preferences must be restored before the worker threads, file logging and listeners
        // start below, since those read the restored flags.
        if (preferences == null) {
            preferences = getPreferences(Context.MODE_PRIVATE);
        }
        try {
            zoomLevel = preferences.getFloat("Zoom", zoomLevel);
            // The saved zoom is applied here only if the map already exists.
            if (map != null) {
                map.a(CameraUpdateFactory.a(zoomLevel));
            }
            satelliteView = preferences.getBoolean("Satellite", satelliteView);
            terrainView = preferences.getBoolean("Terrain", terrainView);
            centerOnLocation = preferences.getBoolean("Centering", centerOnLocation);
            cellWriteEnabled = preferences.getBoolean("CellWrite", gpsWriteEnabled);
            gpsWriteEnabled = preferences.getBoolean("GpsWrite", gpsWriteEnabled);
            soundEnabled = preferences.getBoolean("Sound", soundEnabled);
            showTimingAdvance = preferences.getBoolean("ShowTimingAdvance", showTimingAdvance);
            // Position is stored as float, so about 7 significant digits survive. Near 100°, one
            // float step is about 7.6e-6°, roughly 0.85 m.
            latitude = preferences.getFloat("Latitude", (float) latitude);
            longitude = preferences.getFloat("Longitude", (float) longitude);
            if (debug) {
                Log.w("restoreState", describeState());
            }
        } catch (Exception e) {
            Log.e("restoreState", "Exception", e);
        }
        startWorkerThreads();
        // The tone generator is created once and kept while the activity lives.
        if (soundEnabled && toneGen == null) {
            toneGen = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        }
        if (storageGranted) {
            startLogging();
        }
        keepScreenBright();
        if (fineLocationGranted) {
            startListeners();
        }
        // Each action gets its own registration of the same receiver. The flag prevents a second
        // set on a later resume. MODE_CHANGED_ACTION is registered only on API 19 and later.
        if (!receiverRegistered) {
            this.registerReceiver(this.broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            this.registerReceiver(this.broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
            this.registerReceiver(this.broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
            this.registerReceiver(this.broadcastReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
            this.registerReceiver(this.broadcastReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
            this.registerReceiver(this.broadcastReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
            this.registerReceiver(this.broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            this.registerReceiver(this.broadcastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            if (Build.VERSION.SDK_INT >= 19) {
                this.registerReceiver(this.broadcastReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
            }
        } else {
            Log.e("onResume", "broadcastReceiver already registered!");
        }
        receiverRegistered = true;

        if (baseStationCount < 0) {
            baseStationLoader = new BaseStationLoader(baseStationFileName);
            baseStationCount = baseStationLoader.count();
            if (debug) {
                Log.i("onResume", "nBaseStations " + baseStationCount);
            }
        }

        // Phone type is read before the SIM and network reads, whose debug output prints it.
        // readNetworkInfo fills homeMcc/homeMnc, which buildCellId uses as its fallback.
        readPhoneType();
        readSimInfo();
        logNetworking();
        readNetworkInfo();
        readIpInfo();
        requestCellInfo("onResume", 2);
    }

    /**
     * Files are opened only when missing. The RESUME row is written only if the cell file is open
     * afterwards.
     */
    private void startLogging() {
        if (storageGranted) {
            if (cellWriteEnabled && cellLogStream == null) {
                setupCellFile2("cell");
            }
            if (gpsWriteEnabled && gnssLogStream == null) {
                setupGpsFile2("gps");
            }
            if (cellWriteEnabled && cellLogStream != null) {
                writeCellRow(UpdateReason.RESUME);
            }
        }
    }

    /**
     * Each block runs once, guarded by its flag, so repeated resumes do not register twice.
     */
    final void startListeners() {
        if ( telephonyManager != null && !phoneListening ) {
            int Events = PhoneStateListener.LISTEN_CELL_LOCATION |
                         PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                         PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                         PhoneStateListener.LISTEN_CELL_INFO;
            telephonyManager.listen( phoneStateListener, Events);
            phoneListening = true;
        }
        // Location updates are requested only while apiConnected is false. GPS and network fixes
        // feed the same listener.
        if ( !apiConnected && locationManager != null && !gpsListening ) {
            // highAccuracy2 gives 20000 ms, otherwise 5000 ms. highAccuracy gives 100 m, otherwise
            // 20 m.
            int intervalMillis = highAccuracy2 ? 20000 : 5000;  // milliseconds
            float displacementMeters = highAccuracy ? 100.0F : 20.0F; // meters
            if (android.support.v4.content.a.a(this, "android.permission.ACCESS_FINE_LOCATION") ==
                    PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMillis, displacementMeters, gpsLocationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalMillis, displacementMeters, gpsLocationListener);
                gpsListening = true;
            } else {
                Log.e("startUpListeners", "ACCESS_FINE_LOCATION permission not granted");
            }
        }
        if (locationManager != null && gpsWriteEnabled && !gnssCallbackRegistered) {
            // API 24 and later use a GnssStatus callback created once and reused. Older releases
            // use the GPS status listener.
            if ( Build.VERSION.SDK_INT >= 24) {
                if ( gnssCallback == null ) {
                     gnssCallback = new GnssStatusLogger(this);
                }
                locationManager.registerGnssStatusCallback(gnssCallback);
            } else {
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
            gnssCallbackRegistered = true;
        }
    }

    /**
     * When the map exists, this also overwrites zoomLevel as a side effect.
     */
    private String describeState() {
        if (map != null) {
            zoomLevel = map.a().b;
        }
        return ( " Zoom: " + zoomLevel +
                " Satellite: " + satelliteView +
                " Terrain: " + terrainView +
                " Center: " + centerOnLocation +
                " CellWrite: " + cellWriteEnabled +
                " GpsWrite: " + gpsWriteEnabled +
                " Sound: " + soundEnabled +
                " Circles: " + showTimingAdvance +
                " Latitude: " + latitude +
                " Longitude: " + longitude);
    }

    /**
     * The keys here must match those read in onResume. commit writes synchronously before
     * returning. Position is narrowed to float, as described in onResume.
     */
    private void saveState() {
        if ( preferences == null ) {
            preferences = getPreferences(Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        if ( map != null ) {
            zoomLevel = map.a().b;
        }
        editor.putFloat("Zoom", zoomLevel);

        editor.putBoolean("Satellite", satelliteView);
        editor.putBoolean("Terrain", terrainView);
        editor.putBoolean("Centering", centerOnLocation);
        editor.putBoolean("CellWrite", cellWriteEnabled);
        editor.putBoolean("GpsWrite", gpsWriteEnabled);
        editor.putBoolean("Sound", soundEnabled);
        editor.putBoolean("ShowTimingAdvance", showTimingAdvance);
        editor.putFloat("Latitude", (float) latitude);
        editor.putFloat("Longitude", (float) longitude);
        editor.commit();
        if ( debug ) Log.w("saveState", describeState());
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
      super.onSaveInstanceState(outState);
      if ( map != null ) {
           zoomLevel = map.a().b;
      }
      outState.putFloat("Zoom", zoomLevel);
      outState.putBoolean("Satellite", satelliteView);
      outState.putBoolean("Terrain", terrainView);
      outState.putBoolean("Centering", centerOnLocation);
      outState.putBoolean("CellWrite", cellWriteEnabled);
      outState.putBoolean("GpsWriteFlag", gpsWriteEnabled);
      outState.putBoolean("Sound", soundEnabled);
      outState.putBoolean("ShowTimingAvance", showTimingAdvance);
      outState.putFloat("Latitude", (float) latitude);
      outState.putFloat("Longitude", (float) longitude);
      if ( debug ) Log.w("onSaveInstanceState", describeState());
    }
}

/*
 * Reads the serving and neighbouring cells, the phone's own position and GNSS status, then shows
 * them on eleven text lines and as map overlays and logs them to a CSV cell file and a text GNSS
 * file. onCreate sets up the map, permissions, system services and the reflected hidden telephony
 * members, onResume restores the settings, opens the logs, starts the listeners and registers the
 * broadcast receiver, and onPause and onDestroy undo these steps. Cell data reaches
 * processCellInfos from the delayed cellInfoRunnable poll and is kept in shared fields; the
 * showLine and update…Label methods format those fields, and writeCellRow turns the same fields
 * into one CSV row. Positions come from the fused client or LocationManager through
 * handleLocation, while requestMmapLocation looks a cell up over HTTP on a worker thread and posts
 * the answer back through handler. A few static fields, such as latitude, longitude and the
 * logging switches, outlive the activity object.
 */
package com.example.myandroid;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Random;
import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.cdma.CdmaCellLocation;
import android.util.DisplayMetrics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import java.util.Arrays;
import java.util.Locale;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.Toast;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Network;
import android.net.NetworkInfo;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStates;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.util.Pair;
import android.provider.Settings;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.os.Looper;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import android.support.v4.content.ContextCompat;

/**
 * The activity is its own Play services connection callback and its own map-ready callback, so
 * buildApiClient and getMapAsync are passed this; onConnected, onConnectionFailed,
 * onConnectionSuspended and onMapReady below are those callbacks and run on the main thread.
 */
public class CellTracker extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {
    /**
     * Name handed to BaseStationLoader the first time onResume runs; the loaded table lets
     * setBaseLocation find a CDMA base position from SID, NID and BID when the cell broadcast none
     * of its own.
     */
    private static String baseStationFileName = "base_station_coordinates.csv";
    /**
     * Counts calls to handleCrash in this process; a second call ends the process at once, so a
     * failure while writing the crash file cannot start crash handling again.
     */
    private static int crashCount = 0;
    static boolean debug = false;
    /**
     * Counts presses of the Version menu item; onMenuVersion compares it with 3 before
     * incrementing, so the fourth and every later press toggles debug.
     */
    private static int attemptCount = 0;
    /**
     * Gates the requests for both coarse and fine location in requestRequiredPermissions; a denial
     * of either permission clears it, so later calls stop asking for location permissions in this
     * process.
     */
    private static boolean coarseLocationOk = true;
    /**
     * While set, position comes from the Play services fused client; onConnectionFailed and
     * onConnectionSuspended clear it, after which startListeners and stopListening manage plain
     * LocationManager updates instead of leaving them to the client.
     */
    private static boolean apiConnected = true;
    /**
     * Gates the WRITE_EXTERNAL_STORAGE request in requestRequiredPermissions and is cleared when
     * that permission is denied, so the request is not repeated.
     */
    private static boolean keepScreenOn = true;
    /**
     * Gates the READ_PHONE_STATE request; with its initial false value that permission is neither
     * requested nor marked as granted, and onRequestPermissionsResult only ever clears it.
     */
    private static boolean phoneStateOk = false;
    /**
     * Set when the matching permission is held, either found at startup by
     * requestRequiredPermissions or granted later in onRequestPermissionsResult; below Android M
     * all of them are set without asking.
     */
    private static boolean fineLocationGranted = false;
    private static boolean coarseLocationGranted = false;
    /**
     * Every log file setup, startLogging and setupCrashFile do nothing until this is set, so no
     * file is opened without storage permission.
     */
    private static boolean storageGranted = false;
    /**
     * When cleared, requestCellInfo neither queues cellInfoRunnable nor asks for a cell location
     * update, which stops all timed cell polls.
     */
    static boolean autoPostCells = true;
    /**
     * Makes the GpsStatus listener add one line per satellite, with PRN, almanac, ephemeris, use
     * in fix, SNR, azimuth and elevation, after its summary line.
     */
    static boolean logSatelliteDetails = false;
    /**
     * Lets writeCellRow fill the three MMAP columns from the last lookup; with it cleared those
     * columns stay empty.
     */
    private static boolean locationKnown = true;
    /**
     * Whether timing advance circles are drawn; saved in preferences and in the instance state and
     * toggled from the menu, where enabling it also clears all circles drawn so far.
     */
    private static boolean showTimingAdvance = false;
    /**
     * With it set, each drawn timing advance circle is kept in the 256-entry circles ring, and
     * only the oldest one is removed when the ring wraps.
     */
    private static boolean circlesEnabled = true;
    /**
     * Lets every accepted touch in dispatchTouchEvent start a ConnectivityCheckTask.
     */
    private static boolean runConnectivityCheck = true;
    /**
     * Adds raw cell info comment lines to the cell log and HTTP request and response diagnostics
     * to the MMAP lookup; onCreate clears it whenever debug is off, since as a static it would
     * otherwise survive a restart.
     */
    static boolean debugMenuOn = false;
    /**
     * Indexed by lrIndicator + 1 in showLine1, so -1, 0 and 1 show R, a blank and L; values
     * outside that range show a blank.
     */
    private static final String[] sideLabels = {"R", " ", "L"};
    /**
     * Position of the last MMAP answer in degrees; 0 for both means no answer, and
     * requestMmapLocation zeroes both before each lookup so stale positions are never shown.
     */
    double gpsLatitude;
    double gpsLongitude;
    private ActionBar actionBar;
    int batteryPlugged;
    int batteryLevel;
    float batteryVoltage;
    float batteryTemperature;
    String batteryStatus;
    /**
     * Null until onMapReady runs; showOverlay, drawTimingAdvance, showCellMarker, recenterMap and
     * the map menu handlers use it directly, so they need the map to be ready first.
     */
    GoogleMap map = null;
    /**
     * Reseeded on every seededId call, so the same seed always yields the same colour no matter
     * how often it is asked for.
     */
    private Random random = new Random();
    private SharedPreferences preferences = null;
    private TelephonyManager telephonyManager = null;
    /**
     * Created once in onResume while baseStationCount is still -1; setBaseLocation uses it only
     * when the loaded count is positive.
     */
    private BaseStationLoader baseStationLoader = null;
    /**
     * MCC digits followed by MNC digits as reported by the network; readNetworkInfo parses it into
     * homeMcc and homeMnc, and showLine6 shows it raw when those codes are missing.
     */
    private String networkOperator = "";
    private String networkOperatorName = "";
    /**
     * Network (home) and SIM codes from parseOperator; -1 until parsed or when the operator string
     * is too short, and the labels then fall back to other codes or omit them.
     */
    int homeMcc = -1;
    int homeMnc = -1;
    int simMcc = -1;
    int simMnc = -1;
    boolean hasPlayServices = false;
    /**
     * Operator flags set by classifyOperator from the network name and the cell id lists;
     * guessSectorDigitCdma and updateCellLabel read them to choose how a cell id is laid out.
     */
    boolean isVerizon = false;
    boolean isSprint = false;
    boolean isUsCellular = false;
    /**
     * True when readPhoneType found PHONE_TYPE_GSM, including a type read through the reflected
     * getCurrentPhoneType.
     */
    boolean isGsm = false;
    /**
     * Set once readNetworkInfo sees an LTE network; writeCellRow then writes the five LTE signal
     * columns, otherwise it leaves them empty. clearSignalStrength resets it.
     */
    boolean hasSignalStats = false;
    /**
     * Cell id of the last timing advance circle; drawTimingAdvance skips a redraw for the same
     * cell and timing advance, and -1 makes the next call draw.
     */
    private int lastCellId = -1;
    /**
     * GSM or WCDMA signal on the 0..31 scale, 99 when unknown; processCellInfos converts dBm
     * readings into this scale before storing.
     */
    int gsmSignal = 0;
    int gsmTimingAdvance = 0;
    int lastLac = -1;
    int lastCid = -1;
    int dataState = 0;
    private LocationManager locationManager = null;
    /**
     * Camera zoom, read back from the map before each save and restored from preferences in
     * onResume or from the instance bundle in restoreState.
     */
    private float zoomLevel = 11.0F;
    /**
     * Open CSV cell log, or null while logging is off, storage is not granted or after a failed
     * write; every writer checks for null first, so a closed file silently stops logging.
     */
    FileOutputStream cellLogStream = null;
    int spinnerIndex = 0;
    int lastSatellitesUsed = 0;
    int lastSatellitesInView = 0;
    Handler handler = null;
    /**
     * Created only when sound is enabled, in onResume or by the Sound menu item; showToast plays
     * nothing while it is null.
     */
    private ToneGenerator toneGenerator = null;
    private LocationRequest locationRequest = null;
    /**
     * Current markers for the base station and the MMAP position; each is removed before a
     * replacement is added, so at most one of each is on the map.
     */
    Marker cellMarker = null;
    Marker gpsMarker = null;
    /**
     * Next slot of circles to fill, wrapping from 255 back to 0.
     */
    int circleCount = 0;
    CellLocation cellLocation = null;
    /**
     * Constellation labels padded to seven characters so a column of names lines up in the log.
     */
    final String[] constellationNames = {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO"};
    private static boolean phoneStateGranted = false;
    /**
     * Current phone position, static so it outlives the activity object; handleLocation and
     * onConnected set it, saveState stores it as floats, and 0,0 means unknown to recenterMap.
     */
    static double latitude = 0.0;
    static double longitude = 0.0;

    /**
     * Written by the sector guessers: sectorDigit is the 1..3 sector of the current cell or 0, and
     * sectorMask the bits the digit was taken from.
     */
    int sectorMask;
    int sectorDigit;

    /**
     * The text lines bound in initializetxt; each showLine or update method writes one of them,
     * and several keep their last text so they can redraw without fresh data.
     */
    private TextView
	        line1View,
			line2View,
			line23View,
			messageView4,
			line45View,
			line6View,
			line7View,
			ipLabel,
			cellLabel,
			messageView11;

    TextView messageView9;

    /**
     * Map type switches, combined by mapTypeFor and saved with the other preferences.
     */
    private boolean satelliteView = false;
    private boolean terrainView = false;

    /**
     * Five decimal places, about a metre of latitude, used for every coordinate shown on the text
     * lines and markers.
     */
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("##0.00000");

    /**
     * Hidden SignalStrength, TelephonyManager and CellInfo methods looked up once in onCreate;
     * each stays null when its lookup fails, and every caller checks for null before invoking.
     */
    private Method
            cellInfoTypeMethod = null,
            cellInfoNameMethod = null,
            getNetworkTypeMethod = null,
            getNetworkClassMethod = null,
            currentPhoneTypeMethod = null,
            lteSignalStrengthMethod = null,
            lteRsrpMethod = null,
            lteRsrqMethod = null,
            lteRssnrMethod = null,
            lteCqiMethod = null,
            tdScdmaDbmMethod = null;

    /**
     * CDMA LTE id getters, looked up in onCreate only below Lollipop.
     */
    Method
            cdmaLteCellIdMethod = null,
            cdmaLteTacMethod = null;

    /**
     * Channel getters looked up from API 23; from API 24 processCellInfos calls the public getters
     * instead, and writeCellRow uses their presence to decide whether to fill the channel columns.
     */
    private Method
            bandMethod = null,
            getBsicMethod = null,
            getEarfcnMethod = null,
            getUarfcnMethod = null;

    /**
     * Private fields of the cell signal strength classes, made accessible in onCreate; a field
     * missing on this Android version leaves its handle null and its value unread.
     */
    private Field
            lteSignalStrengthField = null,
            lteRsrpField = null,
            lteRsrqField = null,
            lteRssnrField = null,
            lteCqiField = null,
            lteTimingAdvanceField = null,
            gsmSignalField = null,
            gsmBitErrorField = null,
            gsmTimingAdvanceField = null,
            wcdmaSignalField = null,
            wcdmaBitErrorField = null;

    /**
     * Reused for every marker: markerOptions for the base station marker and markerOptions2 for
     * the MMAP position marker.
     */
    MarkerOptions markerOptions = new MarkerOptions();
    MarkerOptions markerOptions2 = new MarkerOptions();

	/**
	 * Ring of up to 256 timing advance circles, allocated in onCreate; drawTimingAdvance removes
	 * the circle already in a slot before reusing it.
	 */
	Circle circles[] = null;
    
    /**
     * Installed as the process default uncaught exception handler in onCreate.
     */
    private Thread.UncaughtExceptionHandler uncaughtHandler = new CrashReporter(this);

    private View.OnLongClickListener messageLongClickListener = new MessageLongClickListener(this);
    private View.OnLongClickListener infoLongClickListener = new InfoLongClickListener(this);

    String ipLookupUrl = "http://www.icanhazip.com";

    /**
     * Directory tree CellTracker/<tag> on external storage, created lazily by makeAppDir and
     * makeSubDir and cached in these statics so later files reuse it.
     */
    public static File externalDir = null;
    public static File appDir = null;
    public static File cellDir = null;
    public static File gpsDir = null;
    public static File crashDir = null;
    private File cellFile;
    private String cellFileName;
    private File gpsFile;
    private String gpsFileName;
    private File crashFile;
    private String crashFileName;
    static boolean cellWriteEnabled = true;      // Default is to write the cell file
    /**
     * When set, requestCellInfo also asks the platform for a cell location update on every call.
     */
    static boolean requestCellLocationUpdates = true;
    /**
     * Accuracy radius in metres from the last MMAP answer, used as the disc radius in showOverlay
     * and written in the mmap_Accuracy column.
     */
    int accuracy;
    /**
     * True while cellInfoRunnable is queued; requestCellInfo does not requeue until the runnable
     * has run or onPause clears the flag.
     */
    boolean cellPollPending = false;

    /**
     * Time of the last manual dimScreen; keepScreenBright ignores calls within a second of it, and
     * 0 means no recent dimming.
     */
    private long lastDimTime = 0;
    /**
     * Event time of the previous touch event, for the one-second throttle in dispatchTouchEvent.
     */
    private long lastTouchTime = 0;


    /**
     * Used by logNetworking for debug logs of the known networks.
     */
    ConnectivityManager connectivity = null;
    FileOutputStream gnssLogStream = null;
    private FileOutputStream crashOut = null;

    /**
     * Rows in the current cell file (gpsLineCount for the GPS file), reset when a file opens; past
     * the limit the file rolls over to a new one.
     */
    private int cellLineCount = 0;
    private int gpsLineCount = 0;
    /**
     * Options and circle for the MMAP accuracy disc; circleOptions and accuracyCircle below hold
     * the timing advance circle.
     */
    CircleOptions circleOptions2 = new CircleOptions();
    Circle circle = null;

    CircleOptions circleOptions = new CircleOptions();
    Circle accuracyCircle = null;

    /**
     * Where the last timing advance circle was drawn; with lastLongitude, lastCellId and
     * lastMncValue it forms drawTimingAdvance's duplicate check.
     */
    double lastLatitude = 0.0;

    /**
     * Written first in each MMAP request; the reply is expected to echo it and a mismatch is
     * logged.
     */
    int cellRequestLimit = 21;
    static boolean gpsWriteEnabled = true;
    static boolean soundEnabled = false;
    /**
     * Base for the timing advance circle zIndex and the upper bound of a plausible LTE timing
     * advance in the debug range checks.
     */
    private static int baseRadius = 1280;
    Menu menu;
    private boolean centerOnLocation = true;
    /**
     * Keeps registerReceiver and unregisterReceiver paired across onResume, onPause and
     * releaseResources.
     */
    private boolean receiverRegistered = false;
    private boolean phoneListening = false;
    /**
     * -1 until the base station table is loaded in onResume; setBaseLocation uses the table only
     * when the count is positive.
     */
    private int baseStationCount = -1;
    private int phoneType = 0;
    /**
     * 1 after a GSM or WCDMA cell, 2 after a CDMA cell, 0 after an unknown cell type; also written
     * in the connection column of each row.
     */
    int lastPhoneType = 0;
    private String networkCountryIso = "";
    int cdmaSystemId = 0;
    int cdmaNetworkId = 0;
    int cdmaBaseId = 0;
    int gsmLac = 0;
    int gsmCid = 0;
    private String localIp = null;
    /**
     * MCC and MNC of the stored serving cell; -1 when unknown, and the labels then fall back to
     * home or SIM codes.
     */
    int cellMcc = -1;
    int cellMnc = -1;
    int lteTac = 0;
    int cellId = 0;
    /**
     * LTE readings: signalStrength on the 0..31 scale or 99, RSRP in dBm and RSRQ in dB, each -1
     * when unset.
     */
    int signalStrength = -1;
    int lteRsrp = -1;
    int lteRsrq = -1;
    int networkType = 0;
    private boolean gpsListening = false;
    private double distanceMoved = 0.0;
    /**
     * highAccuracy picks 100 m displacement and a 20 s fused interval instead of 20 m and 5 s;
     * highAccuracy2 picks the 20 s LocationManager interval.
     */
    private boolean highAccuracy = false;
    private boolean highAccuracy2 = false;
    private boolean gnssCallbackRegistered = false;
    double lastLongitude = 0.0;
    int lastMncValue = -1;
    BroadcastReceiver broadcastReceiver = new SystemStateReceiver(this);
    private GnssStatus.Callback gnssCallback = null;
    /**
     * Written as a byte in each MMAP request; the reply is expected to echo it.
     */
    int levelHigh = 27;
    boolean baseFound; // have location for tower hosting this cell
    boolean usingGps = false; // true if current location is GPS-sourced
    boolean usingNetwork = false; // true if current location is network-sourced
    boolean usingFused = false; // true if current location is fused-sourced
    boolean usingWifi = false; // true if current location comes from any other provider
    private boolean wasGps = false; // true if previous location is GPS-sourced
    private boolean wasFused = false; // true if previous location is Fused-sourced
    /**
     * When set, shown and logged instead of the provider name; handleLocation clears it on every
     * fix and clearWifiFlags clears it too.
     */
    String displayProvider = null;
    private boolean locationSettingsOk = false;

    /**
     * Values of the last fix, each -1 when the fix did not carry it; writeCellRow leaves the
     * matching column empty for negatives.
     */
    double altitude = -1.0;
    float accuracy2 = -1.0f;
    float speed = -1.0f;
    float azimuth = -1.0f; // bearing
    /**
     * Provider name of the last fix, "none" before the first one; written in the Provider column.
     */
    String lastState = "none";
    /**
     * Last accepted GPS or fused fix, the reference point of the small-move filter in
     * handleLocation.
     */
    double previousLatitude = 0;
    double previousLongitude = 0;
    /**
     * Consecutive small moves skipped by handleLocation; it caps the skipping at eight in a row.
     */
    private int ignoredUpdates = 0;

    /**
     * Wall-clock time of the last fused fix; writeCellRow writes it as mUTC and computes the delay
     * columns relative to it.
     */
    long lastFixMillis = 0;
    long lastPoll4 = 0;

    /**
     * Cell ids that mark an operator in classifyOperator; the lists are checked after the name
     * tests and a hit in one list returns at once.
     */
    private static final int[] usCellularCellIds = {271, 427, 445, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482};
    private static final int[] verizonCellIds = {2, 28, 60, 119, 300, 428, 1746, 1748, 2020};
    private static final int[] sprintCellIds = {4106};
    private String lastDisplayed = "";

    // A client object used to request the location
    private GoogleApiClient googleApiClient = null;

    private PhoneStateListener phoneStateListener = new CellTrackerPhoneListener(this);

    private LocationListener gpsLocationListener = new CellTrackerLocationListener(this);

    /**
     * Overwritten per network type on the MMAP worker thread just before being sent in the
     * request.
     */
    int cellPollIntervalSeconds = 4; // polling interval for getting cells

    /**
     * Endpoint of the binary POST in requestMmapLocation.
     */
    String mapUrl = "https://www.google.com/glm/mmap";
    /**
     * Broadcast base position in quarter arc-seconds; Integer.MAX_VALUE means unavailable and
     * setBaseLocation treats 0 the same way.
     */
    int cdmaLatitude = Integer.MAX_VALUE;
    int cdmaLongitude = Integer.MAX_VALUE;
    /**
     * CDMA and EVDO signal; EcIo values are in tenths of a dB, as showLine2 divides them by 10 for
     * display.
     */
    int cdmaDbm = 0;
    int cdmaEcIo = 0;
    /**
     * -1 means none.
     */
    int wcdmaPsc = -1;
    private int lteTimingAdvance = -1;  // LTE or GSM timing advance currently in use
    int gsmBer = 0;
    int evdoDbm = 0;
    int evdoEcIo = 0;
    int evdoSnr = 0;
    /**
     * Channel numbers of the stored cell, -1 when unknown; showLine23 and writeCellRow show the
     * first of EARFCN, UARFCN and ARFCN that is known.
     */
    private int gsmArfcn = -1;
    private int gsmBsic = -1;
    private int wcdmaUarfcn = -1;
    private int lteEarfcn = -1;
    /**
     * Physical cell id of the stored LTE cell; processCellInfos rejects values outside 0..503 for
     * a registered cell.
     */
    private int ltePci = 0;
    int lteRssnr = Integer.MAX_VALUE; // Reference Signal Signal-Noise Ratio
    int lteCqi = -1;
    /**
     * Raw timing advance of the last LTE cell read, -1 when invalid; lteTimingAdvance is the value
     * written to the TA column.
     */
    private int lteTimingAdvance2 = -1;
    /**
     * Time stamps of the last cell info entry; writeCellRow turns them into the c_dt and s_dt
     * delay columns.
     */
    long lastPoll1 = 0L;
    long lastPoll2 = 0L;
    double baseLat, baseLon;  // base location from cell info if known

    SignalStrength lastSignalStrength = null;

    /**
     * Four spinner frames; callers index with counter & 3, which stays within 0..3 even after the
     * counter overflows to a negative value.
     */
    static final String spinChars[] = {
        " |", " /", " -", " \\"
    };
    boolean baseFixed;
    boolean baseFromTable;
    private static int cellCodeA = 0;
    private static int cellCodeB = 0;
    private static int cellCodeC = 0;
    private static int cellCodeD = 0;
    private static int cellCodeE = 0;
    private static int cellCodeF = 0;
    private static int cellCodeG = 0;
    private static int cellCodeH = 0;
    /**
     * Indexed by sectorDigit 0..3 in showLine1; other digits show two blanks.
     */
    private static final String compassLabels[] = {
        "  ", "SW", "NW", "E "
    };
    /**
     * Indexed by the MMAP result code in showLine7; showError returns 2, 4, 6, 7 or 8, shown as
     * ERROR, TIMEOUT, PROTOCOL, EOF and I/O EXP, and 9 marks a cell that was not looked up.
     */
    private static final String statusNames[] = {
        "OK", "NOT FOUND", "ERROR", "SEARCHING", "TIMEOUT", "MALFORMED", "PROTOCOL", "EOF", "I/O EXP", "IDLE"
    };
    int lrIndicator = 0;
    /**
     * Per-line spinner counters, each advanced once per redraw of its line.
     */
    private int line1Spin = 0;
    private int line2Tick = 0;
    private int line23Tick = 0;
    private int line6Tick = 0;
    private int line45Tick = 0;
    private int line7Tick = 0;
    private String line1Text = "";
    private String line23Text = "";
    private String line4Text = "";
    DecimalFormat speedFormat = new DecimalFormat("#0.00");
    
    // spinner counters (rotate clockwise)
    private int cellSpinnerIndex   = 0;
    private int signalSpinnerIndex = 0;
    private int ipSpinnerIndex     = 0;
   /**
    * Public address read by fetchPublicIp, null while a lookup runs or after it fails.
    */
   private String ipInfo = null;
   /**
    * Reason of the last written CSV row; a TOUCH row directly after a TOUCH row is skipped.
    */
   private UpdateReason lastWriteReason = UpdateReason.NOREASON;
	long lastPoll3 = 0L;

    /**
     * Ids of written rows, kept across file roll-overs so row ids in consecutive files do not
     * restart.
     */
    private int cellRowCount = 0;
    private int gpsRowCount = 0;

    // save update values
    int satellitesUsed = 0;
    int satellitesInView = 0;

    // processing flags
    private boolean cellWriting = false;
    private boolean gpsWriting = false;
    
    private String lastCellLine = "";
	/**
	 * Result of the last MMAP lookup: the server's code, an error code from showError, or 9; the
	 * worker writes it and the main thread reads it in the posted runnable.
	 */
	private int mmapResultCode;
	/**
	 * Cell of the last MMAP request; requestMmapLocation does not look up the same MNC, area and
	 * cell again.
	 */
	private int lastMnc = 0;
	private int lastAreaCode = 0;
	private int lastCellId2 = 0;
	/**
	 * Posted by onMenuLegal and removed in onPause and releaseResources.
	 */
	Runnable reloadTask = new UpdateTask(this);

  /**
   * Error codes returned by showError, each an index into statusNames.
   */
  static final int INT = 2;
  static final int SOCK = 4;
  static final int PRO = 6;
  static final int EOF = 7;
  static final int IO = 8;
    // Previous home MNC, CDMA ids and sector digit, kept by the phone listener for its L/R step.
    int lastHomeMnc = -1;
    int lastSystemId = -1;
    int lastNetworkId = -1;
    int lastBaseId = -1;
    int lastSectorDigit = 0;
    boolean signalIsGsm = false;
    boolean wasLte = false;
    static boolean logSatellites = false;
    /**
     * Runs 60 s after keepScreenBright; it dims without turning the screen off and queues a cell
     * poll, which requestCellInfo turns from a delay of 0 into 30 s.
     */
    private Runnable screenDimTask = () -> {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // With brightness 0 the screen goes dark but stays on, so updates keep coming while
        // dimmed.
        attributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        attributes.screenBrightness = 0.0F;
        getWindow().setAttributes(attributes);
        // Cleared so the next keepScreenBright is not ignored as coming right after a manual dim.
        lastDimTime = 0L;
        if (CellTracker.debug) {
            Log.i("screenDimTaskRun", "Screen dimmed");
        }
        requestCellInfo("screenDimTaskRun", 0);
    };
    /**
     * Listener for the GpsStatus API, registered by startListeners below API 24; each event writes
     * a "GPS SL" line to the GNSS log while GPS logging is on.
     */
    private GpsStatus.Listener gpsStatusListener = event -> {
        long currentTimeMillis = System.currentTimeMillis();
        // Last GPS fix, used only to prefix the first-fix and satellite lines with coordinates; it
        // may be null.
        Location location = getGpsLocation();
        switch (event) {
            // GPS started
            case GpsStatus.GPS_EVENT_STARTED:
                {
                    satellitesUsed = 0;
                    satellitesInView = 0;
                    String line = "GPS SL " + formatTime(currentTimeMillis) + " STARTED";
                    if (CellTracker.debug) {
                        Log.v("onGpsStatusChanged", line + " (Status Listener)");
                    }
                    if (CellTracker.gpsWriteEnabled && gnssLogStream != null) {
                        writeGpsRow(line + "\n");
                    }
                    break;
                }
            // GPS stopped
            case GpsStatus.GPS_EVENT_STOPPED:
                {
                    satellitesUsed = 0;
                    satellitesInView = 0;
                    String line = "GPS SL " + formatTime(currentTimeMillis) + " STOPPED";
                    if (CellTracker.debug) {
                        Log.v("onGpsStatusChanged", line + " (Status Listener)");
                    }
                    if (CellTracker.gpsWriteEnabled && gnssLogStream != null) {
                        writeGpsRow(line + "\n");
                    }
                    break;
                }
            // first fix
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                // 0 is PackageManager.PERMISSION_GRANTED; without fine location the status cannot
                // be read, so the event is ignored.
                if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                    GpsStatus gpsStatus;
                    try {
                        gpsStatus = locationManager.getGpsStatus(null);
                    } catch (SecurityException e1) {
                        Log.e("onGpsStatusChanged", "ACCESS_FINE_LOCATION permission needed");
                        break;
                    }
                    // Time to first fix is in milliseconds and is logged as seconds, e.g. 12345 as
                    // 12.345 sec.
                    int timeToFirstFix = gpsStatus.getTimeToFirstFix();
                    String prefix = "GPS SL " + formatTime(currentTimeMillis) + " ";
                    String line = (location != null ? prefix + location.getLatitude() + ", " + location.getLongitude() + " "
                            : prefix) + "TimetoFirstFix " + timeToFirstFix / 1000.0 + " sec";
                    if (CellTracker.debug) {
                        Log.v("onGpsStatusChanged", line + " (Status Listener)");
                    }
                    if (CellTracker.gpsWriteEnabled && gnssLogStream != null) {
                        writeGpsRow(line + "\n");
                    }
                }
                break;
            // satellite status
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                    GpsStatus gpsStatus;
                    try {
                        gpsStatus = locationManager.getGpsStatus(null);
                    } catch (SecurityException e1) {
                        Log.e("onGpsStatusChanged", "ACCESS_FINE_LOCATION permission needed");
                        break;
                    }
                    int inView = 0;
                    int usedInFixCount = 0;
                    // One pass counts all satellites in view and those used in the fix; the
                    // almanac and ephemeris calls here do not affect the counts.
                    for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                        if (satellite.usedInFix()) {
                            usedInFixCount++;
                        }
                        satellite.hasAlmanac();
                        satellite.hasEphemeris();
                        inView++;
                    }
                    satellitesInView = inView;
                    satellitesUsed = usedInFixCount;
                    String prefix = "GPS SL " + formatTime(currentTimeMillis) + " ";
                    String line = (location != null ? prefix + location.getLatitude() + ", " + location.getLongitude() + " "
                            : prefix) + "List of " + satellitesInView + " satellites (" + usedInFixCount + " used in fix):";
                    Log.v("onGpsStatusChanged", line + " (Status Listener)");
                    if (CellTracker.gpsWriteEnabled && gnssLogStream != null) {
                        writeGpsRow(line + "\n");
                    }
                    // Per-satellite lines follow the summary line in the GNSS log and are also
                    // sent to logcat.
                    if (CellTracker.logSatelliteDetails && gnssLogStream != null) {
                        for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                            StringBuilder builder = new StringBuilder(128);
                            int prn = satellite.getPrn();
                            float snr = satellite.getSnr();
                            float azimuth = satellite.getAzimuth();
                            float elevation = satellite.getElevation();
                            boolean usedInFix = satellite.usedInFix();
                            boolean hasAlmanac = satellite.hasAlmanac();
                            boolean hasEphemeris = satellite.hasEphemeris();
                            builder.append("GPS PR ");
                            // Padding keeps the columns aligned: a one-digit PRN or SNR gets one
                            // space, an azimuth below 10 two and below 100 one, an elevation below
                            // 10 one.
                            if (prn < 10) {
                                builder.append(" ");
                            }
                            builder.append(prn);
                            builder.append(hasAlmanac ? " A=Y " : " A=N ");
                            builder.append(hasEphemeris ? " E=Y " : " E=N ");
                            builder.append(usedInFix ? " U=Y " : " U=N ");
                            builder.append(" SNR ");
                            if (snr < 10.0) {
                                builder.append(" ");
                            }
                            builder.append(snr);
                            builder.append(" azi ");
                            if (azimuth < 10.0F) {
                                builder.append("  ");
                            } else if (azimuth < 100.0F) {
                                builder.append(" ");
                            }
                            builder.append(azimuth);
                            builder.append(" ele ");
                            if (elevation < 10.0F) {
                                builder.append(" ");
                            }
                            String satelliteLine = builder.append(elevation).toString();
                            Log.v("onGpsStatusChanged", satelliteLine + " ");
                            if (CellTracker.gpsWriteEnabled && gnssLogStream != null) {
                                writeGpsRow(satelliteLine + "\n");
                            }
                        }
                    }
                    if (satellitesInView == lastSatellitesInView && satellitesUsed == lastSatellitesUsed) {
                        break;
                    }
                    showLine45(false);
                    lastSatellitesInView = satellitesInView;
                    lastSatellitesUsed = satellitesUsed;
                }
                break;
            default:
                break;
        }
    };

    /**
     * Runs on handler; cellPollPending is cleared after processing, so requestCellInfo can queue
     * the next poll only once this one has finished.
     */
    Runnable cellInfoRunnable = () -> {
        List<CellInfo> infos = telephonyManager.getAllCellInfo();
        processCellInfos(infos, true);
        cellPollPending = false;
    };

    /**
     * Forwards the location settings check requested by requestLocationUpdates to
     * onLocationSettingsResult.
     */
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
                    // Stamped before handleLocation so the row written during it measures its
                    // delay columns against this fix.
                    lastFixMillis = System.currentTimeMillis();
                    handleLocation("onNewLocationChanged", location);
                }
            };
	/**
	 * Used by exitApp when a reason is shown: the process ends 10 s after the farewell toast.
	 */
	private Runnable exitRunnable = () -> { System.runFinalization(); Runtime.getRuntime().exit(0); };

    // Shows power source, charge, voltage, temperature and a spinner on text line 9.
    static void updateBatteryLine(CellTracker tracker) {
        StringBuilder builder = new StringBuilder(64);
        switch (tracker.batteryPlugged) {
            case 0:
                {
                    builder.append("BAT ");
                    break;
                }
            case BatteryManager.BATTERY_PLUGGED_AC:
                {
                    builder.append("PWR ");
                    break;
                }
            case BatteryManager.BATTERY_PLUGGED_USB:
                {
                    builder.append("USB ");
                    break;
                }
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                {
                    builder.append("WiF ");
                    break;
                }
            default:
                {
                    builder.append("??? ");
                    break;
                }
        }
        builder.append(tracker.batteryLevel);
        builder.append("% ");
        builder.append(tracker.batteryVoltage);
        builder.append(" V ");
        if (isWholeNumber(tracker.batteryTemperature)) {
            builder.append((int) tracker.batteryTemperature);
        } else {
            builder.append(tracker.batteryTemperature);
        }
        String line = builder.append(" C ").append(tracker.batteryStatus).append(spinChars[tracker.spinnerIndex++ & 3]).toString();
        tracker.messageView9.setText(line);
        if (debug) {
            Log.d("Line 9", line);
        }
    }

    // Derives the sector digit from the low nibble of the cell id and compares it with the one from the PCI.
    static int guessSectorDigitLte(int cellId, int physicalCellId) {
        int sectorFromCi = 0;
        // PCI mod 3 plus 1 gives a sector from 1 to 3, e.g. PCI 4 gives 2; it is only compared
        // with the cell id result and logged.
        int sectorFromPci = physicalCellId % 3 + 1;
        // The nibble test applies only when bits 4 to 7 are zero: cell id 0x102 gives 2, matching
        // PCI 4, while 0x1A2 leaves the result 0.
        if ((cellId & 0xf0) == 0) {
            int lowNibble = cellId & 0xf;
            if (lowNibble != 0 && lowNibble <= 9) {
                // Low nibbles 1 to 9 fold onto 1 to 3: 4 gives 1, 5 gives 2 and 9 gives 3; 0 and
                // nibbles above 9 leave 0.
                sectorFromCi = (lowNibble - 1) % 3 + 1;
                if (sectorFromPci != sectorFromCi) {
                    Log.e("guessSectorDigit_LTE", "sector from CI: " + sectorFromCi + " sector from PCI: " + sectorFromPci);
                } else {
                    Log.w("guessSectorDigit_LTE", "sector from CI: " + sectorFromCi + " sector from PCI: " + sectorFromPci);
                }
            }
        }
        // Only the cell id result is returned, whether or not it agreed with the PCI.
        return sectorFromCi;
    }

    /**
     * Returns the state name followed by the raw number, e.g. "connected (2)", and "unknown" for
     * other values.
     */
    static String dataStateName(int state) {
        String name;
        switch (state) {
            case TelephonyManager.DATA_DISCONNECTED:
                name = "disconnected";
                break;
            case TelephonyManager.DATA_CONNECTING:
                name = "connecting";
                break;
            case TelephonyManager.DATA_CONNECTED:
                name = "connected";
                break;
            case TelephonyManager.DATA_SUSPENDED:
                name = "suspended";
                break;
            default:
                name = "unknown";
                break;
        }
        return name + " (" + state + ")";
    }

    /**
     * Returns a readable LocationProvider status, with the number appended for unknown values.
     */
    static String providerStatusName(int status) {
        String name;
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                name = "Out of service";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                name = "Temporarily unavailable";
                break;
            case LocationProvider.AVAILABLE:
                name = "Available";
                break;
            default:
                name = "unknown " + status;
                break;
        }
        return name;
    }

    /**
     * Picks the digit by the size of the id: below 65535 its last decimal digit, below 16777215
     * its low hex nibble, above that its low byte. E.g. 12341 gives 1; 70003 (0x11173) gives 3;
     * 12345 gives 5, which becomes 0.
     */
    int guessSectorDigitGsm(int cellId) {
        if (cellId < 0) {
            sectorDigit = 0;
            sectorMask = 0;
        } else if (cellId < 65535) {
            sectorDigit = cellId % 10 % 15;
            sectorMask = 0;
        } else if (cellId < 16777215) {
            sectorDigit = cellId & 0xf;
            sectorMask = 15;
        } else {
            sectorDigit = cellId & 0xff;
            sectorMask = 255;
        }
        String msg = "sectorDigit (GSM/LTE) " + sectorDigit + " " + cellId + " (0x"
                + Integer.toHexString(cellId).toUpperCase(Locale.US) + ") ";
        if (debug) {
            if (sectorDigit > 0 && sectorDigit <= 3) {
                Log.i("guessSectorDigit_GSM", msg);
            } else {
                Log.w("guessSectorDigit_GSM", msg);
            }
        }
        // only sector digits 1..3 are accepted
        if (sectorDigit > 3) {
            sectorDigit = 0;
        }
        return sectorDigit;
    }

    /**
     * Binds the eleven text lines; every later setText depends on this having run in onCreate.
     */
    private void initializetxt() {
        if (debug) Log.d("initializetxt", "in [" + "initializetxt" + "()]...");
        line1View = (TextView) findViewById(R.id.txt_message_1);
        line2View = (TextView) findViewById(R.id.txt_message_2);
        line23View = (TextView) findViewById(R.id.txt_message_3);
        messageView4 = (TextView) findViewById(R.id.txt_message_4);
        line45View = (TextView) findViewById(R.id.txt_message_5);
        line6View = (TextView) findViewById(R.id.txt_message_6);
        line7View = (TextView) findViewById(R.id.txt_message_7);
        ipLabel = (TextView) findViewById(R.id.txt_message_8);
        messageView9 = (TextView) findViewById(R.id.txt_message_9);
        cellLabel = (TextView) findViewById(R.id.txt_message_10);
        messageView11 = (TextView) findViewById(R.id.txt_message_11);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (debug) Log.i("onCreate","******************************************** onCreate");
        if (debug) Log.i("onCreate", "in [" + "onCreate" + "()]... " + savedInstanceState);
        // debugMenuOn is static and would survive a restart, so it is forced off unless debug is
        // set.
        if (!debug) debugMenuOn = false;
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
        	restoreState(savedInstanceState);
        }
        setContentView(R.layout.main);
        SupportMapFragment mapFragment =
             (SupportMapFragment)getSupportFragmentManager()
               .findFragmentById(R.id.map);
        // onMapReady runs later on the main thread; map stays null until then.
        mapFragment.getMapAsync(this);
        // Activity-private preferences, read in onResume and written by saveState.
        preferences = getPreferences(MODE_PRIVATE);
        // Create a new Handler
        handler = new Handler();
        if (debug) Log.d("onCreate", "PackageName " + getPackageName());

        /*
         * Check permissions
         */
        requestRequiredPermissions();
        initializetxt();
        initSystemServices();

        if (debug) {
            Log.i("getDeviceInfo", "API: " + Build.VERSION.SDK_INT + " Android: " + Build.VERSION.RELEASE);
            Log.i("getDeviceInfo", "Model: " + Build.MODEL + " Build: " + Build.DISPLAY);
            Log.i("getDeviceInfo", "Device: " + Build.DEVICE + " Product:" + Build.PRODUCT + " Board: " + Build.BOARD + " Brand: " + Build.BRAND);
            Log.i("getDeviceInfo", "Fingerprint: " + Build.FINGERPRINT);
            Log.i("getDeviceInfo", "Host: " + Build.HOST);
        }
        // Get screen density
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int Width = metrics.widthPixels;
        int Height = metrics.heightPixels;
        float xDpi = metrics.xdpi;
        float yDpi = metrics.ydpi;
        float xi = Width / xDpi;
        float yi = Height / yDpi;
        float Diag = (float)Math.sqrt((xi*xi) + (yi*yi));
        if (debug) Log.i("getDeviceInfo", "Screen  " + Width + " x " + Height + " (" + xDpi + " x " + yDpi + " dpi) (" + xi + "\" x " + yi + "\" diag " + Diag + "\")");
        //noinspection ConstantConditions
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        findViewById(R.id.txt_message_1).setOnLongClickListener(messageLongClickListener);
        findViewById(R.id.txt_message_2).setOnLongClickListener(messageLongClickListener);
        findViewById(R.id.txt_message_3).setOnLongClickListener(messageLongClickListener);
        findViewById(R.id.txt_message_9).setOnLongClickListener(infoLongClickListener);
        findViewById(R.id.txt_message_10).setOnLongClickListener(infoLongClickListener);
        findViewById(R.id.txt_message_11).setOnLongClickListener(infoLongClickListener);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView();
        // buildApiClient must run first, because requestLocationUpdates passes googleApiClient to
        // the settings check; the client itself connects in onStart.
        if (apiConnected) {
            buildApiClient();
            requestLocationUpdates();
        }

        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

        // reflection results are logged only when debug is off
        boolean DEBUG = ! debug;

        // Each group below has its own try, so a missing member leaves only its own group's
        // handles null; a failure midway also leaves the later members of that group null.
        try {
            lteSignalStrengthMethod = SignalStrength.class.getDeclaredMethod("getLteSignalStrength");
            if (DEBUG) Log.v("getByReflection", lteSignalStrengthMethod.toString());
            lteRsrpMethod = SignalStrength.class.getDeclaredMethod("getLteRsrp");
            if (DEBUG) Log.v("getByReflection", lteRsrpMethod.toString());
            lteRsrqMethod = SignalStrength.class.getDeclaredMethod("getLteRsrq");
            if (DEBUG) Log.v("getByReflection", lteRsrqMethod.toString());
            lteRssnrMethod = SignalStrength.class.getDeclaredMethod("getLteRssnr");
            if (DEBUG) Log.v("getByReflection", lteRssnrMethod.toString());
            lteCqiMethod = SignalStrength.class.getDeclaredMethod("getLteCqi");
            if (DEBUG) Log.v("getByReflection", lteCqiMethod.toString());
            tdScdmaDbmMethod = SignalStrength.class.getDeclaredMethod("getTdScdmaDbm");
            if (DEBUG) Log.v("getByReflection", tdScdmaDbmMethod.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception SignalStrength class", e);
        }
        try {
            lteSignalStrengthField = CellSignalStrengthLte.class.getDeclaredField("mSignalStrength");
            lteSignalStrengthField.setAccessible(true);
            if (DEBUG) Log.v("getByReflection", lteSignalStrengthField.toString());
            lteRsrpField = CellSignalStrengthLte.class.getDeclaredField("mRsrp");
            lteRsrpField.setAccessible(true);
            if (DEBUG) Log.v("getByReflection", lteRsrpField.toString());
            lteRsrqField = CellSignalStrengthLte.class.getDeclaredField("mRsrq");
            lteRsrqField.setAccessible(true);
            if (DEBUG) Log.v("getByReflection", lteRsrqField.toString());
            lteRssnrField = CellSignalStrengthLte.class.getDeclaredField("mRssnr");
            lteRssnrField.setAccessible(true);
            if (DEBUG) Log.v("getByReflection", lteRssnrField.toString());
            lteCqiField = CellSignalStrengthLte.class.getDeclaredField("mCqi");
            lteCqiField.setAccessible(true);
            if (DEBUG) Log.v("getByReflection", lteCqiField.toString());
            lteTimingAdvanceField = CellSignalStrengthLte.class.getDeclaredField("mTimingAdvance");
            lteTimingAdvanceField.setAccessible(true);
            if (DEBUG) Log.v("getByReflection", lteTimingAdvanceField.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthLte class", e);
        }
        try {
            // Android 10 and later keep the RSSI in mRssi, in dBm.
            gsmSignalField = CellSignalStrengthGsm.class.getDeclaredField(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "mRssi" : "mSignalStrength");
            gsmSignalField.setAccessible(true);
            if (DEBUG) Log.v("getByReflection", gsmSignalField.toString());
            gsmBitErrorField = CellSignalStrengthGsm.class.getDeclaredField("mBitErrorRate");
            gsmBitErrorField.setAccessible(true);
            if (DEBUG) Log.v("getByReflection", gsmBitErrorField.toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                gsmTimingAdvanceField = CellSignalStrengthGsm.class.getDeclaredField("mTimingAdvance");
                gsmTimingAdvanceField.setAccessible(true);
                if (DEBUG) Log.v("getByReflection", gsmTimingAdvanceField.toString());
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthGsm class", e);
        }
        // WCDMA signal fields are looked up from API 18 only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                wcdmaSignalField = CellSignalStrengthWcdma.class.getDeclaredField(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "mRssi" : "mSignalStrength");
                wcdmaSignalField.setAccessible(true);
                if (DEBUG) Log.v("getByReflection", wcdmaSignalField.toString());
                wcdmaBitErrorField = CellSignalStrengthWcdma.class.getDeclaredField("mBitErrorRate");
                wcdmaBitErrorField.setAccessible(true);
                if (DEBUG) Log.v("getByReflection", wcdmaBitErrorField.toString());
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CellSignalStrengthWcdma class", e);
            }
        }
        // The CDMA LTE getters are looked up only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                cdmaLteCellIdMethod = CdmaCellLocation.class.getDeclaredMethod("getLteCellId");
                if (DEBUG) Log.v("getByReflection", cdmaLteCellIdMethod.toString());
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CdmaCellLocation class", e);
            }
            try {
                cdmaLteTacMethod = CdmaCellLocation.class.getDeclaredMethod("getLteTac");
                if (DEBUG) Log.v("getByReflection", cdmaLteTacMethod.toString());
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CdmaCellLocation class", e);
            }
        }
        try {
            getNetworkTypeMethod = TelephonyManager.class.getDeclaredMethod("getNetworkTypeName", int.class);
            if (DEBUG) Log.v("getByReflection", getNetworkTypeMethod.toString());
            getNetworkClassMethod = TelephonyManager.class.getDeclaredMethod("getNetworkClass", int.class);
            if (DEBUG) Log.v("getByReflection", getNetworkClassMethod.toString());
            currentPhoneTypeMethod = TelephonyManager.class.getDeclaredMethod("getCurrentPhoneType");
            if (DEBUG) Log.v("getByReflection", currentPhoneTypeMethod.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception TelephonyManager class", e);
        }
        try {
            // readCellInfoType needs both handles, and processCellInfos calls it only when both
            // were found.
            cellInfoTypeMethod = CellInfo.class.getDeclaredMethod("getTimeStampType");
            if (DEBUG) Log.v("getByReflection", cellInfoTypeMethod.toString());
            cellInfoNameMethod = CellInfo.class.getDeclaredMethod("timeStampTypeToString", int.class);
            cellInfoNameMethod.setAccessible(true);
            if (DEBUG) Log.v("getByReflection", cellInfoNameMethod.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellInfo class", e);
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bandMethod = CellIdentityGsm.class.getDeclaredMethod("getArfcn");
                if (DEBUG) Log.v("getByReflection", bandMethod.toString());
                getBsicMethod = CellIdentityGsm.class.getDeclaredMethod("getBsic");
                if (DEBUG) Log.v("getByReflection", getBsicMethod.toString());
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellIdentityGsm class", e);
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getEarfcnMethod = CellIdentityLte.class.getDeclaredMethod("getEarfcn");
                if (DEBUG) Log.v("getByReflection", getEarfcnMethod.toString());
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellIdentityLte class", e);
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getUarfcnMethod = CellIdentityWcdma.class.getDeclaredMethod("getUarfcn");
                if (DEBUG) Log.v("getByReflection", getUarfcnMethod.toString());
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellIdentityWcdma class", e);
        }

        // Without Play services showOverlay and showCellMarker return before drawing anything.
        hasPlayServices = checkPlayServices();
        // Allocated once per activity object and filled by drawTimingAdvance; onMenuTimingAdvance
        // empties it.
        if (circlesEnabled && circles == null) {
        	int MAX_MATCH = 256;
			circles = new Circle[MAX_MATCH];
			for (int j = 0; j < MAX_MATCH; j++) {
				circles[j] = null;
			}
        	circleCount = 0;
        }
    }

    /**
     * Returns true only on SUCCESS; otherwise it logs the error and, for a user-resolvable one,
     * shows the Play services dialog with request code 10. The version lookup is only logged and
     * its failure does not change the result.
     */
    private boolean checkPlayServices() {
		boolean retval = false;
        GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
        int status = gapi.isGooglePlayServicesAvailable(getBaseContext());
        if (debug) Log.v("GooglePlayServices","status "+status);
        if (status != ConnectionResult.SUCCESS) {
            Log.e("GooglePlayServices",GooglePlayServicesUtil.getErrorString(status));
            Log.e("GooglePlayServices",gapi.getErrorString(status));
            if (gapi.isUserResolvableError(status)) {
                Dialog dialog = gapi.getErrorDialog(CellTracker.this,status,10,null);
                if (dialog != null) {
                    dialog.show();
                }
            }
        } else {
            try {
                PackageInfo pkgInfo = CellTracker.this.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                int playVersionNumber = pkgInfo.versionCode;
                if (debug) Log.v("GooglePlayServices","version "+playVersionNumber);
            } catch (Exception ex) {
                Log.e("GooglePlayServices","Exception "+ex);
            }
            retval = true;
        }
        return retval;
    }
    
    /**
     * Both switches give satellite, satellite alone hybrid, terrain alone terrain, and neither the
     * normal map.
     */
    private static int mapTypeFor(boolean satelliteView2, boolean terrainView2) {
        return (satelliteView2) ? ((terrainView2) ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_HYBRID) : ((terrainView2) ? GoogleMap.MAP_TYPE_TERRAIN : GoogleMap.MAP_TYPE_NORMAL);
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        // Stored first, since every later call here and in other methods draws through this field.
        map = googleMap;

        int allowed = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        if (allowed == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
        else {
            Log.e("onMapReady", "ACCESS_FINE_LOCATION permission not granted");
        }
        if (debug) Log.w("onMapReady","in onMapReady()");
        UiSettings ui = map.getUiSettings();
        ui.d();
        ui.g();
        ui.f();
        ui.b();
        ui.h();
        ui.c();
        ui.a();
        ui.e();
        // Map/satellite/hybrid/terrain
        map.setMapType(mapTypeFor(satelliteView, terrainView));
        map.setOnMyLocationButtonClickListener(this::onMyLocationClick);
		// zoomLevel was already restored by restoreState or onResume, so the map opens at the
		// saved zoom.
		map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        // recenterMap ignores 0,0, so with no known position the camera stays where the map put
        // it.
        recenterMap("onMapReady",latitude,longitude);
        // Each circle's tag holds the text set when it was drawn; tapping the circle shows that
        // text as a toast.
        map.setOnCircleClickListener((Circle circle) -> {
            CharSequence msg = (String) circle.getTag();
            showToast(msg,-1);
        });

    }
    
    /**
     * Collects only permissions not yet held and only where the gating flag still allows asking,
     * then requests them all at once with code 0. The array has room for five though at most four
     * are added, so it is trimmed to the count first.
     */
    private void requestRequiredPermissions() {
        if (debug) Log.v("getPermissions", "in getPermissions()");

        /*
         *  Request device permissions
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int perm_len = 5;
            int count = 0;
            String[] permission_array = new String[perm_len];

            if (coarseLocationOk)
            {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    coarseLocationGranted = true;
                } else {
                    permission_array[count] = Manifest.permission.ACCESS_COARSE_LOCATION;
                    count += 1;
                }
            }

            if (coarseLocationOk)
            {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    fineLocationGranted = true;
                } else {
                    permission_array[count] = Manifest.permission.ACCESS_FINE_LOCATION;
                    count += 1;
                }
            }

            if (keepScreenOn)
            {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    storageGranted = true;
                } else {
                    permission_array[count] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    count += 1;
                }
            }

            if (phoneStateOk)
            {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    phoneStateGranted = true;
                } else {
                    permission_array[count] = Manifest.permission.READ_PHONE_STATE;
                    count += 1;
                }
            }

            if (count > 0) {
                if (debug) Log.d("getPermissions", "Need to ask for " + count + " permissions");

                if (count < perm_len) {
                    permission_array = Arrays.copyOf(permission_array, count);
                }
                if (debug) {
                    for (String value : permission_array) {
                        Log.w("getPermissions", value);
                    }
                }
                requestPermissions(permission_array, 0);
            }
        } else {
            // Before Android M permissions are granted at install, so the flags are set without
            // checking.
            if (coarseLocationOk) fineLocationGranted = true;
            if (coarseLocationOk) coarseLocationGranted = true;
            if (keepScreenOn) storageGranted = true;
            if (phoneStateOk) phoneStateGranted = true;
        }
    }


        /**
         * Handles the code-0 request from requestRequiredPermissions, walking the requested
         * permissions and their results in parallel; other codes go to the superclass.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            if (debug) Log.w("onRequestPermitResult", "in onRequestPermissionsResult(...) (" + requestCode + ")");
            switch (requestCode) {
                case 0:
                    int n = grantResults.length;
                    if (debug) Log.w("onRequestPermitResult", "requestCode=" + requestCode + " for " + n + " permissions");
                    for (int i = 0; i < n; i++) {
                        switch (permissions[i]) {
                            case "android.permission.ACCESS_COARSE_LOCATION":
                                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { // 0
                                    if (debug)
                                        Log.w("onRequestPermitResult", "ACCESS_COARSE_LOCATION Permission granted (" + i + ")");
                                    coarseLocationGranted = true;
                                } else {
                                    // Clearing coarseLocationOk stops both location permissions
                                    // from being asked for again.
                                    coarseLocationOk = false;
                                    Log.e("onRequestPermitResult", "You must grant ACCESS_COARSE_LOCATION permission to get coarse location");
                                    showToast("You must grant ACCESS_COARSE_LOCATION permission to get coarse location", -1);
                                }
                                break;

                            case "android.permission.ACCESS_FINE_LOCATION":
                                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { // 0
                                    if (debug)
                                        Log.w("onRequestPermitResult", "ACCESS_FINE_LOCATION Permission granted (" + i + ")");
                                    fineLocationGranted = true;

                                    // A fine location grant repeats the setup onCreate could not
                                    // complete without it: services, client and location request,
                                    // then onConnected is called directly to fetch the last
                                    // location and start fused updates.
                                    initSystemServices();
                                    if (apiConnected) {
                                        buildApiClient();
                                        requestLocationUpdates();
                                        onConnected(null);   // connection callback
                                    }
                                    // Checked again here because setMyLocationEnabled is only reached when fine
                                    // location is actually held at this moment.
                                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                                        map.setMyLocationEnabled(true);
                                    }
                                } else {
                                    coarseLocationOk = false;
                                    Log.e("onRequestPermitResult", "You must grant ACCESS_FINE_LOCATION permission to get fine location");
                                    showToast("You must grant ACCESS_FINE_LOCATION permission to get fine location", -1);
                                }
                                break;

                            case "android.permission.WRITE_EXTERNAL_STORAGE":
                                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { // 0
                                    if (debug)
                                        Log.w("onRequestPermitResult", "WRITE_EXTERNAL_STORAGE permission granted (" + i + ")");
                                    storageGranted = true;
                                    // Opens the logs right after the grant instead of waiting for
                                    // the next onResume.
                                    startLogging();
                                } else {
                                    // Clearing keepScreenOn stops the storage permission from
                                    // being asked for again.
                                    keepScreenOn = false;
                                    Log.e("onRequestPermitResult", "You should grant WRITE_EXTERNAL_STORAGE permission to write log files");
                                    showToast("You should grant WRITE_EXTERNAL_STORAGE permission to write log files", -1);
                                }
                                break;

                            case "android.permission.READ_PHONE_STATE":
                                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { // 0
                                    if (debug)
                                        Log.w("onRequestPermitResult", "READ_PHONE_STATE permission granted (" + i + ")");
                                    phoneStateGranted = true;
                                } else {
                                    phoneStateOk = false;
                                    Log.e("onRequestPermitResult", "You should grant READ_PHONE_STATE permission to read phone state");
                                    showToast("You should grant READ_PHONE_STATE permission to read phone state", -1);
                                }
                                break;
                        } //  switch (permissions[i]) {
                    }// for (int i = 0; i < n; i++) {
                    break;
                default:
                    Log.e("onRequestPermitResult", "Unexpected requestCode " + requestCode);
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }//  switch (requestCode) {
        }// ! onRequestPermissionsResult()

 /**
  * Writes the exception and every cause with all stack frames to a new crash file, notes that file
  * in the cell log, then calls exitApp with no reason, which ends the process at once.
  */
 final void handleCrash(Throwable exception) {
     crashCount++;
     // A second call in the same process exits without writing, so a failure inside this handler
     // cannot recurse.
     if (crashCount > 1) Runtime.getRuntime().exit(0);      // Avoid recursive crash handling
     try {
         String s;
         setupCrashFile("crash");
         writeCrashString("CellTracker " + getVersionString() + "\n\n");

         Throwable t = exception;
         // Walks the cause chain: the first entry is labelled "Exception:", each cause "Caused
         // by:", and each frame is written as file:line>> method().
         while (t != null) {
             if (t == exception) {
                 writeCrashString("Exception: ");
             } else {
                 writeCrashString("Caused by: ");
             }
             writeCrashString(t + "\n\n");
             StackTraceElement[] trace = t.getStackTrace();
             for (StackTraceElement element : trace) {
                 s = element.getFileName() + ":" + element.getLineNumber() + ">> " + element.getMethodName() + "()\n";
                 writeCrashString(s);
             }
             t = t.getCause();
             writeCrashString("\n");
         }
         closeCrashFile();
     } catch (Exception e) {
         Log.e("Unhandled exception", "Exception", e);
     }
     // The crash note goes into the cell log before exitApp writes its final EXIT row and closes
     // the file.
     if (cellWriteEnabled && cellLogStream != null) {
         writeCellString("// Uncaught Exception " + exception + " wrote to " + crashFileName + "\n");
     }
     exitApp(null, UpdateReason.EXIT);
 }

 /**
  * Units are 1/14400 degree: 14400 * 625 / 9 is 1,000,000, and dividing by 1E06 gives 1.0. The
  * multiply and the division by 9 are int arithmetic, so the division truncates before the
  * conversion.
  */
 private  static double intToDecimal(int i2) {
     // Convert a scaled integer to decimal lat or lon
     double d2 = i2 * 625 / 9 / 1E06;
     return(d2);
 }

 /**
  * E.g. 40.0 degrees gives 576000, and intToDecimal turns 576000 back into 40.0.
  */
 private static int roundScaled(double latDec) {
     // Convert decimal lat or lon to a rounded integer
     // Resolution is 1/14400 degree
     return( (int) Math.round(latDec * 14400) );
 }

 /**
  * Seeding fixes the result, so the same id always gets the same colour; the low 24 bits are
  * random RGB and j fills the top byte, which is the alpha. E.g. j 64 gives alpha 0x40, about a
  * quarter opaque, and j 128 gives half opacity and a negative int.
  */
 private int seededId(long i, int j) {
     random.setSeed(i);
     return(random.nextInt(0x1000000) + j * 0x1000000);     // j goes into the high byte
 }

 /**
  * Restores default brightness and restarts the 60 s dim timer; it is skipped within a second of
  * dimScreen so the touch events right after a manual dim do not undo it.
  */
 private void keepScreenBright() {
     long time = System.currentTimeMillis();
     if (lastDimTime > 0 && time < (lastDimTime + 1 * 1000)) {       // Within a second of the last dimScreen call
         return;
     }
     WindowManager.LayoutParams params = getWindow().getAttributes();
     params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
     params.screenBrightness = -1;          // Use the default brightness
     getWindow().setAttributes(params);
     // Now set the dimScreen callback
     handler.removeCallbacks(screenDimTask);
     int delay = 60 * 1000;              // time in milliseconds
     handler.postDelayed(screenDimTask, delay);
     if (debug) Log.i("setupScreenBright", "Screen dimmer timer set for " + (delay/1000) + " sec");
 }
 // ! keepScreenBright()


    public final boolean onMyLocationClick() {
        Location l = map.getMyLocation();
        if (l != null) {
            double lat = l.getLatitude();
            double lon = l.getLongitude();
            String locString = "(" + formatLatLon(lat, lon) + ")";
            showToast(locString, Toast.LENGTH_SHORT);
            if (debug) Log.w("myLocationButton", locString);
            recenterMap("myLocationButton", lat, lon);
        } else {
            Log.e("myLocationButton", "Location is null");
        }
        return(true);
    }   // ! onMyLocationClick()

    /**
     * Queues one cellInfoRunnable after delay seconds, with 0 meaning 30; while one is pending
     * later calls leave it alone. E.g. onResume asks for 2 s, and a touch a second later finds the
     * poll pending and queues nothing new. The cell location update request is sent on every call.
     */
    private void requestCellInfo(String caller, int delay) {
        if (autoPostCells) {
            if (!cellPollPending) {
                handler.removeCallbacks(cellInfoRunnable);
                if (delay == 0) delay = 30;
                handler.postDelayed(cellInfoRunnable, delay * 1000);
                if (debug) Log.i(caller, "Posting call to mGetAllCellInfos from " + caller + " " + delay + " sec");
                cellPollPending = true;
            }
            if (requestCellLocationUpdates) CellLocation.requestLocationUpdate();
        }
    }//! requestCellInfo()

    /**
     * Shows or hides the action bar and returns true so the long click counts as handled.
     */
    final boolean toggleActionBar() {
        if (debug) Log.i("LongClickFirstListener", "actionBar.isShowing " + actionBar.isShowing());
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
        return(true);
    }

    /**
     * Keeps the screen on at brightness 0 and cancels the dim timer; recording lastDimTime makes
     * keepScreenBright ignore calls in the next second.
     */
    final boolean dimScreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.screenBrightness = 0;
        getWindow().setAttributes(params);
        handler.removeCallbacks(screenDimTask);
        lastDimTime = System.currentTimeMillis();
        if (debug) Log.i("mLongClickLastListener", "Screen Dimmed");
        return(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        float touchX = ev.getX();
        float touchY = ev.getY();
        long pressTime = ev.getEventTime();
        if (lastTouchTime == 0 || pressTime > lastTouchTime + 1000) {
            if (debug) Log.v("dispatchTouchEvent", "touch at x " + touchX + " y " + touchY + " t " + pressTime);
            if (cellWriteEnabled && cellLogStream != null) {
                writeCellRow(UpdateReason.TOUCH);
            }
            if (runConnectivityCheck) checkInternet();
            keepScreenBright();
            requestCellInfo("dispatchTouchEvent", 2);
        }
        lastTouchTime = pressTime;
        // The event is always passed on, so the map and views still get every touch.
        return super.dispatchTouchEvent(ev);
    }//! ! dispatchTouchEvent

    /**
     * Starts a ConnectivityCheckTask for a fixed address; the task object is not kept.
     */
    private void checkInternet() {
        ConnectivityCheckTask task = new ConnectivityCheckTask(this);
        task.execute("http://www.google.com/");
    }



    /**
     * Builds the stamp used in every log and crash file name, e.g. cell_ plus the stamp plus .csv;
     * names have one-second resolution.
     */
    private static String fileTimestamp() {
        long nowTime = System.currentTimeMillis();
        // "HH" is hour-of-day 0-23, so names sort in time order through the day.
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        return (time.format(nowTime));
    }

    /**
     * Uses the same 0-23 hour field as fileTimestamp, plus milliseconds.
     */
    static String formatTime(long nowTime) {
        // Used for the time stamps of the GNSS log lines.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        return (time.format(nowTime));
    }

    // Checks each time whether the folder already exists
    public static File makeAppDir() {
        File dir = null;
        String  dirName, dirPath;
        if (externalDir == null) externalDir = Environment.getExternalStorageDirectory();
        if (debug) Log.v("makeAppDir", "ExternalStorage " + externalDir);
        dirPath = externalDir.getAbsolutePath();
        if (debug) Log.v("makeAppDir", "dirPath " + dirPath);
        dirName = dirPath + File.separator + "CellTracker";
        if (debug) Log.v("makeAppDir", "dirName " + dirName);
        dir = new File(dirName);
        if (dir.exists()) {
            if (debug) Log.v("makeAppDir", "OK, folder exists " + dir);
        } else if (dir.mkdirs()) {
            Log.i("makeAppDir", "Made new directory " + dirName);
        } else {
            Log.e("makeAppDir", "Failed to make directory " + dirName);
        }
        if (!dir.isDirectory()) { // Checks status
            Log.e("makeAppDir", dirName + " is not a directory"); // Return null
            dir = null;
        }
        return (dir);
    }   // ! makeAppDir()

    /**
     * Creates CellTracker/<dirTag>, making sure appDir exists first; returns null when either
     * level could not be made a directory.
     */
    private static File makeSubDir(String dirTag) {
        File dir = null;
        String  dirName, dirPath;
        if (appDir == null) appDir = makeAppDir();
        if (appDir != null) {
            dirPath = externalDir.getAbsolutePath();
            dirName = dirPath + File.separator + "CellTracker" + File.separator + dirTag;
            dir = new File(dirName);
            if (dir.exists()) {
                if (debug) Log.v("makeSubDir", "OK, folder exists " + dir);
            } else if (dir.mkdirs()) {
                Log.i("makeSubDir", "Made new directory " + dirName);
            } else {
                Log.e("makeSubDir", "Failed to make directory " + dirName);
            }
            if (!dir.isDirectory()) { // Checks status
                Log.e("makeSubDir", dirName + " is not a directory"); // Return null
                dir = null;
            }
        }
        return (dir);
    }   // ! makeSubDir()

    /**
     * Opens at most one crash file and returns true only when this call opened it; an already open
     * file or missing storage permission gives false.
     */
    private boolean setupCrashFile(String pathTag) {
        boolean status = false;
        if (storageGranted) {
            if (crashOut == null) {
                final String crashFileSuffix = ".txt";
                // Build file name as tag + time stamp + extension, e.g. "crash_yyyyMMdd_HHmmss.txt"
                crashFileName = pathTag + "_" + fileTimestamp() + crashFileSuffix;
                if (debug) Log.w("setupCrashFile", "Will write to " + crashFileName);
                if (crashDir == null) {
                    crashDir = makeSubDir(pathTag);
                }
                if (crashDir != null) {
                    crashFile = new File(crashDir, crashFileName);
                    try {
                        crashOut = new FileOutputStream(crashFile);
                        status = true;
                    } catch (IOException ioe) {
                        crashOut = null;
                        Log.e("setupCrashFile", "Unable to open " + crashFileName, ioe);
                    }
                }
            }
        }
        return (status);
    }
    // ! private boolean setupCrashFile()

    private boolean setupCellFile2(String pathTag) {
        boolean status = false;
        if (storageGranted) {
            if (cellLogStream == null) {
                if (debug) Log.d("setupCellFile", "in [setupCellFile()]...");
                final String cellFileSuffix = ".csv";
                // Build file name as tag + time stamp + extension, e.g. "cell_yyyyMMdd_HHmmss.csv"
                cellFileName = pathTag + "_" + fileTimestamp() + cellFileSuffix;
                if (cellDir == null) {
                    cellDir = makeSubDir(pathTag);
                }
                if (cellDir != null) {
                    cellFile = new File(cellDir, cellFileName);
                    try {
                        cellLogStream = new FileOutputStream(cellFile);
                        if (debug) Log.d("setupCellFile", "Opened: " + cellDir + File.separator + cellFileName);
                    } catch (IOException ioe) {
                        cellLogStream = null;
                        Log.e("setupCellFile", "Unable to open " + pathTag, ioe);
                        return (status);
                    }
                    // The line count restarts with each file; the header is not counted.
                    cellLineCount = 0;
                    if (cellWriteEnabled && cellLogStream != null) {
                        // Write the header row so we know what is what

                        String headerRow = "id,source,mUTC,connection,c_dt,MCC,MNC,LAC,CID,PSC,SID,NID,BID," +
                                "s_dt,gsmSS,gsmBER,Cdma_Lat,Cdma_Lon,CDMA_dBm,CDMA_Ecio,EvDo_dBm,EvDo_Ecio,EvDo_Snr,TAC,CI,PCI,lteSS,lteRsrp,lteRsrq,lteRssnr,lteCqi," +
                                "n_dt,NetworkType," +
                                "g_dt,Provider,Phone_Lat,Phone_Lon,Phone_Alt,Accuracy,Speed,Bearing,UsedSats,TrackedSats," +
                                "mmap_Lat,mmap_Lon,mmap_Accuracy,ARFCN,BSIC,TA," +
                                "2.3.497" + '\n';
                        if (!writeCellString(headerRow)) {
                            closeCellFile();
                        } else {
                            status = true;
                        }
                    } else {
                        status = true;
                    }
                }
            }
        }
        return (status);
    }
    // ! setupCellFile2()

    private boolean setupGpsFile2(String pathTag) {
        boolean status = false;
        if (storageGranted) {
            if (gnssLogStream == null) {
                if (debug) Log.d("setupGpsFile", "in [setupGpsFile()]...");
                final String gpsFileSuffix = ".txt";
                // Build file name as tag + time stamp + extension, e.g. "gps_yyyyMMdd_HHmmss.txt"
                gpsFileName = pathTag + "_" + fileTimestamp() + gpsFileSuffix;
                if (gpsDir == null) {
                    gpsDir = makeSubDir(pathTag);
                }
                if (gpsDir != null) {
                    gpsFile = new File(gpsDir, gpsFileName);
                    try {
                        gnssLogStream = new FileOutputStream(gpsFile);
                        if (debug) Log.d("setupGpsFile", "Opened: " + gpsDir + File.separator + gpsFileName);
                    } catch (IOException ioe) {
                        gnssLogStream = null;
                        Log.e("setupGpsFile", "Unable to open " + pathTag, ioe);
                        return (status);
                    }
                    gpsLineCount = 0;
                    status = true;
                }
            }
        }
        return (status);
    }
    // ! setupGpsFile2()

    private boolean closeCellFile() {
        boolean status = false;
        if (cellLogStream != null) {
            try {
                cellLogStream.close();
                if (debug) Log.d("closeCellFile", "Closed: " + cellDir + File.separator + cellFileName + " with " + cellLineCount + " rows");
            } catch (IOException ioe) {
                Log.e("closeCellFile", "Cell data file close failed", ioe);
                cellLogStream = null;
                return (status);
            }
            cellLogStream = null;
            status = true;
            // Ask the media scanner to pick up the file
            makeFileDiscoverable(cellFile);
        }
        return (status);
    }
    // ! closeCellFile()

    private boolean closeGpsFile() {
        boolean status = false;
        if (gnssLogStream != null) {
            try {
                gnssLogStream.close();
                if (debug) Log.d("closeGpsFile", "Closed: " + gpsDir + File.separator + gpsFileName + " with " + gpsLineCount + " rows");
            } catch (IOException ioe) {
                Log.e("closeGpsFile", "GPS file close failed", ioe);
                gnssLogStream = null;
                return (status);
            }
            gnssLogStream = null;
            status = true;
            // Ask the media scanner to pick up the file
            makeFileDiscoverable(gpsFile);
        }
        return (status);
    }
    // ! closeGpsFile()

    private boolean closeCrashFile() {
        boolean status = false;
        if (crashOut != null) {
            try {
                crashOut.close();
                if (debug) Log.d("closeCrashFile", "Closed: " + crashDir + File.separator + crashFileName);
            } catch (IOException ioe) {
                Log.e("closeCrashFile", "Crash data file close failed", ioe);
                crashOut = null;
                return (status);
            }
            crashOut = null;
            status = true;
            // Ask the media scanner to pick up the file
            makeFileDiscoverable(crashFile);
        }
        return (status);
    }
    // ! closeCrashFile()

    private void makeFileDiscoverable(File file) {
        Uri contentUri = Uri.fromFile(file);
        if (debug) Log.i("makeFileDiscoverable", "contentUri " + contentUri);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }


    /**
     * Fetches each service only once; it is called again after a fine location grant, where the
     * null checks keep the existing instances.
     */
    private void initSystemServices() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }
        if (connectivity == null) connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (locationManager == null) locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }


    /**
     * Distance in metres between two coordinates, the first result of Location.distanceBetween.
     */
    private static float distanceMeters (double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        Location.distanceBetween (lat1, lon1, lat2, lon2, result);
        return (result[0]);
    }


    /**
     * Draws the MMAP position as a marker whose icon shows the sector (1 to 3, else transparent)
     * and a disc of the answer's accuracy radius coloured by seededId(baseStationId, 64), or
     * removes both. The MMAP result handler passes setLoc true only when the lookup succeeded.
     */
    private void showOverlay(boolean setLoc, int bearing, String providerName, int baseStationId) {
        if (setLoc) {
            double latitude = gpsLatitude;
            double longitude = gpsLongitude;
            int acc = accuracy;

            // Without Play services nothing is drawn.
            if (!hasPlayServices) return;
            // Add overlays....
            String accuracyString = "(" + formatLatLon(latitude, longitude) + ")";
            LatLng here = new LatLng(latitude, longitude);
            // Any previous marker and disc are removed before the new ones are added.
            if (gpsMarker != null || circle != null) clearGpsMarkers();
            markerOptions2.position(here);
            markerOptions2.b();
            markerOptions2.title(providerName);
            markerOptions2.snippet(accuracyString);
            switch (bearing) {
                case 1:
                    markerOptions2.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_favicon_030));
                    break;
                case 2:
                    markerOptions2.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_favicon_150));
                    break;
                case 3:
                    markerOptions2.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_favicon_270));
                    break;
                default:
                    markerOptions2.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_favicon_transparent));
                    break;
            }
            gpsMarker = map.addMarker(markerOptions2);

            if (debug) Log.i("showOverlayBC", providerName + " " + latitude + " " + longitude + " direction " + bearing + " accuracy " + acc);
            int circleColor = seededId(baseStationId, 64);      // Manually assign alpha level too
            circleOptions2.center(here);
            circleOptions2.radius(acc);
            // Stroke colour 0 draws no outline, so the disc is only a translucent fill.
            circleOptions2.strokeColor(0);
            circleOptions2.fillColor(circleColor);
            circleOptions2.clickable(true);
            circle = map.addCircle(circleOptions2);
            // The tag is the text onMapReady's circle click listener shows.
            if (circle != null) circle.setTag(providerName + "\n" + accuracyString);
        } else {
            clearGpsMarkers();
        }
    }  // ! showOverlay()

    /**
     * Parameters are used as processCellInfos passes them: mnc gets the timing advance, lac the
     * cell id and Network the type. The radius is the per-type base times twice the timing
     * advance, e.g. LTE TA 3 gives 78 * 6 = 468 m around the current position.
     */
    private void drawTimingAdvance(boolean SHOW, int mnc, String label2, int lac, int Network) {
        if (SHOW) {
            double lat = CellTracker.latitude;
            double lon = CellTracker.longitude;
            LatLng cell = new LatLng(lat, lon);
            // only draw for fixes accurate to 30 m
            if (!(accuracy2 > 30.0F)) {
                // !(accuracy2 > 30) also passes an unknown accuracy of -1. The same timing advance
                // on the same cell is drawn again only after moving 30 m from the last circle.
                if (mnc == lastMncValue && lac == lastCellId) {
                    distanceMoved = distanceMeters(lastLatitude, lastLongitude, lat, lon);
                    if (distanceMoved < 30.0) {
                        return;
                    }
                }
                if (!circlesEnabled && accuracyCircle != null) {
                    clearCircle();
                }
                int color2;
                float radius;
                switch (Network) {
                    case 1:
                        // lac / 16 seeds the colour, so cell ids differing only in the low four
                        // bits, e.g. 0x1230 to 0x123F, share one colour; alpha 128 makes it half
                        // opaque.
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
                // A timing advance of 0 keeps the bare base radius.
                if (mnc != 0) {
                    radius *= (float) (mnc * 2);
                }
                circleOptions.center(cell);
                circleOptions.radius((double) radius);
                circleOptions.strokeColor(color2);
                circleOptions.clickable(true);
                // Larger timing advances get a lower zIndex, so smaller circles draw on top of
                // bigger ones.
                circleOptions.zIndex(baseRadius - mnc);
                accuracyCircle = map.addCircle(circleOptions);
                if (accuracyCircle != null) {
                    accuracyCircle.setTag(label2 + "\nTA " + mnc + ": " + (int) radius + " m");
                }
                // keep the drawn circles in a ring buffer of 256
                if (circlesEnabled && circles != null) {
                    // A full ring reuses the oldest slot, and its circle is removed from the map
                    // first.
                    if (circles[circleCount] != null) {
                        circles[circleCount].setTag(null);
                        circles[circleCount].remove();
                    }
                    circles[circleCount++] = accuracyCircle;
                    if (circleCount >= 256) {
                        circleCount = 0;
                    }
                }
                // Stored for the duplicate check above.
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
     * Type 1 gives GSM, 2 CDMA and 4 LTE; MCC and MNC come from the cell, else from the network,
     * else they are left out. Returns null when the ids are all zero or the type is another value.
     */
    String buildCellId(int networkType) {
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
     * Removes the base station marker from the map, if any, and forgets it.
     */
    final void clearCellMarker() {
        if (cellMarker != null) {
            cellMarker.remove();
        }
        cellMarker = null;
    }

    /**
     * Removes the MMAP position marker and its accuracy disc.
     */
    private void clearGpsMarkers() {
        if (gpsMarker != null) {
            gpsMarker.remove();
        }
        gpsMarker = null;
        if (circle != null) {
            circle.remove();
        }
        circle = null;
    }

    /**
     * Also resets the duplicate-check state, so the next timing advance is drawn even for the same
     * cell.
     */
    private void clearCircle() {
        if (accuracyCircle != null) {
            accuracyCircle.setTag(null);
            accuracyCircle.remove();
        }
        accuracyCircle = null;
        lastLatitude = 0;
        lastLongitude = 0;
        lastCellId = -1;
        lastMncValue = -1;
    }

    /**
     * The reflected getCurrentPhoneType, when available, replaces the public getPhoneType value; a
     * failed invoke keeps the public one.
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
            isGsm = (phoneType == TelephonyManager.PHONE_TYPE_GSM);
            lastPhoneType = phoneType;
        }
    }

    /**
     * Reads the SIM operator and stores its codes in simMcc and simMnc.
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

    final void readNetworkInfo() {
        networkCountryIso = telephonyManager.getNetworkCountryIso();
        networkOperator = telephonyManager.getNetworkOperator();
        networkOperatorName = telephonyManager.getNetworkOperatorName();
        // The toast passes tone 2, heard only when sound is on.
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
     * Debug-only log of all networks from API 21, or of the mobile, Wi-Fi and active networks
     * below it.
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
     * Builds a one-line description of a network, or "no connection" for null; nAlways adds the
     * extra info, reason and detailed state.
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
     * The local address is shown at once; fetchPublicIp updates the label again when its thread
     * finishes.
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
            if (!googleApiClient.isConnected())
                googleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        if (debug) {
            Log.d("onResume", "in [onResume()]...");
        }
        super.onResume();
        if (preferences == null) {
            preferences = getPreferences(Context.MODE_PRIVATE);
        }
        try {
            zoomLevel = preferences.getFloat("Zoom", zoomLevel);
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
            }
            satelliteView = preferences.getBoolean("Satellite", satelliteView);
            terrainView = preferences.getBoolean("Terrain", terrainView);
            centerOnLocation = preferences.getBoolean("Centering", centerOnLocation);
            cellWriteEnabled = preferences.getBoolean("CellWrite", cellWriteEnabled);
            gpsWriteEnabled = preferences.getBoolean("GpsWrite", gpsWriteEnabled);
            soundEnabled = preferences.getBoolean("Sound", soundEnabled);
            showTimingAdvance = preferences.getBoolean("ShowTimingAdvance", showTimingAdvance);
            // Stored as floats, so the restored position keeps about seven significant digits.
            latitude = preferences.getFloat("Latitude", (float) latitude);
            longitude = preferences.getFloat("Longitude", (float) longitude);
            if (debug) {
                Log.w("restoreState", describeState());
            }
        } catch (Exception e) {
            Log.e("restoreState", "Exception", e);
        }
        startWorkerThreads();
        if (soundEnabled && toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        }
        if (storageGranted) {
            startLogging();
        }
        keepScreenBright();
        if (fineLocationGranted) {
            startListeners();
        }
        // registerReceiver is called only when not yet registered; onPause unregisters and clears
        // the flag again.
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

        // The base station table is loaded once per activity object.
        if (baseStationCount < 0) {
            baseStationLoader = new BaseStationLoader(baseStationFileName);
            baseStationCount = baseStationLoader.count();
            if (debug) {
                Log.i("onResume", "nBaseStations " + baseStationCount);
            }
        }

        // readPhoneType runs first so phoneType is current when the SIM and network reads use it.
        readPhoneType();
        readSimInfo();
        logNetworking();
        readNetworkInfo();
        readIpInfo();
        requestCellInfo("onResume", 2);
    }

    /**
     * Opens whichever logs are enabled and not yet open, then writes a RESUME row; called from
     * onResume and right after storage is granted.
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
     * Each listener is started once, guarded by its flag. LocationManager updates start only while
     * the fused client is not in use; GNSS status uses the GnssStatus callback from API 24 and the
     * GpsStatus listener below it, and only while GPS logging is on.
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
        if ( !apiConnected && locationManager != null && !gpsListening ) {
            int intervalMillis = highAccuracy2 ? 20000 : 5000;  // milliseconds
            float displacementMeters = highAccuracy ? 100.0F : 20.0F; // meters
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") ==
                    PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMillis, displacementMeters, gpsLocationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalMillis, displacementMeters, gpsLocationListener);
                gpsListening = true;
            } else {
                Log.e("startUpListeners", "ACCESS_FINE_LOCATION permission not granted");
            }
        }
        if (locationManager != null && gpsWriteEnabled && !gnssCallbackRegistered) {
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
     * Also refreshes zoomLevel from the camera as a side effect.
     */
    private String describeState() {
        if (map != null) {
            zoomLevel = map.getCameraPosition().zoom;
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
     * commit writes synchronously, so the values are stored before onPause, onDestroy or exitApp
     * continue.
     */
    private void saveState() {
        if ( preferences == null ) {
            preferences = getPreferences(Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        if ( map != null ) {
            zoomLevel = map.getCameraPosition().zoom;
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
      // Same keys as saveState, read back by restoreState.
      super.onSaveInstanceState(outState);
      if ( map != null ) {
           zoomLevel = map.getCameraPosition().zoom;
      }
      outState.putFloat("Zoom", zoomLevel);
      outState.putBoolean("Satellite", satelliteView);
      outState.putBoolean("Terrain", terrainView);
      outState.putBoolean("Centering", centerOnLocation);
      outState.putBoolean("CellWrite", cellWriteEnabled);
      outState.putBoolean("GpsWrite", gpsWriteEnabled);
      outState.putBoolean("Sound", soundEnabled);
      outState.putBoolean("ShowTimingAdvance", showTimingAdvance);
      outState.putFloat("Latitude", (float) latitude);
      outState.putFloat("Longitude", (float) longitude);
      if ( debug ) Log.w("onSaveInstanceState", describeState());
    }

    /* called to restore state either on startup or after a backgrounding */
    private void restoreState(Bundle savedInstanceState) {

        // Bundle values replace the current fields; a missing key keeps the current value.
        try {
            zoomLevel = savedInstanceState.getFloat("Zoom", zoomLevel);
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
            }
            satelliteView = savedInstanceState.getBoolean("Satellite", satelliteView);
            terrainView = savedInstanceState.getBoolean("Terrain", terrainView);
            centerOnLocation = savedInstanceState.getBoolean("Centering", centerOnLocation);
            cellWriteEnabled = savedInstanceState.getBoolean("CellWrite", cellWriteEnabled);
            gpsWriteEnabled = savedInstanceState.getBoolean("GpsWrite", gpsWriteEnabled);
            soundEnabled = savedInstanceState.getBoolean("Sound", soundEnabled);
            showTimingAdvance = savedInstanceState.getBoolean("ShowTimingAdvance", showTimingAdvance);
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
        if (cellWriteEnabled && (cellLogStream != null)) {
            writeCellRow(UpdateReason.PAUSE);
        }
        stopListening();
        if (receiverRegistered)
            unregisterReceiver(broadcastReceiver);
        else
            Log.e("onPause", "broadcastReceiver not registered?");
        receiverRegistered = false;
        handler.removeCallbacks(cellInfoRunnable);
        cellPollPending = false;
        handler.removeCallbacks(reloadTask);
        saveState();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (debug)
            Log.i("onStop", "in [onStop()]...");
        // apiConnected is static and is cleared by the failure and suspension callbacks, but a
        // suspended client reconnects on its own, so a connected client is disconnected whatever
        // apiConnected holds. onStart connects it again only while apiConnected is set.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (debug) Log.d("onDestroy", "in [onDestroy()]...");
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
        // Built only once; a later permission grant reuses the same client.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this) // onConnected
                    .addOnConnectionFailedListener(this) // onConnectionFailed: ConnectionResult
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Creates the location request and checks the location settings for it.
     */
    private void requestLocationUpdates() {
        locationRequest = new LocationRequest();

        // highAccuracy selects a 20 s interval, otherwise 5 s.
        int updateInterval = highAccuracy ? 20000 : 5000;
        locationRequest.setInterval(updateInterval);
        locationRequest.b();
        locationRequest.a();

        LocationSettingsRequest.Builder b = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, b.build())
                .setResultCallback(settingsResultCallback);
    }   // off requestLocationUpdates


    /******************************************************************************
     * called with the result of the location settings check
     ******************************************************************************/
    final void onLocationSettingsResult(LocationSettingsResult locationSettingsResult) {
        Status s = locationSettingsResult.getStatus();
        if (debug)
            Log.w("setupLocationCallback", "Status "+s+" ("+s.getStatusMessage()+")");
        locationSettingsOk = (s.getStatusCode() == CommonStatusCodes.SUCCESS);
        if (debug) {
            LocationSettingsStates states = locationSettingsResult.getLocationSettingsStates();
            Log.w("setupLocationCallback",
                    "Location "
                            + (states.isLocationPresent() ? "present " : "not present ")
                            + (states.isLocationUsable() ? "usable " : "not usable "));
            Log.w("setupLocationCallback",
                    "Network "
                            + (states.isNetworkLocationPresent() ? "present " : "not present ")
                            + (states.isNetworkLocationUsable() ? "usable " : "not usable "));
            Log.w("setupLocationCallback",
                    "BLE "
                            + (states.isBlePresent() ? "present " : "not present ")
                            + (states.isBleUsable() ? "usable " : "not usable "));
            Log.w("setupLocationCallback",
                    "GPS "
                            + (states.isGpsPresent() ? "present " : "not present ")
                            + (states.isGpsUsable() ? "usable " : "not usable "));
        }
    }

    /****************************************************************************************
     * called when the Google API client has connected
     ****************************************************************************************/
    @Override
    public final void onConnected(Bundle dataBundle) {
        Location location = null;
        if (ContextCompat.checkSelfPermission(CellTracker.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (ContextCompat.checkSelfPermission(CellTracker.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationCallback);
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
    void handleLocation(String callback, Location location) {
        if (location == null)
            return;
        lastState = location.getProvider();
        displayProvider = null;
        // compareTo == 0 is exact string equality; any provider other than these three counts as
        // Wi-Fi.
        usingGps = lastState.compareTo("gps") == 0;
        usingFused = lastState.compareTo("fused") == 0;
        usingNetwork = lastState.compareTo("network") == 0;
        usingWifi = !(usingGps || usingFused || usingNetwork);
        lastPoll4 = location.getTime();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.hasAltitude() ? location.getAltitude() : -1;
        accuracy2 = location.hasAccuracy() ? location.getAccuracy() : -1.0f;
        speed = location.hasSpeed() ? location.getSpeed() : -1.0f;
        azimuth = location.hasBearing() ? location.getBearing() : -1.0f;

        if (debug) {
            Log.v(callback, lastState + " " + latitude + " " + longitude + " alt " + altitude + " acc " + accuracy2 + " vel " + speed + " bea " + azimuth);
        }

        // Network and other fixes only update the shared fields and are logged in debug mode.
        if (!usingGps && !usingFused) {
            if (debug) {
                String text = usingNetwork ? "NETWORK" : usingWifi ? "WIFI" : "UNKNOWN";
                text = text + " " + formatLatLon(latitude, longitude) +
                        " acc " + accuracy2 + " deltaT " + (lastPoll4 - lastFixMillis);
                Log.v(callback, text+" (Location Listener)");
            }
        } else {
            // Equal coordinates skip distanceBetween and count as 0 m.
            if (((latitude == previousLatitude) && (longitude == previousLongitude)))
                distanceMoved = 0.0;
            else
                distanceMoved = distanceMeters(previousLatitude, previousLongitude, latitude, longitude);
            // skip small moves after a GPS or fused fix, but not more than 8 times in a row
            if (distanceMoved < ((accuracy2/10)) && ignoredUpdates++ < 8 && (wasGps || wasFused)) {
                // E.g. with 50 m accuracy a move under 5 m is dropped; ignoredUpdates++ only runs
                // for small moves, so eight are dropped and the ninth, reading 8, is accepted and
                // resets the count.
                if (debug)
                    Log.w(callback, "Ignoring location update "+(Math.round(distanceMoved * 100.0) / 100.0)+" < "+accuracy2+"/10 "+ignoredUpdates
                            + " (" + (Math.round((latitude - previousLatitude) * 10000000)) + ", " + (Math.round((longitude - previousLongitude) * 10000000)) + ") * 1E-7 degrees");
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
            // "GPS" gets two extra spaces so its coordinates line up with those after "FUSED".
            if (usingGps) {
                sb.append("  ");
            } else if (usingWifi) {
                sb.append(" ");
            }
            sb.append(" ").append(latFormat.format(latitude));
            sb.append(" ").append(lonFormat.format(longitude));
            if ((usingGps || usingFused) && (altitude >= 0.0)) {
                sb.append(" h ").append(Math.round(altitude));
            }
            sb.append(spinChars[spinnerIndex++ & 3]);
            String text = sb.toString();
            messageView4.setText(text);
            if (debug)
                lastDisplayed = text;
            if ((altitude >= 0) || (accuracy2 >= 0) || (speed >= 0))
                showLine45(true);
            if (gpsWriteEnabled && (gnssLogStream != null)) {
                final StringBuilder s = new StringBuilder(128);
                s.append("GNSS LL ").append(formatTime(lastPoll4)).append(" ").append(formatLatLon(latitude, longitude));
                s.append(" alt ");
                // Whole values print without a trailing .0.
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
                if (isWholeNumber(speed))
                    s.append((int) speed);
                else
                    s.append(speed);
                s.append(" bea ");
                if (isWholeNumber(azimuth))
                    s.append((int) azimuth);
                else
                    s.append(azimuth);
                s.append("\n");
                writeGpsRow(s.toString());
            }
        }
        // Remembered so the next fix is filtered only when this one was GPS or fused.
        wasGps = usingGps;
        wasFused = usingFused;

        showLine1(false, lastPhoneType);
        if (baseFound)
            showLine6(2);
        // The row reason follows the provider order GPS, Wi-Fi, network, fused.
        if (cellWriteEnabled && (cellLogStream != null)) {
            UpdateReason reason = UpdateReason.NOREASON;
            if (usingGps)
                reason =  UpdateReason.GPS;
            else if (usingWifi)
                reason =  UpdateReason.WIFI;
            else if (usingNetwork)
                reason =  UpdateReason.NETWORK;
            else if (usingFused)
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

        // LocationManager updates are removed only when the fused client is not in use, matching
        // startListeners; without permission the flag stays set.
        if (!apiConnected && (locationManager != null))
            if (gpsListening) { // stop GPS location updates
                if (ContextCompat.checkSelfPermission(CellTracker.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.removeUpdates(gpsLocationListener);
                    gpsListening = false;
                }
                else
                    Log.e("shutDown", "ACCESS_FINE_LOCATION permission not granted");
            }
        // GNSS status listening is stopped through the same API version split startListeners used.
        if (locationManager != null && gpsWriteEnabled) {
            if (gnssCallbackRegistered) {
                if (Build.VERSION.SDK_INT >= 24)
                    locationManager.unregisterGnssStatusCallback(gnssCallback);
                else
                    locationManager.removeGpsStatusListener(gpsStatusListener);
                gnssCallbackRegistered = false;
            }
        }
    }

    // Combines the high 16 bits of the previous cell id with the new low 16 bits,
    // moving one 0x10000 step up or down when that lands closer to the previous id
    private static int unwrapCellId(int previousCi, int nextCi) {
        // E.g. previous 0x1FFF0 and next 0x0005 give 0x10005, 65515 away; adding 0x10000 gives
        // 0x20005, only 21 away, so that one is returned.
        int newCi = previousCi & 0xFFFF0000 | nextCi;
        int distance = Math.abs(newCi - previousCi);
        int candidate;
        if (newCi < previousCi) { // roll over
            candidate = newCi + 0x10000;
            if (Math.abs(candidate - previousCi) < distance)
                return candidate;
        } else { // roll back
            candidate = newCi - 0x10000;
            if (Math.abs(candidate - previousCi) < distance)
                return candidate;
        }
        candidate = newCi;
        return candidate;
    }

    // Classify MNO to determine expected format for CID
    private void classifyOperator(int thisCid) {
        // Name matches set flags first; then the id lists are checked in order and the first hit
        // sets its flag and returns, so a name flag and an id flag can both be set.
        isVerizon = false;
        isUsCellular = false;
        isSprint = false;
        if (networkOperatorName.contains("Verizon"))
            isVerizon = true;
        if (networkOperatorName.contains("U.S. Cellular"))
            isUsCellular = true;
        if (networkOperatorName.contains("Sprint"))
            isSprint = true;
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

    // walks the cell infos and updates the stored cell, signal and base location state
    void processCellInfos(List cellInfos, boolean isImmediate) {
        // isImmediate is true for the full poll from cellInfoRunnable. Within each cell type, only
        // the registered cell and the first cell in the list are stored; other cells are only
        // logged. Null entries are skipped without advancing cellIndex.
        int numCells;
        if (cellInfos == null) {
            if (debug) Log.w("processCellInfos", "cellInfos is null (no connection?)");
            return;
        } else if ((numCells = cellInfos.size()) == 0) {
            if (debug) Log.w("processCellInfos", "cellInfos has zero elements (no connection?)");
            return;
        } else if (debug) {
            String reason = (isImmediate) ? " (all)" : " (single)";
            Log.i("processCellInfos", "cellInfos for " + numCells + " cells " + reason + ":");
        }

        if (debugMenuOn ) {
            String reason = (isImmediate) ? " (all)" : " (single)";
            writeCellString("// " + "processCellInfos" + " cellInfos for " + numCells + " cells " + reason + ":\n");
        }
        // lastSignalStrength is cleared on every call that reaches this point.
        lastSignalStrength = null;
        // From API 24 a full poll first zeroes the stored ids, so a cell no longer reported does
        // not linger in the labels and rows.
        if (Build.VERSION.SDK_INT >= 24  && isImmediate) {  // N
            gsmCid = 0;
            gsmLac = 0;
            wcdmaPsc = -1;
            cdmaBaseId = 0;
            cdmaNetworkId = 0;
            cdmaSystemId = 0;
            cellId = 0;
            lteTac = 0;
        }

        int cellIndex = 0;
        int numregistered = 0;

        for (Object object : cellInfos) {
            if (object == null) {
                continue;
            }
            CellInfo cellInfo = (CellInfo) object;

            final boolean isReg = cellInfo.isRegistered();
            if (isReg) ++numregistered;

            long cellTimeStamp = cellInfo.getTimeStamp();
            // Both time stamps take the value of the last cell processed; writeCellRow uses them
            // for the delay columns.
            lastPoll1 = lastPoll2 = cellTimeStamp;

            if (cellInfoTypeMethod != null && cellInfoNameMethod != null) {
                readCellInfoType(cellInfo);
            }

            if (cellInfo instanceof CellInfoCdma) {
                CellInfoCdma cell = (CellInfoCdma) cellInfo;
                boolean needLatLon = (cellIndex == 0);  // first cell in the list

                boolean reallyRegistered = cell.isRegistered();

                CellIdentityCdma cellIdentity1 = cell.getCellIdentity();
                if (debug) {
                    Log.i("processCellInfo Cdma" , "CDMA " + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellIdentity1);
                }
                if (debugMenuOn) {
                    writeCellString("// " + "processCellInfo Cdma" + " CDMA " + cellIndex
                            + ((reallyRegistered) ? " (reg " : " (not reg) ")
                            + cellIdentity1 + "\n");
                }
                int systemId = cellIdentity1.getSystemId();
                int networkId = cellIdentity1.getNetworkId();
                int basestationId = cellIdentity1.getBasestationId();
                cdmaLatitude = cellIdentity1.getLatitude();
                cdmaLongitude = cellIdentity1.getLongitude();

                // Integer.MAX_VALUE is the unavailable marker; such ids become 0.
                if (systemId == Integer.MAX_VALUE) {
                    systemId = 0;
                }
                if (networkId == Integer.MAX_VALUE) {
                    networkId = 0;
                }
                if (basestationId == Integer.MAX_VALUE) {
                    basestationId = 0;
                }
                // discard latitude and longitude outside their legal range
                if (cdmaLatitude > (3600 * 360) || cdmaLatitude < -(3600 * 360)) {
                    // 1296000 is 360 * 3600, the same latitude bound setBaseLocation checks.
                    cdmaLatitude = Integer.MAX_VALUE;
                }
                if (cdmaLongitude > (3600 * 720) || cdmaLongitude < -(3600 * 720)) {
                    cdmaLongitude = Integer.MAX_VALUE;
                }

                // A registered cell with any zero id is only logged; an unregistered cell
                // continues even with zero ids.
                if (reallyRegistered
                        && (basestationId == 0 || networkId == 0 || systemId == 0)) {
                    if (debug)
                        Log.e("processCellInfo Cdma", "CDMA:  "
                                + systemId + ":" + networkId + ":" + basestationId);
                } else {

                    // store registered cell information
                    if ((reallyRegistered || needLatLon)) {
                        // Storing a CDMA cell clears the GSM, WCDMA and channel values below, so
                        // lines and rows show one technology.
                        cdmaBaseId = basestationId;
                        cdmaNetworkId = networkId;
                        cdmaSystemId = systemId;
                        if ((cdmaSystemId == 0 && cdmaNetworkId == 0 && cdmaBaseId == 0)) {
                            Log.e("processCellInfo Cdma", "CDMA: "
                                    + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseId);
                        }

                        // clear the GSM, WCDMA and LTE channel and identity values
                        gsmArfcn = -1;
                        gsmBsic = -1;
                        wcdmaUarfcn = -1;
                        gsmCid = 0;
                        gsmLac = 0;
                        wcdmaPsc = -1;

                        lastPhoneType = 2; // TelephonyManager.PHONE_TYPE_CDMA;
                        showLine1(true, lastPhoneType);

                        if (cellWriteEnabled && cellLogStream != null)
                            writeCellRow(UpdateReason.CELLINFO);
                    }

                    // The first cell is looked up with homeMcc and its SID, NID and BID in the
                    // MNC, area and cell slots.
                    if (needLatLon) {
                        requestMmapLocation(homeMcc, cdmaSystemId, cdmaNetworkId, cdmaBaseId, 2);
                    }

                    if (cdmaLatitude != Integer.MAX_VALUE && cdmaLatitude != 0
                            && cdmaLongitude != Integer.MAX_VALUE && cdmaLongitude != 0) {

                        setBaseLocation(cdmaLatitude, cdmaLongitude);
                        showLine6(3);
                        if (cellWriteEnabled && cellLogStream != null)
                            writeCellRow(UpdateReason.CELLINFO);
                    }
                    if (debug) {
                        Log.i("processCellInfo Cdma" , "CDMA " + cellIndex
                                + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                                + systemId + ":" + networkId + ":" + basestationId
                                + " " + baseLat + " " + baseLon);
                    }
                }

                CellSignalStrengthCdma cellSignalStrength
                        = cell.getCellSignalStrength();
                if (debug) {
                    Log.i("processCellInfo Cdma", "CDMA "
                            + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellSignalStrength);
                }
                if (debugMenuOn) {
                    writeCellString("// " + "processCellInfo Cdma" + " CDMA "
                            + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellSignalStrength + "\n");
                }

                cdmaDbm = cellSignalStrength.getCdmaDbm();
                cdmaEcIo = cellSignalStrength.getCdmaEcio();
                evdoDbm = cellSignalStrength.getEvdoDbm();
                evdoEcIo = cellSignalStrength.getEvdoEcio();
                evdoSnr = cellSignalStrength.getEvdoSnr();
                if (reallyRegistered || needLatLon) {
                    if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE) {
                        showLine2(lastPhoneType);
                        if (cellWriteEnabled && cellLogStream != null)
                            writeCellRow(UpdateReason.CELLINFO);
                    } else if (debug) {
                        Log.w("processCellInfo Cdma",
                                "No useful CDMA SIGNAL info cdmaDBm=" + cdmaDbm
                                        + " cdmaEcio=" + cdmaEcIo);
                    }
                    if (evdoDbm <= -120 || evdoDbm == Integer.MAX_VALUE) {
                        // only when no GSM, WCDMA or LTE channel is known
                        if (gsmArfcn < 0 && wcdmaUarfcn < 0 && lteEarfcn < 0) {
                            showLine23();
                        }
                    } else {
                        showLine23();
                        if (cellWriteEnabled && cellLogStream != null)
                            writeCellRow(UpdateReason.CELLINFO);
                    }
                    lteTimingAdvance = -1; // reset
                }
            } else if (cellInfo instanceof CellInfoLte) {
                CellInfoLte cell = (CellInfoLte) cellInfo;
                boolean isFirst = (cellIndex == 0);
                // True only for the second cell in the list; the first two cells may update the
                // labels below.
                boolean isSecond = (cellIndex == 1 && !isFirst);

                boolean reallyRegistered = cell.isRegistered();
                CellIdentityLte cellIdentity1 = cell.getCellIdentity();

                if (debug) {
                    Log.i("processCellInfo Lte", "LTE  " + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellIdentity1);
                }
                if (debugMenuOn) {
                    writeCellString("// " + "processCellInfo Lte" + " LTE   " + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellIdentity1 + "\n");
                }
                int mcc1 = cellIdentity1.getMcc();
                int mnc1 = cellIdentity1.getMnc();
                int tac = cellIdentity1.getTac();
                int id = cellIdentity1.getCi();
                int pci = cellIdentity1.getPci(); // physical cell id, legal 0-503

                // The EARFCN is read only for the stored cell: the public getter from API 24,
                // reflection below it.
                if (reallyRegistered || isFirst) {
                    lteEarfcn = -1;
                    if (Build.VERSION.SDK_INT >= 24) {  // N
                        lteEarfcn = cellIdentity1.getEarfcn();
                    } else if (getEarfcnMethod != null) {
                        try {
                            lteEarfcn = (int) getEarfcnMethod.invoke(cellIdentity1);
                        } catch (Exception e) {  // IllegalAccessException|InvocationTargetException
                            Log.e("processCellInfo Lte", "getEarfcn failed " + cellIdentity1, e);
                        }
                    }
                }
                // An MCC of 0 or the marker becomes -1, and each other id's marker becomes -1.
                if (mcc1 == Integer.MAX_VALUE || mcc1 == 0) {
                    mcc1 = -1;  // undefined MCC becomes -1
                }
                if (mnc1 == Integer.MAX_VALUE) {
                    mnc1 = -1;
                }
                if (tac == Integer.MAX_VALUE) {
                    tac = -1;
                }
                if (id == Integer.MAX_VALUE) {
                    id = -1;
                }
                if (pci == Integer.MAX_VALUE) {
                    pci = -1;
                }
                // A registered cell with a missing id or a PCI outside 0..503 is not stored.
                if (reallyRegistered && (mcc1 == -1 || mnc1 == -1 || tac == -1 || id == -1 || pci < 0 || pci > 503)) {
                    if (debug) {
                        Log.w("processCellInfo Lte", "BAD LTE ID MCC " + mcc1 + " MNC " + mnc1 + " TAC " + tac + " CI "
                                + id + " PCI " + pci + " EARFCN " + lteEarfcn);
                    }
                } else {
                    if (mcc1 != -1 && mnc1 != -1 && tac != -1 && id != -1 ) {
                        if (debug) {
                            Log.i("processCellInfo Lte",
                                    "LTE  " + cellIndex + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                                            + "MCC " + mcc1 + " MNC " + mnc1 + " TAC " + tac + " CI " + id
                                            + " PCI " + pci + " EARFCN " + lteEarfcn);
                        }
                        if (reallyRegistered || isFirst) {
                            cellMcc = mcc1;
                            cellMnc = mnc1;
                            lteTac = tac;
                            cellId = id;
                            ltePci = pci;
                            if (baseFound == false)
                                showLine6(1);
                        }
                        // Only the first cell is sent to MMAP, with TAC and CI in the area and
                        // cell slots.
                        if (isFirst)
                            requestMmapLocation(cellMcc, cellMnc, lteTac, cellId, 4);
                    }
                }
                CellSignalStrengthLte cellSignalStrength
                        = cell.getCellSignalStrength();
                if (debug) {
                    Log.i("processCellInfo Lte", "LTE  "
                            + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellSignalStrength);
                }
                if (debugMenuOn) {
                    writeCellString("// " + "processCellInfo Lte" + " LTE  "
                            + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellSignalStrength + "\n");
                }

                int lteDbm = cellSignalStrength.getDbm();
                if (lteDbm == Integer.MAX_VALUE) {
                    lteDbm = -1;	    // Invalid Signal Strength
                }
                // The public timing advance getter, with MAX_VALUE turned into -1.
                lteTimingAdvance2 = cellSignalStrength.getTimingAdvance();
                if (lteTimingAdvance2 == Integer.MAX_VALUE) {
                    lteTimingAdvance2 = -1;	    // Invalid Timing Advance
                }
                // read hidden LTE signal fields by reflection
                try {
                    if (lteSignalStrengthField != null) {
                        signalStrength = (int) lteSignalStrengthField.get(cellSignalStrength); // SS
                    }
                    if (lteRsrpField != null) {
                        lteRsrp = (int) lteRsrpField.get(cellSignalStrength); //rsrp
                    }
                    if (lteRsrqField != null) {
                        lteRsrq = (int) lteRsrqField.get(cellSignalStrength); // rsrq
                    }
                    if (lteRssnrField != null) {
                        lteRssnr = (int) lteRssnrField.get(cellSignalStrength); // rssnr
                        // Android 10 and later give it in whole dB; the code holds tenths.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && lteRssnr != Integer.MAX_VALUE) lteRssnr *= 10;
                    }
                    if (lteCqiField != null) {
                        lteCqi = (int) lteCqiField.get(cellSignalStrength); // cqi
                    }
                } catch(Exception e) { // IllegalAccessException IllegalArgumentException
                    Log.e("extractSigStrLte", "Fields LTE", e);
                }
                // Android 10 and later keep the RSSI here in dBm; the code reads the 0..31 scale.
                if (signalStrength >= -113 && signalStrength <= -51) signalStrength = (signalStrength + 113) / 2;
                final boolean fieldsAreLegal =
                        !(signalStrength == Integer.MAX_VALUE || signalStrength == 99);
                if (fieldsAreLegal) {
                    if (debug) {
                        if ((signalStrength < 0 || signalStrength > 31))
                            Log.e("extractSigStrLte", "SS " + signalStrength);
                        if ((lteRsrp < -140 || lteRsrp > -44))
                            Log.e("extractSigStrLte", "RSRP " + lteRsrp);
                        if ((lteRsrq < -20 || lteRsrq > -3))
                            Log.e("extractSigStrLte", "RSRQ " + lteRsrq);
                        if ((lteRssnr < -200 || lteRssnr > 300) || (lteCqi < 0 || lteCqi > 15)
                                || (lteTimingAdvance2 < 0 || lteTimingAdvance2 > baseRadius))
                            Log.e("extractSigStrLte", "RSSNR " + lteRssnr + " CQI " + lteCqi
                                    + " TA " + lteTimingAdvance2);
                    }
                }
                // Both MAX_VALUE and 0 end as 99, the unknown strength.
                if (signalStrength == Integer.MAX_VALUE ) {
                    signalStrength = 99;	    // Invalid Signal Strength
                }
                if (signalStrength == 0) {
                    signalStrength = 99;	    // Invalid Signal Strength
                }
                if (lteRsrp == Integer.MAX_VALUE) {
                    lteRsrp = -1;	    // Invalid RSRP Strength
                }
                if (lteRsrq == Integer.MAX_VALUE) {
                    lteRsrq = -1;	    // Invalid RSRQ Strength
                }
                if (lteRssnr == Integer.MAX_VALUE) {
                    lteRssnr = Integer.MAX_VALUE;	    // Invalid RSSNR Strength
                }
                if (lteCqi == Integer.MAX_VALUE) {
                    lteCqi = -1;	    // Invalid CQI value
                }
                if (lteCqi != -1)
                    Log.w("processCellInfo Lte", "CQI: " + lteCqi);

                // Timing advance is applied only for the stored cell: a valid value draws a circle
                // when enabled and is kept for the TA column, otherwise the circle may be cleared
                // and the column becomes -1.
                if (reallyRegistered || isFirst) {
                    String cellid = buildCellId(4);
                    if (lteTimingAdvance2 != -1 && lteTimingAdvance2 != Integer.MAX_VALUE) {
                        if (showTimingAdvance)
                            drawTimingAdvance(true, lteTimingAdvance2, cellid, cellId, 4);
                        lteTimingAdvance = lteTimingAdvance2;
                    } else {
                        drawTimingAdvance(false, lteTimingAdvance2, cellid, cellId, 4);
                        lteTimingAdvance = -1;
                    }
                }

                // Logged whenever the reflected RSRP and the public dBm differ, including when
                // either is -1.
                if (lteRsrp != lteDbm) {
                    Log.w("processCellInfo Lte", "RSRP " + lteRsrp + " Dbm " + lteDbm);
                }

                if (reallyRegistered && (signalStrength == -1 || lteRsrp == -1 || lteRsrq == -1)) {
                    if (debug) {
                        Log.w("processCellInfo Lte", "BAD LTE " + cellIndex
                                + " (reg) " + " SS " + signalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq
                                + " RSSNR " + lteRssnr + " TA " + lteTimingAdvance2);
                    }
                } else {
                    if (debug) {
                        Log.i("processCellInfo Lte", "LTE  " + cellIndex + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                                + "SS " + signalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr
                                + " TA "+ lteTimingAdvance2);
                    }
                }

                // only the first two cells update the labels
                if ((isFirst || isSecond) && signalStrength > 0 && tac > 0 && id > 0) {
                    updateCellLabel();
                    // isImmediate becomes hasCid, so the signal line ends in (A) after a full poll
                    // and (C) after a single-cell update.
                    updateSignalLabel(true, true, isImmediate);
                    if (cellWriteEnabled && cellLogStream != null)
                        writeCellRow(UpdateReason.CELLINFO);
                }
            } else if (cellInfo instanceof CellInfoGsm) {
                CellInfoGsm cell = (CellInfoGsm) cellInfo;
                boolean isFirst = (cellIndex == 0);

                boolean reallyRegistered = cell.isRegistered();
                CellIdentityGsm cellIdentity1 = cell.getCellIdentity();

                if (debug) {
                    Log.i("processCellInfo Gsm", "GSM  " + cellIndex
                            + ((reallyRegistered) ? " (reg " : " (not reg) ")
                            + cellIdentity1);
                }
                if (debugMenuOn) {
                    writeCellString("// " + "processCellInfo Gsm" + " GSM  " + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellIdentity1 + "\n");
                }
                // getArfcn and getBsic need API 24, else they are called by reflection
                int mcc1 = cellIdentity1.getMcc();
                int mnc1 = cellIdentity1.getMnc();
                int cid1 = cellIdentity1.getCid();
                int lac1 = cellIdentity1.getLac();

                if (reallyRegistered || isFirst) { // values checked for legality below
                    // Storing a GSM cell clears the CDMA ids, and the channel values are read
                    // fresh for it.
                    cdmaBaseId = 0;
                    cdmaNetworkId = 0;
                    cdmaSystemId = 0;
                    gsmBsic = -1;
                    gsmArfcn = -1;
                    if (Build.VERSION.SDK_INT >= 24) {  // N
                        gsmArfcn = cellIdentity1.getArfcn();
                        gsmBsic = cellIdentity1.getBsic();
                    } else if (bandMethod != null) {
                        try {
                            gsmArfcn = (int) bandMethod.invoke(cellIdentity1);
                            gsmBsic = (int) getBsicMethod.invoke(cellIdentity1);
                        } catch (Exception e) { //IllegalAccessException|InvocationTargetException
                            Log.e("processCellInfo Gsm", "getArfcn or getBsic failed " + cellIdentity1, e);
                        }
                    }
                }
                if (mcc1 == Integer.MAX_VALUE || mcc1 == 0) {
                    mcc1 = -1; // undefined MCC becomes -1
                }
                if (mnc1 == Integer.MAX_VALUE) {
                    mnc1 = -1; // undefined MNC becomes -1
                }
                if (lac1 == Integer.MAX_VALUE) {
                    lac1 = -1;
                }
                if (cid1 == Integer.MAX_VALUE) {
                    cid1 = -1;
                }
                // A registered cell is rejected when LAC or CID is missing or above 65535.
                if ((reallyRegistered) && (cid1 == -1 || lac1 == -1 || cid1 > 65535 || lac1 > 65535)) {
                    if (debug) {
                        Log.w("processCellInfo Gsm", "BAD GSM" + " MCC " + mcc1 + " MNC " + mnc1
                                + " LAC " + lac1 + " CID " + cid1);
                    }
                } else if (cid1 != -1 && lac1 != -1) {
                    if (debug) {
                        Log.i("processCellInfo Gsm", "GSM  " + cellIndex +
                                ((reallyRegistered) ? " (reg) " : " (not reg) ") +
                                "MCC " + mcc1 + " MNC " + mnc1 + " LAC " + lac1 + " CID " + cid1);
                    }
                    if (reallyRegistered || isFirst) {
                        gsmCid = cid1;
                        cellMcc = mcc1;
                        cellMnc = mnc1;
                        gsmLac = lac1;
                        gsmCid = cid1;
                        wcdmaPsc = -1;
                        lastPhoneType = 1; // TelephonyManager.PHONE_TYPE_GSM;
                        showLine1(true, lastPhoneType);
                        showLine6(1);

                        if (cellWriteEnabled && cellLogStream != null)
                            writeCellRow(UpdateReason.CELLINFO);
                    }
                    // Only the first cell is sent to MMAP, with LAC and CID in the area and cell
                    // slots.
                    if (isFirst)
                        requestMmapLocation(cellMcc, cellMnc, gsmLac, gsmCid, 1);
                }

                CellSignalStrengthGsm cellSignalStrength
                        = cell.getCellSignalStrength();
                if (debug) {
                    Log.i("processCellInfo Gsm", "GSM  " + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellSignalStrength);
                }
                if (debugMenuOn) {
                    writeCellString("// " + "processCellInfo Gsm" + " GSM  " + cellIndex
                            + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                            + cellSignalStrength + "\n");
                }
                // GSM timing advance, read by reflection
                if ((reallyRegistered || isFirst) && gsmTimingAdvanceField != null) {
                    String cellid = buildCellId(1);
                    try {
                        // MAX_VALUE means no timing advance; any other value is also copied into
                        // lteTimingAdvance, the value writeCellRow logs.
                        gsmTimingAdvance = (int) gsmTimingAdvanceField.get(cellSignalStrength);
                        if (gsmTimingAdvance != Integer.MAX_VALUE) {
                            if (showTimingAdvance)
                                drawTimingAdvance(true, gsmTimingAdvance, cellid, gsmCid, 1);
                            Log.e("processCellInfo Gsm", "GSM TimingAdvance " + gsmTimingAdvance);
                            lteTimingAdvance = gsmTimingAdvance;
                        } else {
                            drawTimingAdvance(false, gsmTimingAdvance, cellid, gsmCid, 1);
                            lteTimingAdvance = -1;
                        }
                    } catch (Exception e) {
                        Log.e("processCellInfo Gsm", "mGsmTimingAdvance failed");
                    }
                }

                try {
                    if (gsmSignalField != null) {
                        gsmSignal = (int) gsmSignalField.get(cellSignalStrength); // SS
                    }
                    if (gsmBitErrorField != null) {
                        gsmBer = (int) gsmBitErrorField.get(cellSignalStrength); // bit error rate
                    }
                    if (gsmTimingAdvanceField != null) {
                        gsmTimingAdvance = (int) gsmTimingAdvanceField.get(cellSignalStrength);
                        if (gsmTimingAdvance != Integer.MAX_VALUE)
                            Log.e("extractSigStrGsm", "Gsm Timing Advance " + gsmTimingAdvance);
                    }
                } catch(Exception e) { // IllegalAccessException IllegalArgumentException
                    Log.e("extractSigStrGsm", "Fields GSM", e);
                }
                // Android 10 and later give the RSSI in dBm; the code reads the 0..31 scale.
                if (gsmSignal >= -113 && gsmSignal <= -51) gsmSignal = (gsmSignal + 113) / 2;
                // The marker and any value still negative after the conversion become 99.
                if (gsmSignal == Integer.MAX_VALUE || gsmSignal < 0)
                    gsmSignal = 99;	    // Invalid Signal Strength
                if (gsmBer == Integer.MAX_VALUE || gsmBer < 0)
                    gsmBer = 99;	    // Invalid bit error rate

                if (reallyRegistered || isFirst) {
                    if ((gsmSignal != 99) || (gsmBer != 99 && gsmBer != 0)) {
                        showLine2(lastPhoneType);
                        if (cellWriteEnabled && cellLogStream != null)
                            writeCellRow(UpdateReason.CELLINFO);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= 18) {
                if (cellInfo instanceof CellInfoWcdma) {
                    CellInfoWcdma cell = null;
                    if (Build.VERSION.SDK_INT >= 18) {
                        cell = (CellInfoWcdma) cellInfo;
                        boolean isFirst = (cellIndex == 0);

                        boolean reallyRegistered = cell.isRegistered();
                        CellIdentityWcdma cellIdentity1 = cell.getCellIdentity();

                        if (debug) {
                            Log.i("processCellInfo Wcdma", "WCDMA " + cellIndex
                                    + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                                    + cellIdentity1);
                        }
                        if (debugMenuOn) {
                            writeCellString("// " + "processCellInfo Wcdma" + " WCDMA " + cellIndex
                                    + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                                    + cellIdentity1 + "\n");
                        }

                        int mcc1 = cellIdentity1.getMcc();
                        int mnc1 = cellIdentity1.getMnc();
                        int cid1 = cellIdentity1.getCid();
                        int lac1 = cellIdentity1.getLac();
                        int psc = cellIdentity1.getPsc();

                        // Storing a WCDMA cell clears the logged timing advance and reads the
                        // UARFCN fresh.
                        if (reallyRegistered || isFirst) { // values checked for legality below
                            wcdmaUarfcn = -1;
                            lteTimingAdvance = -1; // WCDMA has no timing advance in use
                            if (Build.VERSION.SDK_INT >= 24) {  // N
                                wcdmaUarfcn = cellIdentity1.getUarfcn();
                            } else if (getUarfcnMethod != null) {
                                try {
                                    wcdmaUarfcn = (int) getUarfcnMethod.invoke(cellIdentity1);
                                } catch (Exception e) {  // IllegalAccessException|InvocationTargetException
                                    Log.e("processCellInfo Wcdma", "getUarfcn failed " + cellIdentity1, e);
                                }
                            }
                        }

                        if (mcc1 == Integer.MAX_VALUE || mcc1 == 0) {
                            mcc1 = -1; // undefined MCC becomes -1
                        }
                        if (mnc1 == Integer.MAX_VALUE) {
                            mnc1 = -1; // undefined MNC becomes -1
                        }
                        if (lac1 == Integer.MAX_VALUE) {
                            lac1 = -1;
                        }
                        if (cid1 == Integer.MAX_VALUE) {
                            cid1 = -1;
                        }
                        if (psc == Integer.MAX_VALUE) {
                            psc = -1;
                        }
                        // A registered cell is rejected when LAC or CID is missing or the PSC lies
                        // outside 0..511.
                        if (reallyRegistered && (cid1 == -1 || lac1 == -1 || psc < 0 || psc > 511)) {
                            if (debug) {
                                Log.w("processCellInfo Wcdma", "BAD WCDMA "
                                        + " LAC " + lac1 + " CID " + cid1 + " PSC " + psc);
                            }
                        } else if (cid1 != -1 && lac1 != -1  && psc != -1) {
                            if (debug) {
                                Log.i("processCellInfo Wcdma", "WCDMA " + cellIndex +
                                        ((reallyRegistered) ? " (reg) " : " (not reg) ") +
                                        " LAC " + lac1 + " CID " + cid1 + " PSC " + psc);
                            }
                            if (reallyRegistered || isFirst) {
                                gsmCid = cid1;
                                cellMcc = mcc1;
                                cellMnc = mnc1;
                                gsmLac = lac1;
                                gsmCid = cid1;
                                // The GSM branch sets wcdmaPsc to -1.
                                wcdmaPsc = psc;
                                lastPhoneType = 1; // TelephonyManager.PHONE_TYPE_GSM;
                                cdmaBaseId = 0;
                                cdmaNetworkId = 0;
                                cdmaSystemId = 0;
                                showLine1(true, lastPhoneType);
                                showLine6(1);

                                if (cellWriteEnabled && cellLogStream != null)
                                    writeCellRow(UpdateReason.CELLINFO);
                            }
                            if (isFirst) {
                                requestMmapLocation(cellMcc, cellMnc, gsmLac, gsmCid, 1);
                            }
                        }
                        CellSignalStrengthWcdma cellSignalStrength
                                = cell.getCellSignalStrength();
                        if (debug) {
                            Log.i("processCellInfo Wcdma", "WCDMA " + cellIndex
                                    + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                                    + cellSignalStrength);
                        }
                        if (debugMenuOn) {
                            writeCellString("// " + "processCellInfo Wcdma" + " WCDMA " + cellIndex
                                    + ((reallyRegistered) ? " (reg) " : " (not reg) ")
                                    + cellSignalStrength + "\n");
                        }

                        try {
                            if (wcdmaSignalField != null) {
                                gsmSignal = (int) wcdmaSignalField.get(cellSignalStrength); // SS
                            }
                            if (wcdmaBitErrorField != null) {
                                gsmBer = (int) wcdmaBitErrorField.get(cellSignalStrength); // bit error rate
                            }
                        } catch (Exception e) { // IllegalAccessException IllegalArgumentException
                            Log.e("extractSigStrWcdma", "Fields WCDMA", e);
                        }
                        // Android 10 and later give the RSSI in dBm; the code reads the 0..31 scale.
                        if (gsmSignal >= -113 && gsmSignal <= -51) gsmSignal = (gsmSignal + 113) / 2;
                        if (gsmSignal == Integer.MAX_VALUE || gsmSignal < 0)
                            gsmSignal = 99;    // Invalid Signal Strength
                        if (gsmBer == Integer.MAX_VALUE || gsmBer < 0)
                            gsmBer = 99;    // Invalid bit error rate

                        if (reallyRegistered  || isFirst) {
                            if ((gsmSignal != 99) || (gsmBer != 99 && gsmBer != 0)) {
                                showLine2(lastPhoneType);
                                if (cellWriteEnabled && cellLogStream != null)
                                    writeCellRow(UpdateReason.CELLINFO);
                            }
                            // Cleared so the LTE signal line stops showing a timing advance.
                            lteTimingAdvance2 = -1; // no Lte or Gsm Timing Advance
                        }
                    }
                }
            } else { // unknown cell type below API 18
                lastPhoneType = 0;
                Log.e("processCellInfos", "CellInfo is class " + cellInfo.getClass());
                Log.e("processCellInfos", "CellInfo " + cellIndex
                        + ((isReg) ? " (reg) " : " (not reg) ") + cellInfo);
                gsmCid = 0;
                gsmLac = 0;
                wcdmaPsc = -1;
                cdmaBaseId = 0;
                cdmaNetworkId = 0;
                cdmaSystemId = 0;
                if(debug) writeCellString("// ERROR: processCellInfos " + cellInfo + "\n");
            }
            ++cellIndex;
        }
        // Debug-only summary of how many cells claimed to be registered.
        if (debug) {
            if (numregistered == 0)
                Log.i("processCellInfos", "No registered cells");
            if (numregistered > 2) {
                Log.e("processCellInfos", "More than two registered cells " + numregistered + " ?");
            } else if (numregistered > 1)
                Log.i("processCellInfos", "Two registered cells");
        }
    }

    /**
     * Converts the time stamp type through the two reflected methods and returns its name, or null
     * when either invoke fails.
     */
    private String readCellInfoType(CellInfo cellinfo)
    {
        String s = null;
        String s1;
        try
        {
            Integer integer = (Integer)cellInfoTypeMethod.invoke(cellinfo, new Object[0]);
            s1 = (String)cellInfoNameMethod.invoke(cellinfo, new Object[] {
                integer
            });
        }
        catch (Exception e1)
        {
            Log.e("getTimeStampType", "Exception", e1);
            return s;
        }
        return s1;
    }

    final void setBaseLocation(int bsLat, int bsLon)
    {
        baseFixed = false;
        baseFromTable = false;
        baseFound = false;
        // Coordinates are in quarter arc-seconds; out-of-range values and a latitude of 0 are
        // corrected or looked up
        if(bsLat == 0 || bsLat < -1296000 || bsLat > 1296000 || bsLon < -2592000 || bsLon > 2592000)
        {
            // 0 or the unavailable marker means no coordinate was broadcast. The position is then
            // looked up by SID/NID/BID, which needs all three to be positive. A baseStationCount
            // of 0, or -1 while the table is not loaded yet, skips the table.
            if(bsLat == 0 || bsLat == 0x7fffffff)
            {
                if(baseStationCount > 0 && cdmaSystemId > 0 && cdmaNetworkId > 0 && cdmaBaseId > 0)
                {
                    Pair pair = baseStationLoader.lookupPosition(cdmaSystemId, cdmaNetworkId, cdmaBaseId);
                    baseLat = ((Double)pair.first).doubleValue();
                    baseLon = ((Double)pair.second).doubleValue();
                    // A table entry of 0,0 counts as not found.
                    if(baseLat != 0.0D && baseLon != 0.0D)
                    {
                        baseFromTable = true;
                        baseFound = true;
                    }
                }
            } else
            if(latitude != 0.0D && longitude != 0.0D)
            {
                double d = latitude;
                double d2 = longitude;
                double d3;
                double d4;
                int i1;
                int j1;
                Pair pair2;
                int scaledLat;
                int scaledLon;
                if(bsLat != 0 && (d != 0.0D || d2 != 0.0D))
                {
                    scaledLat = roundScaled(d);
                    scaledLon = roundScaled(d2);
                    // The low 16 bits of bsLat supply the latitude and its high 16 bits the
                    // longitude, each placed next to the scaled current coordinate. E.g. at 40.0
                    // (scaled 576000, 0x8CA00), a low half of 0xCA10 gives 0x8CA10 = 576016, which
                    // intToDecimal turns into 40.001111.
                    i1 = unwrapCellId(scaledLat, bsLat & 0xffff);
                    j1 = unwrapCellId(scaledLon, bsLat >>> 16);
                    if(debug)
                        Log.w("sgxLocationFix", (new StringBuilder()).append("Corrected bsLat ").append(i1).append("  corrected bsLon ").append(j1).toString());
                    pair2 = Pair.create(Integer.valueOf(i1), Integer.valueOf(j1));
                } else
                {
                    pair2 = Pair.create(Integer.valueOf(0), Integer.valueOf(0));
                }
                i1 = ((Integer)pair2.first).intValue();
                j1 = ((Integer)pair2.second).intValue();
                d3 = intToDecimal(i1);
                d4 = intToDecimal(j1);
                baseLat = d3;
                baseLon = d4;
                baseFixed = true;
                baseFound = true;
                if(debug)
                    Log.w("convertLatLong", (new StringBuilder()).append("bsLat/bsLon Adjusted ").append(i1).append(" ").append(j1).append(" => ").append(d3).append(" ").append(d4).toString());
            }
        } else
        {
            // In-range values convert directly, e.g. 576000 gives 40.0.
            baseLat = intToDecimal(bsLat);
            baseLon = intToDecimal(bsLon);
            baseFound = true;
        }
    }

    /**
     * Reads LTE values from a SignalStrength through the reflected methods and normalises them
     * like processCellInfos: dBm RSSI to 0..31, RSSNR to tenths from Android 10, markers to 99 or
     * -1. A method that failed to load leaves its field unchanged.
     */
    final void updateSignalStrength(SignalStrength sigStr)
    {
        try
        {
            if(lteSignalStrengthMethod != null)
                signalStrength = ((Integer)lteSignalStrengthMethod.invoke(sigStr, new Object[0])).intValue();
            if(lteRsrpMethod != null)
                lteRsrp = ((Integer)lteRsrpMethod.invoke(sigStr, new Object[0])).intValue();
            if(lteRsrqMethod != null)
                lteRsrq = ((Integer)lteRsrqMethod.invoke(sigStr, new Object[0])).intValue();
            if(lteRssnrMethod != null)
                lteRssnr = ((Integer)lteRssnrMethod.invoke(sigStr, new Object[0])).intValue();
            // Android 10 and later give the RSSNR in whole dB; the code holds tenths.
            if(lteRssnrMethod != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && lteRssnr != 0x7fffffff)
                lteRssnr *= 10;
            if(lteCqiMethod != null)
                lteCqi = ((Integer)lteCqiMethod.invoke(sigStr, new Object[0])).intValue();
            // The TD-SCDMA reading is only logged.
            if(tdScdmaDbmMethod != null)
            {
                int i1 = ((Integer)tdScdmaDbmMethod.invoke(sigStr, new Object[0])).intValue();
                if(i1 != 0x7fffffff && debug)
                    Log.w("extractSigStrLteSS", (new StringBuilder()).append("TD-SCDMA Dbm ").append(i1).toString());
            }
        }
        catch(Exception exception)
        {
            Log.e("extractSigStrLteSS", "Exception", exception);
        }
        // Android 10 and later give the RSSI in dBm; the code reads the 0..31 scale.
        if(signalStrength >= -113 && signalStrength <= -51)
            signalStrength = (signalStrength + 113) / 2;
        if(signalStrength != 99 && signalStrength != 0x7fffffff && debug)
        {
            if(signalStrength < 0 || signalStrength > 31)
                Log.e("extractSigStrLteSS", (new StringBuilder()).append("SS ").append(signalStrength).toString());
            if(lteRsrp < -140 || lteRsrp > -44)
                Log.e("extractSigStrLteSS", (new StringBuilder()).append("RSRP ").append(lteRsrp).toString());
            if(lteRsrq < -20 || lteRsrq > -3)
                Log.e("extractSigStrLteSS", (new StringBuilder()).append("RSRQ ").append(lteRsrq).toString());
            if(lteRssnr < -200 || lteRssnr > 300)
                Log.e("extractSigStrLteSS", (new StringBuilder()).append("RSSNR ").append(lteRssnr).toString());
            if(lteCqi < 0 || lteCqi > 15)
                Log.e("extractSigStrLteSS", (new StringBuilder()).append("CQI ").append(lteCqi).toString());
        }
        if(debug && (lteSignalStrengthMethod == null || lteRsrpMethod == null || lteRsrqMethod == null || lteRssnrMethod == null || lteCqiMethod == null))
            Log.w("extractSigStrLteSS", "missing methods");
        if(signalStrength != 99 && signalStrength != 0x7fffffff && lteRsrp != 0x7fffffff && lteRsrq != 0x7fffffff && debug)
            if(lteRssnr < -200 || lteRssnr > 300)
                Log.e("extractSigStrLteSS", (new StringBuilder()).append("SS: ").append(signalStrength).append(" RSRP: ").append(lteRsrp).append(" RSRQ: ").append(lteRsrq).append(" RSSNR: ").append(lteRssnr).append(" CQI: ").append(lteCqi).toString());
            else
                Log.i("extractSigStrLteSS", (new StringBuilder()).append("SS: ").append(signalStrength).append(" RSRP: ").append(lteRsrp).append(" RSRQ: ").append(lteRsrq).append(" RSSNR: ").append(lteRssnr).append(" CQI: ").append(lteCqi).toString());
        if(signalStrength == 0x7fffffff || signalStrength == 0)
            signalStrength = 99;
        if(lteRsrp == 0x7fffffff)
            lteRsrp = -1;
        if(lteRsrq == 0x7fffffff)
            lteRsrq = -1;
        if(lteRssnr == 0x7fffffff)
            lteRssnr = 0x7fffffff;
        if(lteCqi == 0x7fffffff)
            lteCqi = -1;
    }

    /**
     * Formats a position with five decimals each, separated by a space.
     */
    String formatLatLon(double d, double d2)
    {
        return (new StringBuilder()).append(latFormat.format(d)).append(" ").append(lonFormat.format(d2)).toString();
    }

    /**
     * Last known GPS fix, or null without permission; used to prefix the status listener lines.
     */
    final Location getGpsLocation()
    {
        Location location = null;
        if(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0)
            location = locationManager.getLastKnownLocation("gps");
        else
            Log.e("CellTracker", "ACCESS_FINE_LOCATION permission not granted");
        return location;
    }

    /**
     * With displayFreshValue it rebuilds the identity text for the phone type and keeps it in
     * line1Text; otherwise it reuses the kept text. Either way the CSV line count and a spinner
     * frame are appended, so every fix refreshes the count.
     */
    void showLine1(boolean displayFreshValue, int currentPhoneType)
    {
        int baseId = -1;
        StringBuilder stringbuilder = new StringBuilder(64);
        if(displayFreshValue)
        {
            switch(currentPhoneType)
            {
            case TelephonyManager.PHONE_TYPE_NONE:
                stringbuilder.append("NONE - no radio?");
                break;

            case TelephonyManager.PHONE_TYPE_GSM:
                stringbuilder.append("GSM  ");
                if(gsmLac > 0 && gsmCid > 0)
                {
                    if(homeMcc > 0 && homeMnc > 0)
                    {
                        stringbuilder.append(homeMcc);
                        stringbuilder.append(":");
                        stringbuilder.append(homeMnc);
                        stringbuilder.append(" ");
                    }
                    stringbuilder.append(gsmLac);
                    stringbuilder.append(":");
                    stringbuilder.append(gsmCid);
                    baseId = gsmCid;
                    // The PSC is appended only for a WCDMA cell, since the GSM branch sets
                    // wcdmaPsc to -1.
                    if(wcdmaPsc >= 0 && wcdmaPsc != 0x7fffffff)
                    {
                        stringbuilder.append(":");
                        stringbuilder.append(wcdmaPsc);
                    }
                } else
                {
                    if(debug)
                        Log.w("showLine1", (new StringBuilder()).append("GSM: ").append(homeMcc).append(":").append(homeMnc).append(" ").append(gsmLac).append(":").append(gsmCid).toString());
                    stringbuilder.append("N/A");
                }
                break;

            case TelephonyManager.PHONE_TYPE_CDMA:
                stringbuilder.append("CDMA ");
                if(cdmaSystemId > 0 && cdmaNetworkId > 0 && cdmaBaseId > 0)
                {
                    stringbuilder.append(cdmaSystemId);
                    stringbuilder.append(":");
                    stringbuilder.append(cdmaNetworkId);
                    stringbuilder.append(":");
                    stringbuilder.append(cdmaBaseId);
                    // Ids below 1000 get a space so the hex suffix lines up.
                    if(cdmaBaseId < 1000)
                        stringbuilder.append(" ");
                    baseId = cdmaBaseId;
                } else
                {
                    if(debug)
                        Log.w("showLine1", (new StringBuilder()).append("CDMA: ").append(cdmaSystemId).append(":").append(cdmaNetworkId).append(":").append(cdmaBaseId).toString());
                    stringbuilder.append("N/A");
                }
                break;

            case TelephonyManager.PHONE_TYPE_SIP:
                stringbuilder.append("SIP  ");
                break;

            default:
                stringbuilder.append("PhoneType ");
                stringbuilder.append(phoneType);
                break;
            }
            // E.g. id 255 gives FF, padded with one 0 to 0x0FF, and 0x1A3 gives 0x01A3; four or
            // more digits are not padded.
            if(baseId != -1)
            {
                String s = Integer.toHexString(baseId).toUpperCase(Locale.US);
                String s1;
                if(s.length() < 4)
                    s1 = (new StringBuilder()).append("0x0").append(s).toString();
                else
                    s1 = (new StringBuilder()).append("0x").append(s).toString();
                stringbuilder.append(" (");
                stringbuilder.append(s1);
                stringbuilder.append(") ");
                if(sectorDigit >= 0 && sectorDigit <= 3)
                    stringbuilder.append(compassLabels[sectorDigit]);
                else
                    stringbuilder.append("  ");
                stringbuilder.append(" ");
                if(lrIndicator >= -1 && lrIndicator <= 1)
                    stringbuilder.append(sideLabels[lrIndicator + 1]);
                else
                    stringbuilder.append(" ");
            }
            line1Text = stringbuilder.toString();
        } else
        {
            stringbuilder.append(line1Text);
        }
        String s2 = stringbuilder.append(" (").append(cellLineCount).append(")").append(spinChars[line1Spin++ & 3]).toString();
        line1View.setText(s2);
        if(displayFreshValue)
            if(debug)
                Log.d("Line 1", s2);
    }

    void showLine2(int currentPhoneType)
    {
        StringBuilder stringbuilder = new StringBuilder(64);
        switch(currentPhoneType)
        {
        case TelephonyManager.PHONE_TYPE_NONE:
            stringbuilder.append("NONE - no radio?");
            break;

        case TelephonyManager.PHONE_TYPE_GSM:
            stringbuilder.append("GSM  ");
            int dBm = -120;
            if(gsmSignal != 99 || gsmBer != 99 && gsmBer != 0)
            {
                // ASU to dBm: 14 gives 2 * 14 - 113 = -85; with only BER known, -120 is shown.
                if(gsmSignal != 99)
                    dBm = (gsmSignal * 2) - 113;
                stringbuilder.append("dBm ");
                stringbuilder.append(dBm);
                stringbuilder.append(" BER ");
                stringbuilder.append(gsmBer);
            } else
            {
                stringbuilder.append("N/A");
            }
            break;

        case TelephonyManager.PHONE_TYPE_CDMA:
            stringbuilder.append("CDMA ");
            if(cdmaDbm > -120 || cdmaEcIo > -160)
            {
                stringbuilder.append("dBm ");
                if(cdmaDbm > -100)
                    stringbuilder.append(" ");
                stringbuilder.append(cdmaDbm);
                stringbuilder.append(" EcIo ");
                // EcIo is kept in tenths: -75 shows as -7.5 and -80 as -8.
                if(isWholeNumber(cdmaEcIo / 10D))
                    stringbuilder.append((int)(cdmaEcIo / 10D));
                else
                    stringbuilder.append(cdmaEcIo / 10D);
            } else
            {
                stringbuilder.append("N/A");
            }
            break;

        case TelephonyManager.PHONE_TYPE_SIP:
            stringbuilder.append("SIP  ");
            break;

        default:
            stringbuilder.append("PhoneType ");
            stringbuilder.append(phoneType);
            break;
        }
        String s = stringbuilder.append(spinChars[line2Tick++ & 3]).toString();
        line2View.setText(s);
        line23Text = s;
    }

    /**
     * Shows the first known of EARFCN, UARFCN, ARFCN with BSIC and EVDO signal, then the network
     * type name.
     */
    final void showLine23()
    {
        StringBuilder stringbuilder = new StringBuilder(64);
        if(lteEarfcn >= 0)
        {
            stringbuilder.append("LTE EARFCN ");
            stringbuilder.append(lteEarfcn);
            stringbuilder.append(" ");
        } else
        if(wcdmaUarfcn >= 0)
        {
            stringbuilder.append("WCDMA UARFCN ");
            stringbuilder.append(wcdmaUarfcn);
            stringbuilder.append(" ");
        } else
        if(gsmArfcn >= 0 && gsmBsic >= 0)
        {
            stringbuilder.append("GSM ARFCN ");
            stringbuilder.append(gsmArfcn);
            stringbuilder.append(" BSIC ");
            stringbuilder.append(gsmBsic);
            stringbuilder.append(" ");
        } else
        if(evdoDbm > -120 && evdoDbm != 0x7fffffff)
        {
            stringbuilder.append("EvDo dBm ");
            if(evdoDbm > -100)
                stringbuilder.append(" ");
            stringbuilder.append(evdoDbm);
            stringbuilder.append(" ");
            if(evdoEcIo != -1)
            {
                stringbuilder.append("EcIo ");
                stringbuilder.append(evdoEcIo);
                stringbuilder.append(" ");
            }
            stringbuilder.append("SNR ");
            if(evdoSnr >= 0)
                stringbuilder.append(" ");
            stringbuilder.append(evdoSnr);
            stringbuilder.append(" ");
        } else
        {
            stringbuilder.append("EVDo N/A --- ");
        }
        stringbuilder.append(networkTypeName(networkType));
        if(debug)
        {
            stringbuilder.append(" ");
            stringbuilder.append(cellCodeE);
            stringbuilder.append(cellCodeA);
            stringbuilder.append(" ");
            stringbuilder.append(cellCodeF);
            stringbuilder.append(cellCodeB);
            stringbuilder.append(" ");
            stringbuilder.append(cellCodeG);
            stringbuilder.append(cellCodeC);
            stringbuilder.append(" ");
            stringbuilder.append(cellCodeH);
            stringbuilder.append(cellCodeD);
        }
        String s = stringbuilder.append(spinChars[line23Tick++ & 3]).toString();
        line23View.setText(s);
        if(debug)
            Log.d("Line 2 & 3", (new StringBuilder()).append(line23Text).append(" ").append(s).toString());
        line23Text = "";
    }

    /**
     * Accuracy is right-aligned in three characters (7 shows as "  7"), and GPS or fused fixes add
     * speed and azimuth. Satellite counts follow once there is accuracy text. Without fresh values
     * the kept text is reused, as the status listener does.
     */
    void showLine45(boolean displayFreshValue)
    {
        StringBuilder stringbuilder = new StringBuilder(64);
        if(displayFreshValue)
        {
            int i1 = (int)accuracy2;
            stringbuilder.append("acc ");
            if(i1 < 10)
                stringbuilder.append("  ");
            else
            if(i1 < 100)
                stringbuilder.append(" ");
            stringbuilder.append(i1);
            if(usingGps || usingFused)
            {
                stringbuilder.append(" vel ");
                stringbuilder.append(speedFormat.format(speed));
                int j1 = (int)azimuth;
                stringbuilder.append(" azi ");
                if(j1 < 10)
                    stringbuilder.append("  ");
                else
                if(j1 < 100)
                    stringbuilder.append(" ");
                stringbuilder.append(j1);
            }
            line4Text = stringbuilder.toString();
        } else
        {
            stringbuilder.append(line4Text);
        }
        if(line4Text.length() > 0 && (satellitesInView > 0 || satellitesUsed > 0))
        {
            stringbuilder.append(" Sat ");
            stringbuilder.append(satellitesUsed);
            stringbuilder.append("/");
            stringbuilder.append(satellitesInView);
        }
        String s = stringbuilder.append(spinChars[line45Tick++ & 3]).toString();
        line45View.setText(s);
        if(displayFreshValue)
        {
            if(debug)
            {
                StringBuilder stringbuilder1 = (new StringBuilder()).append(s).append(" (dR ");
                int k1 = (int)distanceMoved;
                String s1 = stringbuilder1.append(k1).append(")").toString();
                Log.d("Line 4 & 5", (new StringBuilder()).append(lastDisplayed).append(" ").append(s1).toString());
            }
        }
        lastDisplayed = "";
    }

    /**
     * Type 1 shows the operator codes and name; types 2 and 3 show the base position with distance
     * and direction from a GPS or fused fix, or N/A, or the raw hex of an unusable broadcast
     * position.
     */
    private void showLine6(int currentPhoneType)
    {
        double d = 0.0D;
        StringBuilder stringbuilder = new StringBuilder(64);
        switch(currentPhoneType)
        {
        case 1:
            if(homeMcc >= 0 && homeMnc >= 0)
                if(networkOperator.length() > 3)
                {
                    stringbuilder.append("MCC:MNC ");
                    stringbuilder.append(homeMcc);
                    stringbuilder.append(":");
                    stringbuilder.append(homeMnc);
                } else
                {
                    stringbuilder.append("NetworkOperator ");
                    stringbuilder.append(networkOperator);
                }
            else
            {
                stringbuilder.append("NetworkOperator ");
                stringbuilder.append(networkOperator);
            }
            stringbuilder.append(" ");
            stringbuilder.append(networkOperatorName);
            break;

        case 2:
        case 3:
            if(baseFound)
            {
                stringbuilder.append("BASE ");
                stringbuilder.append(latFormat.format(baseLat));
                stringbuilder.append(" ");
                stringbuilder.append(lonFormat.format(baseLon));
                if(latitude != 0.0D && longitude != 0.0D && (usingGps || usingFused))
                {
                    int l1 = (int)distanceMeters(latitude, longitude, baseLat, baseLon);
                    double d1 = latitude;
                    double d2 = longitude;
                    double d3 = baseLat;
                    double d4 = baseLon;
                    // Nine entries, so a bearing that rounds up past NW lands on the second N.
                    String as[] = {
                        "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"
                    };
                    float af[] = new float[2];
                    android.location.Location.distanceBetween(d1, d2, d3, d4, af);
                    float f2 = af[1];
                    if(f2 < 0.0F)
                        d = 360F;
                    // Negative bearings get 360 added, then +22.5 and /45 pick the sector. E.g.
                    // -100 gives 260, (260 + 22.5) / 45 = 6.3, index 6, W; 350 gives 8.3, index 8,
                    // N.
                    String s2 = as[(int)(((double)(f2 + (float)d) + 22.5D) / 45D)];
                    stringbuilder.append(" d ");
                    stringbuilder.append(l1);
                    stringbuilder.append(" ");
                    stringbuilder.append(s2);
                }
                if(baseFixed)
                    stringbuilder.append(" (FXD)");
                if(baseFromTable)
                    stringbuilder.append(" (TBL)");
            } else
            if((cdmaLatitude == 0 || cdmaLatitude == 0x7fffffff) && (cdmaLongitude == 0 || cdmaLongitude == 0x7fffffff))
            {
                stringbuilder.append("BASE ");
                stringbuilder.append("N/A");
            } else
            {
                stringbuilder.append("BAD ");
                stringbuilder.append("(LAT ");
                stringbuilder.append(Integer.toHexString(cdmaLatitude).toUpperCase(Locale.US));
                stringbuilder.append(" LONG ");
                stringbuilder.append(Integer.toHexString(cdmaLongitude).toUpperCase(Locale.US));
                stringbuilder.append(")");
            }
            break;
        }
        String s1 = stringbuilder.append(spinChars[line6Tick++ & 3]).toString();
        line6View.setText(s1);
        if(debug)
        {
            if(currentPhoneType == 2)
            {
                StringBuilder stringbuilder1 = (new StringBuilder()).append(s1).append(" (Lat/Lon Raw ");
                int i1 = cdmaLatitude;
                StringBuilder stringbuilder2 = stringbuilder1.append(i1).append(" ");
                int j1 = cdmaLongitude;
                s1 = stringbuilder2.append(j1).append(")").toString();
            }
            Log.d("Line 6", s1);
        }
    }

    /**
     * Code 0 shows the MMAP position and accuracy, but returns without touching the line when that
     * position is 0,0; other codes show their status name and the cell that was asked for.
     */
    private void showLine7(int mmapCode, int currentPhoneType)
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("MMAP ");
        if(mmapCode == 0)
        {
            if(gpsLatitude == 0.0D && gpsLongitude == 0.0D)
                return;
            stringbuilder.append(latFormat.format(gpsLatitude));
            stringbuilder.append(" ");
            stringbuilder.append(lonFormat.format(gpsLongitude));
            stringbuilder.append(" s ");
            stringbuilder.append(accuracy);
        } else
        {
            // Codes outside 0..9 print the number twice instead of a name.
            if(mmapCode >= 0 && mmapCode <= 9)
                stringbuilder.append(statusNames[mmapCode]);
            else
                stringbuilder.append(mmapCode).append(" (").append(mmapCode).append(")");
            stringbuilder.append(" for ");
            switch(currentPhoneType)
            {
            case 1:
                stringbuilder.append("GSM ");
                if(cellMcc > 0)
                {
                    if(cellMnc > 0)
                    {
                        stringbuilder.append(cellMcc);
                        stringbuilder.append(":");
                        stringbuilder.append(cellMnc);
                        stringbuilder.append(" ");
                    }
                }
                stringbuilder.append(gsmLac);
                stringbuilder.append(":");
                stringbuilder.append(gsmCid);
                break;

            case 2:
                stringbuilder.append("CDMA ");
                stringbuilder.append(cdmaSystemId);
                stringbuilder.append(":");
                stringbuilder.append(cdmaNetworkId);
                stringbuilder.append(":");
                stringbuilder.append(cdmaBaseId);
                break;

            case 4:
                stringbuilder.append("LTE ");
                if(cellMcc > 0)
                {
                    if(cellMnc > 0)
                    {
                        stringbuilder.append(cellMcc);
                        stringbuilder.append(":");
                        stringbuilder.append(cellMnc);
                        stringbuilder.append(" ");
                    }
                }
                stringbuilder.append(lteTac);
                stringbuilder.append(":");
                stringbuilder.append(cellId);
                break;
            }
        }
        String s = stringbuilder.append(spinChars[line7Tick++ & 3]).toString();
        line7View.setText(s);
        if(debug)
        {
            if(mmapCode == 0)
            {
                switch(currentPhoneType)
                {
                case 1:
                    if(gsmLac != 0 && gsmCid != 0)
                        s = (new StringBuilder()).append(s).append(" GSM: ").append(homeMcc).append(":").append(homeMnc).append(" ").append(gsmLac).append(":").append(gsmCid).toString();
                    else
                        s = (new StringBuilder()).append(s).append(" LTE: ").append(homeMcc).append(":").append(homeMnc).append(" ").append(lteTac).append(":").append(cellId).toString();
                    break;

                case 2:
                    s = (new StringBuilder()).append(s).append(" CDMA: ").append(cdmaSystemId).append(":").append(cdmaNetworkId).append(":").append(cdmaBaseId).toString();
                    break;

                case 3:
                default:
                    break;

                case 4:
                    s = (new StringBuilder()).append(s).append(" LTE: ").append(homeMcc).append(":").append(homeMnc).append(" ").append(lteTac).append(":").append(cellId).toString();
                    break;
                }
            } else
            {
                s = (new StringBuilder()).append(s).append("mmapCode ").append(mmapCode).toString();
            }
            Log.d("Line 7", s);
        }
    }

    /**
     * A public address shorter than 16 characters, such as a dotted IPv4 address, is shown after
     * the local one; otherwise home MCC:MNC follows, plus the SIM codes when they differ.
     */
    private void updateIpLabel () {
        StringBuilder ipInfoB = new StringBuilder("IP ");
        if (localIp != null) {
            ipInfoB.append(localIp);
        }
        if (ipInfo != null && ipInfo.length() < 16) {
            ipInfoB.append(" ");
            ipInfoB.append(ipInfo);
            final int length = ipInfoB.length();
            if (ipInfoB.charAt(length-1) == '\n') {
                ipInfoB.deleteCharAt(length-1); // trailing newline
            }
        } else {
            ipInfoB.append(" MCC:MNC ");
            ipInfoB.append(homeMcc);
            ipInfoB.append(":");
            ipInfoB.append(homeMnc);
            if (simMcc != homeMcc || simMnc != homeMnc) {
                ipInfoB.append(" ");
                ipInfoB.append(simMcc);
                ipInfoB.append(":");
                ipInfoB.append(simMnc);
                ipInfoB.append(" (SIM)");
            }
        }
        ipInfoB.append(spinChars[(ipSpinnerIndex++) &3]);
        TextView textView3 = ipLabel;
        final String line = ipInfoB.toString();
        textView3.setText(line);
    }

    final void updateCellLabel() {
        String line;
        StringBuilder sbuf10 = new StringBuilder(64);
        if (lteTac > 0 && cellId > 0 && signalStrength > 0) {
            sbuf10.append("LTE ").append(cellMcc).append(":").append(cellMnc);
            sbuf10.append(" ").append(lteTac).append(":").append(cellId);
            sbuf10.append(" (0x").append(Integer.toHexString(cellId).toUpperCase(Locale.US)).append(")");
            sbuf10.append(" ").append(ltePci);
            classifyOperator(cdmaSystemId);
            // For the first operator flag the compact form from compactCellId is appended when it
            // is valid.
            if (isVerizon) {
                final int vcell = compactCellId(cellId);
                if (vcell > 0) {
                    sbuf10.append(" (").append(vcell).append(")");
                }
            }
        } else {
            // GSM reporting
            sbuf10.append(networkClassCode(networkType)).append("G ");
            if (cellMcc > 0 && cellMnc > 0) {
                sbuf10.append(cellMcc).append(":").append(cellMnc);
            } else {
                sbuf10.append(simMcc).append(":").append(simMnc).append(" (SIM)");
            }
        }
        // add spinner frame
        sbuf10.append(spinChars[(cellSpinnerIndex++) &3]);
        line = sbuf10.toString();
        cellLabel.setText(line);
        this.lastCellLine = line;
    }

    void updateSignalLabel(boolean log, boolean hasTac, boolean hasCid) {
        final StringBuilder sbuf11 = new StringBuilder(64);
        if (lteTac > 0 && cellId > 0 && signalStrength > 0) {
            final String sig = "LTE SS ";
            sbuf11.append(sig);
            if (signalStrength >= 0) {
                if (signalStrength < 10) {
                    sbuf11.append(" ");
                }
            }
            sbuf11.append(signalStrength);

            if (lteRsrp > -100) {
                sbuf11.append(" ");
            }
            sbuf11.append(" RP ").append(lteRsrp);

            if (lteRsrq > -10) {
                sbuf11.append(" ");
            }
            sbuf11.append(" RQ ").append(lteRsrq);

            sbuf11.append(" SN ");
            if (lteRssnr != Integer.MAX_VALUE) {
                // RSSNR is in tenths of a dB: 125 shows as 12.5 and 5 as 0.5, with padding that
                // right-aligns values from -9.9 to 99.9.
                if (lteRssnr >= 100) {
                    sbuf11.append(" ");  // 10.0
                } else if (lteRssnr >= 0) {
                    sbuf11.append("  ");  // 1.0
                } else if (lteRssnr > -100) {
                    sbuf11.append(" ");  // -1.0
                }
                sbuf11.append(lteRssnr/10.0f);
            } else {
                sbuf11.append("    *");
            }

            sbuf11.append(" CQ ");
            if (lteCqi >= 0 && lteCqi != Integer.MAX_VALUE) {
                sbuf11.append(lteCqi);
            } else {
                sbuf11.append("*");
            }
            
            // Timing Advance
            if (lteTimingAdvance2 >= 0 && lteTimingAdvance2 != Integer.MAX_VALUE) {
                sbuf11.append(" TA ").append(lteTimingAdvance2);
            }
            if (hasTac) {
                if (hasCid) {
                    sbuf11.append(" (A) ");
                } else {
                    sbuf11.append(" (C) ");
                }
            } else {
                sbuf11.append(" (S) ");
            }
        } else {            
            if (debug) {
                Log.w("showLine11", " TAC " + lteTac + " CI " + cellId
                        + " SS " + signalStrength
                        + " RP " + lteRsrp + " RQ " + lteRsrq + " RSSNR " + lteRssnr);
            }
            // show cellular generation and network type
            sbuf11.append(networkClassCode(networkType)).append("G ")
            .append(networkTypeName(networkType));
        }
        // add spinner frame
        sbuf11.append(spinChars[(signalSpinnerIndex++) &3]);
        final String line11 = sbuf11.toString();
        messageView11.setText(line11);
        if (log && debug) {
            Log.d("Line 10 & 11", lastCellLine + " " + line11);
        }
    }

    /**
     * x % 1 is 0 for whole values, so callers print 31.0 as 31 and keep 31.5.
     */
    private static boolean isWholeNumber(double x) { return (x % 1) == 0; }

    /**
     *  Write a row to the .csv file
     * 
     * @return return whether it was successful
     */
    synchronized boolean writeCellRow(UpdateReason updReason) {
        if (!cellWriteEnabled) return false;
        if (cellLogStream == null) {
            return false;
        } else if (updReason == UpdateReason.TOUCH && lastWriteReason == UpdateReason.TOUCH) {
            return true;  // skip repeated TOUCH rows
        }
        // The method is synchronized and Java monitors are reentrant, so this flag catches a call
        // from inside the same thread.
        if (cellWriting) {
            Log.e("writeCellRow", "ERROR:  RE-ENTERED!");
            return false;
        }
        cellWriting = true;
        // use last poll times for delay reporting
        int dataDt = 0;
        int wcdmaDt = 0;
        int timeMetDt = 0;
        final String lmpName;       
        int lteSsDt = 0;
        // Each delay column is lastFixMillis minus one poll time, cast to int, or 0 while that
        // poll time is unset.
        if (lastPoll1 != 0L) dataDt = (int)(lastFixMillis - lastPoll1);
        if (lastPoll2 != 0L) wcdmaDt = (int)(lastFixMillis - lastPoll2);
        if (lastPoll3 != 0L) timeMetDt = (int)(lastFixMillis - lastPoll3);
        if (lastPoll4 != 0L) lteSsDt = (int)(lastFixMillis - lastPoll4);

        // write cell data
        final StringBuilder rowBuf = new StringBuilder(300);
 
        rowBuf.append(cellRowCount).append(",");
        rowBuf.append(updReason.toString()).append(",");
        rowBuf.append(lastFixMillis).append(",");
        rowBuf.append(phoneTypeName(lastPhoneType)).append(",");
        rowBuf.append(dataDt).append(",");
        // GSM data        
        if (cellMcc > 0) {
            rowBuf.append(cellMcc);
        }
        rowBuf.append(",");
        if (cellMnc > 0) {
            rowBuf.append(cellMnc);
        }
        rowBuf.append(",");
        if (gsmLac > 0) {
            rowBuf.append(gsmLac);
        }
        rowBuf.append(",");
        if (gsmCid > 0) {
            rowBuf.append(gsmCid);
        }
        rowBuf.append(",");
        if (wcdmaPsc > 0) {
            rowBuf.append(wcdmaPsc);
        }
        rowBuf.append(",");

        // CDMA data
        if (cdmaSystemId > 0) {
            rowBuf.append(cdmaSystemId);
        }
        rowBuf.append(",");
        if (cdmaNetworkId > 0) {
            rowBuf.append(cdmaNetworkId);
        }
        rowBuf.append(",");
        if (cdmaBaseId > 0) {
            rowBuf.append(cdmaBaseId);
        }
        rowBuf.append(",");
        rowBuf.append(wcdmaDt).append(",");
        if (gsmSignal != 99) {
            rowBuf.append(gsmSignal);
        }
        rowBuf.append(",");
        if (gsmBer != 99 && gsmBer != 0) {
            rowBuf.append(gsmBer);
        }
        rowBuf.append(",");
        // CDMA base station location
        if (baseFound) {
            if (cdmaLatitude != Integer.MAX_VALUE) {
                rowBuf.append(baseLat);
            }
            rowBuf.append(",");
            if (cdmaLongitude != Integer.MAX_VALUE) {
                rowBuf.append(baseLon);
            }
        } else {
            if (cdmaLatitude != Integer.MAX_VALUE) {
                rowBuf.append(cdmaLatitude);
            }
            rowBuf.append(",");
            if (cdmaLongitude != Integer.MAX_VALUE) {
                rowBuf.append(cdmaLongitude);
            }
        }
        rowBuf.append(",");
        // CDMA and EVDO signal data
        if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE) {
            rowBuf.append(cdmaDbm);
        }
        rowBuf.append(",");
        if (cdmaEcIo > -160 && cdmaEcIo != Integer.MAX_VALUE) {
            rowBuf.append(cdmaEcIo);
        }
        rowBuf.append(",");
        if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {
            rowBuf.append(evdoDbm);
        }
        rowBuf.append(",");
        if (evdoEcIo > -160 && evdoEcIo != Integer.MAX_VALUE) {
            rowBuf.append(evdoEcIo);
        }
        rowBuf.append(",");
        if (evdoSnr > 0 && evdoSnr != Integer.MAX_VALUE) {
            rowBuf.append(evdoSnr);
        }
        rowBuf.append(",");

        // LTE data
        if (lteTac > 0 && lteTac != Integer.MAX_VALUE) {
            rowBuf.append(lteTac);
        }
        rowBuf.append(",");
        if (cellId > 0 && cellId != Integer.MAX_VALUE) {
            rowBuf.append(cellId);
        }
        rowBuf.append(",");
        if (ltePci > 0 && ltePci != Integer.MAX_VALUE) {
            rowBuf.append(ltePci);
        }
        rowBuf.append(",");
        // Without LTE signal stats the five signal columns stay empty, keeping later columns
        // aligned.
        if (hasSignalStats) {
            rowBuf.append(signalStrength).append(",");
            rowBuf.append(lteRsrp).append(",");
            rowBuf.append(lteRsrq).append(",");
            if (lteRssnr != Integer.MAX_VALUE) {
                rowBuf.append(lteRssnr);
            }
            rowBuf.append(",");
            if (lteCqi >= 0 && lteCqi != Integer.MAX_VALUE) {
                rowBuf.append(lteCqi);
            }
        } else {
            rowBuf.append(",,,,");  // 4 commas
        }
        rowBuf.append(",");
        rowBuf.append(timeMetDt).append(",");
        lmpName = networkTypeName(networkType);
        rowBuf.append(lmpName).append(",");
        rowBuf.append(lteSsDt).append(",");
        if (displayProvider != null) {
            rowBuf.append(displayProvider);
        } else {
            rowBuf.append(lastState);
        }
        rowBuf.append(",");
        rowBuf.append(latitude).append(",");
        rowBuf.append(longitude).append(",");
        if (altitude >= 0) {
            if (isWholeNumber(altitude)) {
                rowBuf.append((int)altitude);
            } else {
                rowBuf.append(altitude);
            }
        }

        // GPS data
        rowBuf.append(",");
        if (accuracy2 >= 0) {
            if (isWholeNumber(accuracy2)) {
                rowBuf.append((int)accuracy2);
            } else {
                rowBuf.append(accuracy2);
            }
        }
        rowBuf.append(",");
        if (speed >= 0) {
            rowBuf.append(speed);
        }
        rowBuf.append(",");
        if (azimuth >= 0) {
            if (isWholeNumber(azimuth)) {
                rowBuf.append((int)azimuth);
            } else {
                rowBuf.append(azimuth);
            }
        }
        rowBuf.append(",");

        if (satellitesUsed > 0) {
            rowBuf.append(satellitesUsed);
        }
        rowBuf.append(",");
        if (satellitesInView > 0) {
            rowBuf.append(satellitesInView);
        }
        rowBuf.append(",");
        
        // last known Location LatLng info
        if (locationKnown && gpsLatitude != 0.0D && gpsLongitude != 0.0D) {
            rowBuf.append(gpsLatitude).append(",");
            rowBuf.append(gpsLongitude).append(",");
            rowBuf.append(accuracy).append(",");
        } else {
            rowBuf.append(",,,");  // 3 commas
        }
        
        // ARFCN and BSIC band support
        if (bandMethod != null || getUarfcnMethod != null || getEarfcnMethod != null) {
            // write ARFCN column (EARFCN, then UARFCN or ARFCN if available)
            if (lteEarfcn >= 0) {
                rowBuf.append(lteEarfcn);
            } else if (wcdmaUarfcn >= 0) {
                rowBuf.append(wcdmaUarfcn);
            } else if (gsmArfcn >= 0) {
                rowBuf.append(gsmArfcn);
            }
            rowBuf.append(",");
            // write BSIC col if available
            if (gsmBsic >= 0) {
                rowBuf.append(gsmBsic);
            }
            rowBuf.append(",");           
        } else {
            rowBuf.append(",,"); // 2 empty columns
        }

        // Timing Advance
        if (lteTimingAdvance >= 0 && lteTimingAdvance != Integer.MAX_VALUE) {
            rowBuf.append(lteTimingAdvance);
        }
        rowBuf.append(",");
        String line = rowBuf.append("\n").toString();

        if (!writeCellString(line)) {
            closeCellFile();
            cellWriting = false;
            return false;
        }
        cellRowCount++;
        cellLineCount++;
        // The line count is per file and reset by setupCellFile2; the row count keeps going, so
        // ids stay unique across files.
        if (cellLineCount > 3333) {
            closeCellFile();
            setupCellFile2("cell");
        }
        lastWriteReason = updReason;
        cellWriting = false;
        return true;
    }

    /**
     * After an IOException the file is closed, so later writes return false at once instead of
     * trying again. getBytes uses the platform default charset.
     */
    boolean writeCellString(String line) {
    	final boolean ret;
    	if (cellLogStream == null) {  // could get closed if storage is lost
    		ret = false;
    	} else {
    		byte[] lineBytes = line.getBytes();
    		try {
    			cellLogStream.write(lineBytes, 0, lineBytes.length);
    			ret = true;
    		} catch (IOException ioe) {
    			Log.e("writeCellString", "File write failed", ioe);
    			closeCellFile();
    			return false;
    		}
    	}    	
    	return ret;
    }

    /**
     * Every line also goes to logcat, so the crash is seen even when no file could be opened.
     */
    private boolean writeCrashString(String line) {
    	final boolean ret;
    	byte[] lineBytes = line.getBytes();
    	Log.e("writeCrashString", line);  // also log contents of crash
    	if (crashOut == null) {
    		ret = false;
    	} else {
    		try {
    			crashOut.write(lineBytes, 0, lineBytes.length);
    			ret = true;
    		} 
    		catch (IOException ioe) {
    			Log.e("writeCrashString", "File write failed", ioe);
    			closeCrashFile();
    			return false;
    		}
    	}
    	return ret;
	}

    /**
     * Same re-entry guard and roll-over as writeCellRow, with 6666 lines per GNSS file and no
     * header.
     */
    private synchronized boolean writeGpsRow(String row) {
        if (gnssLogStream == null) {
            return false;
        }
        if (gpsWriting) {
            Log.e("writeGpsRow", "ERROR:  RE-ENTERED!");
            return false;
        }
        gpsWriting = true;
        if (!writeGpsString(row)) {
            closeGpsFile();
            gpsWriting = false;
            return false;
        }
        gpsRowCount++;
        gpsLineCount++;
        if (gpsLineCount > 6666) {
            closeGpsFile();
            setupGpsFile2("gps");
        }
        gpsWriting = false;
        return true;
    }

    /**
     * Writes the bytes as given; after a failed write the file is closed and later calls return
     * false at once.
     */
    boolean writeGpsString(String line) {
        final boolean ret;
        if (gnssLogStream == null) {  // could get closed elsewhere if storage is lost
            ret = false;
        } else {
            byte[] lineBytes = line.getBytes();
        	try {
        		gnssLogStream.write(lineBytes, 0, lineBytes.length);
        		ret = true;
        	} catch (IOException ioe) {
        		Log.e("writeGpsString", "File write failed", ioe);
                closeGpsFile();
        		return false;
        	}
        }        
        return ret;
    }

    /**
	 *  Used to display info to user.
	 *  @param message the String to send to the display
	 *  @param tone a numeric constant indicating the sound to play (or -1)
	 */
	void showToast(CharSequence message, int tone) {
		// Every toast also counts as activity and restores the brightness.
		keepScreenBright();
		if (soundEnabled) {
			// Tones play for 500 ms; callers pass -1 for none.
			if (tone > 0 && soundEnabled && toneGenerator != null) {
				toneGenerator.startTone(tone, 500);
			}
		}
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
     * Create and populate a menu.
     *
     * @param menu the menu
     * @return true to display
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (debug)  {
            Log.i("onCreateOptionsMenu", "in [onCreateOptionsMenu()]...");
        }
        this.menu = menu;  // save menu locally
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        return true;
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (debug)  {
            Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");
        }
        // set checked based on status
        menu.findItem(R.id.menuSatellite).setChecked(satelliteView);
        menu.findItem(R.id.menuTerrain).setChecked(terrainView);
        
        menu.findItem(R.id.menuCenter).setChecked(centerOnLocation);
        menu.findItem(R.id.menuCell).setChecked(cellWriteEnabled);
        menu.findItem(R.id.menuGps).setChecked(gpsWriteEnabled);
        menu.findItem(R.id.menuSound).setChecked(soundEnabled);
        boolean inAirplaneMode =
                Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        menu.findItem(R.id.menuAirplane).setChecked(inAirplaneMode);
        menu.findItem(R.id.menuDebug).setChecked(debugMenuOn);
        menu.findItem(R.id.menuTimingAdvance).setChecked(showTimingAdvance);
        menu.findItem(R.id.menuDebug).setVisible(debug);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Handle Menu item:  Save-to-File.
     *
     * @param item the menu item
     */
    public void onMenuSave(MenuItem item) {
    	if (debug) Log.w("onMenuSave", "Save " + String.valueOf(item));
		if (cellWriteEnabled && cellLogStream != null) {
			writeCellRow(UpdateReason.SAVE);
		}
    	if (cellLogStream != null) {
    		closeCellFile();
    		// cellLineCount still holds the closed file's count, since only setupCellFile2 resets
    		// it.
    		CharSequence text = "Saved: " + cellDir + File.separator + cellFileName + " with " + cellLineCount+ " lines";
    		showToast(text, 7);
    		setupCellFile2("cell");  // re-open
    	}
    	if (gnssLogStream != null) {
    		closeGpsFile();
    		CharSequence text2 = "Saved: " + gpsDir + File.separator + gpsFileName + " with " + gpsLineCount + " lines";
    		showToast(text2, 7);
    		setupGpsFile2("gps");  // re-open
    	}
    }

    /**
     * Handle Menu item:  Exit.
     *
     * @param item the menu item
     */
    public void onMenuExit(MenuItem item) {
        if (debug) Log.w("onMenuExit", "Exit " + String.valueOf(item));
        if (cellWriteEnabled && cellLogStream != null) {
            writeCellRow(UpdateReason.EXIT);
        }
        if (debug) Log.d("doExit","leaving activity...");
        this.releaseResources();
        exitApp(null, UpdateReason.EXIT);
    }

    /**
     * Handle Menu item:  Flush (hides the action bar).
     *
     * @param item the menu item
     */
    public void onMenuFlush(MenuItem item) {
        if (debug) Log.w("onMenuFlush", String.valueOf(item));
        actionBar.hide();
    }

    /**
     * Handle Menu item:  Version.
     *
     * @param item the menu item
     */
    public void onMenuVersion(MenuItem item) {
        if (debug) Log.w("onMenuVersion", "Version " + String.valueOf(item));
        if (attemptCount++ >= 3) {
            debug = !debug;  // toggle debug
            invalidateOptionsMenu();  // rebuild menu
            menu.findItem(R.id.menuDebug).setVisible(debug);  // show the option to toggle Debug mode
        }
        fetchPublicIp();
        showToast(getVersionString(), -1);
    }
    
    /**
     * Handle Menu item:  Satellite View.
     *
     * @param item the menu item
     */
    public void onMenuSatellite(MenuItem item) {
        // The item's old checked state is inverted, so the menu drives the field.
        satelliteView = !item.isChecked();
        item.setChecked(satelliteView);
        map.setMapType(mapTypeFor(satelliteView, terrainView));
    }

    /**
     * Handle Menu item:  Terrain View.
     *
     * @param item the menu item
     */
    public void onMenuTerrain(MenuItem item) {
        terrainView = !item.isChecked();
        item.setChecked(terrainView);
        map.setMapType(mapTypeFor(satelliteView, terrainView));
    }

    
    /**
     * A position of 0,0 means unknown and leaves the camera unmoved.
     */
    private void recenterMap (String where, double lat, double lon) {
    	if (lat != 0 || lon != 0) {
    		LatLng ll = new LatLng(lat, lon);
    		if (debug) Log.v(where, "recenterPoint LatLng " + ll);
    		map.moveCamera(CameraUpdateFactory.newLatLng(ll));
    	}
    }
    
    /**
     * Handle Menu item:  Center Here.
     *
     * @param item the menu item
     */
    public void onMenuCenter(MenuItem item) {
        // Turning centering on jumps to the current position at once; later fixes follow it.
        centerOnLocation = !item.isChecked();
        item.setChecked(centerOnLocation);
        if (centerOnLocation) {
            recenterMap("onMenuCenter", latitude, longitude);
        }
        item.setChecked(centerOnLocation);
    }
    
    /**
     * Handle Menu item:  Cell Modem Logging.
     *
     * @param item the menu item
     */
    public void onMenuCell(MenuItem item) {
        // Switching on opens a new file immediately; switching off closes the current one.
        cellWriteEnabled = !item.isChecked();
        item.setChecked(cellWriteEnabled);
        if (cellWriteEnabled) {
            if (cellLogStream == null) {
                setupCellFile2("cell");  // re-open
            }
        } else {
            if (cellLogStream != null) {
                closeCellFile();
            }
        }
    }
    
    /**
     * Handle Menu item:  GPS Logging.
     *
     * @param item the menu item
     */
    public void onMenuGps(MenuItem item) {
        // Switching on opens a new GNSS file immediately; switching off closes the current one.
        gpsWriteEnabled = !item.isChecked();
        item.setChecked(gpsWriteEnabled);
        if (gpsWriteEnabled) {
            if (gnssLogStream == null) {
                setupGpsFile2("gps");
            }
        } else {
            if (gnssLogStream != null) {
                closeGpsFile();
            }
        }
    }

    /**
     * Handle Menu item:  Play Sounds.
     *
     * @param item the menu item
     */
    public void onMenuSound(MenuItem item) {
        // The tone generator is created on first need and kept afterwards.
        soundEnabled = !item.isChecked();
        item.setChecked(soundEnabled);
        if (soundEnabled && toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        }
    }
    
    /**
     * Handle Menu item:  Show Debug (toggle for menu).
     *
     * @param item the menu item
     */
    public void onMenuDebug(MenuItem item) {
        // Each toggle also starts a new pair of worker threads.
        debugMenuOn = !item.isChecked();
        item.setChecked(debugMenuOn);
        startWorkerThreads();
    }

	/**
	 * Toggles the timing advance display and removes the circles drawn so far.
	 *
   * @param item the checkable menu item
   */
	public void onMenuTimingAdvance(MenuItem item) {
		showTimingAdvance = !item.isChecked();
		item.setChecked(showTimingAdvance);
		if (circlesEnabled && this.circles != null)
		{
			for(int i = 0; i < 256; ++i) {
				if (this.circles[i] != null) {
					this.circles[i].setTag(null);
					this.circles[i].remove();
					this.circles[i] = null;
				}
			}
		} else if (this.accuracyCircle != null) {
			this.accuracyCircle.remove();
		}

		// Resetting the duplicate-check state lets the next timing advance draw a circle at once.
		this.circleCount = 0;
		this.accuracyCircle = null;
		this.lastLongitude = 0.0D;
		this.lastLatitude = 0.0D;
		this.lastCellId = -1;
		this.lastMncValue = -1;
		if (showTimingAdvance) {
			this.checkInternet();
		}

	}


	/**
	 * Starts one thread per runnable on every call; onResume and onMenuDebug call it.
	 */
	private void startWorkerThreads() {
		MethodLRunnable methodLRunnable = new MethodLRunnable("myMethodL");
		Thread threadL = new Thread(methodLRunnable);
		threadL.start();

		SelfCheckRunnable selfCheckRunnable = new SelfCheckRunnable(this,"myMethodR");
		Thread threadR = new Thread(selfCheckRunnable);
		threadR.start();

	}

	/**
	 * With Play services it posts reloadTask on the main looper after 1 s; without, it only shows
	 * the version.
	 */
	public void onMenuLegal(MenuItem item) {
		boolean okToContinue = this.checkPlayServices();
		if (okToContinue) {
			this.showToast((CharSequence)"This may take a while...", -1);
			Handler handler0 = new Handler(Looper.getMainLooper());
			handler0.postDelayed(this.reloadTask, 1000L);
		} else {
			this.showToast((CharSequence)("CellTracker " + CellTracker.getVersionString()), -1);
		}

	}

	public void onMenuAirplane(MenuItem item) {
		// Opens the system airplane mode settings screen.
		this.startActivity(new Intent("android.settings.AIRPLANE_MODE_SETTINGS"));
	}

	private static String getVersionString() {
		return "Version 2.3.497 (497)  (release)" + (CellTracker.debug ? " (DBG)" : "");
	}

	/**
	 * Writes a final row, closes both logs and saves preferences before ending the process; with a
	 * reason it shows a toast and exits 10 s later, without one it exits at once.
	 */
	private void exitApp(String reason, UpdateReason updateReason) {
		if (CellTracker.cellWriteEnabled && this.cellLogStream != null) {
			this.writeCellRow(updateReason);
		}
		if (this.cellLogStream != null) {
			this.closeCellFile();
		}
		if (this.gnssLogStream != null) {
			this.closeGpsFile();
		}
		saveState();
		if (CellTracker.debug) {
			Log.i("exitApp", "******************************************** exitApp");
		}
		if (reason != null) {
			this.showToast((CharSequence)("Exiting: " + reason), 11);
			this.handler.postDelayed(this.exitRunnable, 10000L);
		} else {
			System.runFinalization();
			Runtime.getRuntime().exit(0);
		}
	}

	/**
	 * Returns the name of a phone type, or "Unknown PhoneType" with the number.
	 */
	private static String phoneTypeName(int phoneType) {
		String phoneTypeName;
		switch(phoneType) {
			case TelephonyManager.PHONE_TYPE_NONE:
				phoneTypeName = "NONE";
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				phoneTypeName = "GSM";
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				phoneTypeName = "CDMA";
				break;
			case TelephonyManager.PHONE_TYPE_SIP:
				phoneTypeName = "SIP";
				break;
			default:
				phoneTypeName = "Unknown PhoneType " + phoneType;
		}
		return phoneTypeName;
	}
	/**
	 * Returns last part of full name of class.
	 *
   * @param className name in pattern a.b.c.ClassName
   * @return the part after the last dot, or the whole name if there is none
   */
	static String simpleClassName(String className) {
		String lastChars;
		int length = className.length();
		int lastDot = className.lastIndexOf('.');
		// E.g. "a.b.C" gives C, while "abc." with a trailing dot and "abc" with no dot give the
		// whole name.
		if (lastDot < 0 || lastDot + 1 >= length) {
			lastChars = className;
		} else {
			try {
				lastChars = className.substring(lastDot + 1);
			} catch (StringIndexOutOfBoundsException e) {
				Log.e("actionString", "StringIndexOutOfBounds", e);
				lastChars = className;
			}
		}
		return lastChars;
    }

	/**
	 * Decodes a network type into a short name through the reflected TelephonyManager method.
	 *
   * @param networkType network type code
   * @return the name, or "unknown"
   */
	final String networkTypeName(int networkType) {
		String returnNetworkTypeName = null;
		if (this.getNetworkTypeMethod != null) {
			try {
				returnNetworkTypeName = (String)this.getNetworkTypeMethod.invoke(this.telephonyManager, networkType);
				// E.g. "CDMA - EvDo rev. B" loses its 7-character prefix and then becomes "EvDo
				// B".
				if (returnNetworkTypeName.startsWith("CDMA - ")) {
					returnNetworkTypeName = returnNetworkTypeName.substring(7);
				}
				if (returnNetworkTypeName.startsWith("EvDo rev. ")) {
					returnNetworkTypeName = "EvDo " + returnNetworkTypeName.substring(10);
				}
			} catch (SecurityException e) {
				Log.e("decodeNetworkType", "SecurityException", e);
			} catch (InvocationTargetException e) {
				Log.e("decodeNetworkType", "InvocationTargetException", e);
			} catch (IllegalAccessException e) {
				Log.e("decodeNetworkType", "IllegalAccessException", e);
			} catch (IllegalArgumentException e) {
				Log.e("decodeNetworkType", "IllegalArgumentException", e);
			} catch (Exception e) {
				Log.e("decodeNetworkType", "Exception", e);
			}
		}
		if (returnNetworkTypeName == null) {
			returnNetworkTypeName = "unknown";
		}

		return returnNetworkTypeName;
    }

	/**
	 * Maps a network type to its class: 4 for LTE, 3 for 3G, 2 for 2G, 0 otherwise.
	 * A network type of 0 means the current one.
	 *
   * @param networkType network type code
   * @return network class code
   */
	private int networkClassCode(int networkType) {
		int returnNetworkClass = 0;
		boolean lte = false;
		boolean threeG = false;
		boolean twoG = false;
		if (this.getNetworkClassMethod != null) {
			try {
				// The reflected result is returned plus one; any failure falls through to the
				// table below.
				return (Integer)this.getNetworkClassMethod.invoke(this.telephonyManager, networkType) + 1;
			} catch (SecurityException e) {
				Log.e("decodeNetworkClass", "SecurityException", e);
			} catch (InvocationTargetException e) {
				Log.e("decodeNetworkClass", "InvocationTargetException", e);
			} catch (IllegalAccessException e) {
				Log.e("decodeNetworkClass", "IllegalAccessException", e);
			} catch (IllegalArgumentException e) {
				Log.e("decodeNetworkClass", "IllegalArgumentException", e);
			} catch (Exception e) {
				Log.e("decodeNetworkClass", "Exception", e);
			}
		}

		if (networkType == 0) {
			networkType = this.telephonyManager.getNetworkType();
		}

		// Types 13, 18 and every type above 18 count as LTE; e.g. type 8 gives 3 and type 16 gives
		// 2, and a type that stays 0 gives 0.
		if (networkType == 13 || networkType == 18 || networkType > 18) {
			lte = true;
		}

		if (lte) {
			returnNetworkClass = 4;
		} else {
			if (networkType == 0) {
				networkType = this.telephonyManager.getNetworkType();
			}

			if (networkType == 3 || networkType == 5 || networkType == 6 || networkType == 8 || networkType == 9
				|| networkType == 10 || networkType == 12 || networkType == 14 || networkType == 15 || networkType == 17) {
				threeG = true;
			}

			if (threeG) {
				returnNetworkClass = 3;
			} else {
				if (networkType == 0) {
					networkType = this.telephonyManager.getNetworkType();
				}

				if (networkType == 1 || networkType == 2 || networkType == 4 || networkType == 7 || networkType == 11
					|| networkType == 16) {
					twoG = true;
				}

				if (twoG) {
					returnNetworkClass = 2;
				}
			}
		}

		return returnNetworkClass;
    }

	/**
	 * Builds a readable cell identity string.
	 *
   * @param networkType 1 for GSM, 2 for CDMA, 4 for LTE
   * @param mcc
   * @param mnc
   * @param areaCode
   * @param cellId
   * @return the identity, or null when mnc, areaCode and cellId are all 0
	 */
	private static String makeIdentity(int networkType, int mcc, int mnc, int areaCode, int cellId) {
		String id;
		// All-zero mnc, areaCode and cellId give null, which callers pass on as the identity.
		if (mnc == 0 && areaCode == 0 && cellId == 0) {
			if (CellTracker.debug) {
				Log.e("makeIdentity", mnc + ":" + areaCode + ":" + cellId);
			}
			id = null;
		} else {
			// E.g. type 1 with mcc 7, mnc 1, area 2, cell 3 gives "GSM: 7:1 2:3"; types other than
			// 1, 2 and 4 give "error".
			switch (networkType) {
				case 1:
					id = "GSM: " + mcc + ":" + mnc + " " + areaCode + ":" + cellId;
					break;
				case 2:
					id = "CDMA: " + mnc + ":" + areaCode + ":" + cellId;
					break;
				case 4:
					id = "LTE: " + mcc + ":" + mnc + " " + areaCode + ":" + cellId;
					break;
				default:
					id = "error";
			}
		}
		return id;
	}

	/**
	 * Fills the MMAP request, sends it as a POST on a worker thread and reads the location back.
	 * Invalid or repeated cells are not requested.
	 *
   * @param mcc
   * @param mnc
   * @param areaCode
   * @param cellId
   * @param networkType 1 for GSM, 2 for CDMA, 4 for LTE
	 */
	final void requestMmapLocation(int mcc, int mnc, int areaCode, int cellId, int networkType) {
		String id = makeIdentity(networkType, mcc, mnc, areaCode, cellId);

		if (CellTracker.debug) {
			Log.d("requestMmapLocation", id);
		}

		// Zeroing first makes showLine7 and writeCellRow see no answer until this lookup posts its
		// result.
		this.gpsLongitude = 0.0D;
		this.gpsLatitude = 0.0D;
		badCell: {
			// A cell is requested only when mnc, areaCode and cellId are all positive and neither
			// areaCode nor cellId is 0xFFFF or 0x7FFFFFFF; anything else ends with result code 9.
			if (mnc > 0 && areaCode > 0 && cellId > 0) {
				if (areaCode == 0xFFFF || cellId == 0xFFFF || areaCode == 0x7FFFFFFF
					|| cellId == 0x7FFFFFFF) {
					break badCell;
				}

				// Only a change of cell, area or MNC starts a lookup; the new values are recorded
				// before the request, so a failed lookup is not retried for the same cell.
				if (cellId != this.lastCellId2 || areaCode != this.lastAreaCode
					|| mnc != this.lastMnc) {
					this.lastMnc = mnc;
					this.lastAreaCode = areaCode;
					this.lastCellId2 = cellId;
					Runnable runnable = () -> {	//	avoid network on UI thread
						try {
							try {
								URL url = new URL(mapUrl);
								HttpURLConnection connection = (HttpURLConnection)url.openConnection();
								try {
									connection.setConnectTimeout(10000);
									connection.setReadTimeout(10000);
									connection.setDoOutput(true);
									connection.setChunkedStreamingMode(0);
									OutputStream outputStream = connection.getOutputStream();
									try {
										if (CellTracker.debugMenuOn) {
											String requestMethod = connection.getRequestMethod();
											url = connection.getURL();
											if (CellTracker.debug) {
												Log.d("showRequest",
													"Got output stream - request: " + requestMethod + " URL: " + url);
											}
										}
										// cellPollIntervalSeconds is set per network type here, on
										// the worker thread, and sent in the request below.
										switch (networkType) {
											case 1:
												cellPollIntervalSeconds = 0;
												break;
											case 2:
												cellPollIntervalSeconds = 4;
												break;
											case 4:
												cellPollIntervalSeconds = 0;
												break;
											default:
												break;
										}
										String identity = makeIdentity(networkType, mcc, mnc, areaCode, cellId);
										if (identity == null) {
											Log.e("writeMmapData", identity);
										} else if (CellTracker.debug) {
											Log.d("writeMmapData", identity);
										}
										// The request is a fixed sequence of binary fields written
										// with DataOutputStream, with the cell fields last.
										DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
										dataOutputStream.writeShort(cellRequestLimit);
										dataOutputStream.writeLong(0L);
										dataOutputStream.writeUTF("us");
										dataOutputStream.writeUTF("Motorola Nexus 6");
										dataOutputStream.writeUTF("1.0");
										dataOutputStream.writeUTF("Web");
										dataOutputStream.writeByte(levelHigh);
										dataOutputStream.writeInt(0);
										dataOutputStream.writeInt(0);
										dataOutputStream.writeInt(cellPollIntervalSeconds);
										dataOutputStream.writeUTF("");

										dataOutputStream.writeInt(cellId); // cid
										dataOutputStream.writeInt(areaCode); // lac
										// A negative MNC is sent as 0.
										if(mnc < 0) {
											dataOutputStream.writeInt(0);
										} else {
											dataOutputStream.writeInt(mnc); // mnc
										}
										dataOutputStream.writeInt(mcc); // mcc

										dataOutputStream.writeInt(-1);
										dataOutputStream.writeInt(0);

										dataOutputStream.flush();
										if (CellTracker.debugMenuOn && CellTracker.debug) {
											Log.d("writeMmapData", "end of writeMmapData");
										}
										if (CellTracker.debugMenuOn) {
											showHeader(connection);
										}
										if (CellTracker.debugMenuOn) {
											CellTracker.showResponse(connection);
										}
										// getInputStream finishes the request and waits for the
										// reply, bounded by the 10 s timeouts.
										InputStream inputStream = connection.getInputStream();

										try {
											if (CellTracker.debugMenuOn) {
												CellTracker.showResponse(connection);
											}

											DataInputStream dataInputStream = new DataInputStream(inputStream);
											short n1r = dataInputStream.readShort();
											byte n2r = dataInputStream.readByte();
											// A reply that does not echo cellRequestLimit and
											// levelHigh is logged but still parsed.
											if (n1r != cellRequestLimit || n2r != levelHigh) {
												Log.e("readMmapData", "MMAP n1r n2r " + n1r + " " + n2r + " versus " + cellRequestLimit + " " + levelHigh);
											}
											this.mmapResultCode = dataInputStream.readInt();
											// Result 0 carries latitude and longitude in
											// micro-degrees and the accuracy; e.g. 40123456
											// becomes 40.123456.
											if (this.mmapResultCode == 0) {
												int latitude = dataInputStream.readInt();
												int longitude = dataInputStream.readInt();
												this.accuracy = dataInputStream.readInt();
												dataInputStream.readInt();
												String errorString = dataInputStream.readUTF();
												int error2 = errorString.length();
												if (error2 > 0) {
													Log.e("readMmapData", "MMAP " + n1r + " " + n2r + " " + latitude + " " + longitude + " " + errorString);
												}
												this.gpsLatitude = (double)latitude / 1.0E6D;	//	lat lon in micro-degrees
												this.gpsLongitude = (double)longitude / 1.0E6D;
											} else {
												Log.e("readMmapData", "Bad MMAP return error code " + this.mmapResultCode);
												this.accuracy = 0;
												this.gpsLongitude = 0.0D;
												this.gpsLatitude = 0.0D;
											}

											if (CellTracker.debugMenuOn && CellTracker.debug) {
												Log.d("readMmapData", "end of readMmapData");
											}
										} catch (Exception e) {
											this.mmapResultCode = showError(e);
											Log.e("requestMmapLocation", "HTTP in", e);
										} finally {
											try {
												inputStream.close();
											} catch (Exception closeException) {
												Log.e("requestMmapLocation", "in close ", closeException);
											}
										}
									} catch (Exception e) {
										this.mmapResultCode = showError(e);
										Log.e("requestMmapLocation", "HTTP out", e);
									} finally {
										try {
											outputStream.close();
										} catch (Exception closeException) {
											Log.e("requestMmapLocation", "out close ", closeException);
										}

									}
								} catch (Exception e) {
									this.mmapResultCode = showError(e);
									Log.e("requestMmapLocation", "HTTP connection", e);
								} finally {
									connection.disconnect();
								}
							} catch (Exception e) {
								this.mmapResultCode = showError(e);
								Log.e("requestMmapLocation", "HTTP URL", e);
							}
							// Display and logging are posted to handler so they run on the main
							// thread once the lookup finished, whatever its outcome.
							handler.post(() -> {
								showLine7(CellTracker.this.mmapResultCode, networkType);
								showOverlay(CellTracker.this.mmapResultCode == 0, sectorDigit, id, cellId);
								if (cellWriteEnabled && cellLogStream != null) {
									writeCellRow(UpdateReason.MMAP);
								}
							});
						} catch (Throwable thrown) {
							// Anything escaping the handlers is rethrown unchecked, ending this
							// worker thread.
							throw rethrow(thrown);
						}
					};
					new Thread(runnable).start();
					return;
				}

				if (CellTracker.debug) {
					Log.w("requestMmapLocation", "Ignoring repeated MMAP request " + id);
				}

				return;
			}
		}

		if (CellTracker.debug) {
			Log.w("requestMmapLocation", "Bad cell ID " + id);
		}

		// Code 9 shows as IDLE; this runs on the caller's thread and no lookup is started.
		this.mmapResultCode = 9;
		this.showLine7(this.mmapResultCode, networkType);
		this.showOverlay(false, sectorDigit, id, cellId);


	}



  /**
   * Logs up to 32 response headers, stopping at the first null key, and adds the parsed date for
   * headers that have one.
   */
  private static void showHeader (HttpURLConnection conn ) {

    if (!debug)
      return;

    Log.d ("showHeader", "Content length: " + conn.getContentLength() +
      " type: " + conn.getContentType() + " date: " + conn.getDate());

    for (int j = 0; j < 32; j++) {
      String hKey = conn.getHeaderFieldKey(j);
      if (hKey == null)
        break;
      String hVal = conn.getHeaderField(j);
      long hDate = conn.getHeaderFieldDate(hKey, -1);
      if (hDate == -1)
        Log.d ("showHeader", "Header " + j + ":  key: " +hKey + " value: " + hVal);
      else
        Log.d ("showHeader", "Header " + j + ":  key: " +hKey + " value: " + hVal + "" +
            "  date: " + hDate);
    }

  }

  /**
   * Debug log of the HTTP response code and message; an exception is only logged.
   */
  private static void showResponse (HttpURLConnection conn)
  {
    try {
      int respCode = conn.getResponseCode();
      String respMsg = conn.getResponseMessage();
      if (debug)
        Log.d("ShowResponse", "Response code: " + respCode + " message: " + respMsg);
    }
    catch (Exception e) {
      Log.e ("ShowResponse", "Exception" + e);
    }
  }

  /*
   * return type of error
   */
  private static int showError (Exception e)
  {
    int ret;
    if (e instanceof SocketTimeoutException) {
      ret = SOCK;
    }
    else if (e instanceof ProtocolException) {
      ret = PRO;
    }
    else if (e instanceof EOFException) {
      ret = EOF;
    }
    else if (e instanceof IOException) {
      ret = IO;
    }
    else
      ret = INT;

    return ret;

  }

  /**
   * Reports failure when any neighbouring pair of the four values is equal: 1,2,2,3 fails and
   * 1,2,1,2 passes.
   */
  static final void chkEq (int a, int b, int c, int d, String loc)
  {
    if (a == b || b == c || c == d) {
      Log.e (loc, "myMethodL failed: a " + a + " b " + b + " c " + c + " d " + d);
    }
    else
      Log.w (loc, "myMethodL works correctly: a " + a + " b " + b + " c " + c + " d " + d);
  }



  /**
   * Returns the first non-loopback address that contains a dot, i.e. a dotted IPv4 address, or
   * null when none; localIp is assigned along the way, and readIpInfo overwrites it with the
   * result.
   */
  private String getLocalIp ()
  {
    try {
      for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
          .getNetworkInterfaces(); networkInterfaces.hasMoreElements();) {
        NetworkInterface networkInterface = networkInterfaces.nextElement();
        for (Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses.hasMoreElements();) {
          InetAddress inetAddress = inetAddresses.nextElement();
          if (!inetAddress.isLoopbackAddress()) {
            localIp = inetAddress.getHostAddress();
            // only an IPv4 address is returned
            if (localIp.indexOf(".") >= 0) {
              return localIp;
            }
          }
        }
      }
    }
    catch (SocketException e) {
      Log.e ("getAndroidIP", "SockedException in getting local IP", e);
    }
    return null;
  }



  /*
   * Looks up the public IP in the background and, if it was read, updates
   * the label on the handler.
   */
  private void fetchPublicIp () {

    Runnable networkTask = () -> {

      // Cleared first so updateIpLabel shows the MCC:MNC form until a new address arrives.
      ipInfo = null;
      URL url;
      try {
        url = new URL(ipLookupUrl);

        HttpURLConnection urlConnection = (HttpURLConnection) url
            .openConnection();
        int contentLength = 0;

        try {

          urlConnection.setConnectTimeout(10000);

          InputStream in;

          in = new BufferedInputStream(urlConnection.getInputStream());
          try {
            byte[] contentBuffer = new byte[32];

            // One read of up to 32 bytes; one trailing line feed is dropped, so 13 bytes ending in
            // a line feed give a 12-character address.
            int readBytes = in.read(contentBuffer);
            contentLength = readBytes;
            if (contentBuffer[readBytes - 1] == (byte) 0x0a)
              contentLength--;
            ipInfo = new String(contentBuffer, 0, contentLength);
            if (debug) {
              Log.v("getCurrentIP", "returned " + ipInfo + " (" + contentLength
                  + " bytes)");
            }

          }
          catch (Exception e) {
            Log.e("getCurrentIP", "HTTP read", e);
            return;
          }
          finally {
            try {
              in.close();
            }
            catch (Exception e) {
              Log.e("getCurrentIP", "in close ", e);
            }
          }

        }
        catch (Exception e) {
          Log.e("getCurrentIP", "HTTP connection", e);
          return;
        }
        finally {
          urlConnection.disconnect();
        }
      }
      catch (Exception e) {
        Log.e("getCurrentIP", "HTTP URL", e);
        return;
      }

      // Posted only on success; every failure path returns before this.
      handler.post(() -> {
        updateIpLabel ();

      });


    };
    // Actually start the thread.
    new Thread(networkTask).start();

  }


  /**
   * Removes any multiple of 1000 from bits 8 and up, splits the rest into six hex digits and, when
   * digits 1 and 5 are zero, rearranges digits 4, 0, 3 and 2 into a new value, else returns -1.
   * E.g. 0x3207 has digits 7,0,2,3,0,0 and gives 0x732 = 1842.
   */
  private static int compactCellId (int cellId)
  {
    int cellIdLong = cellId;
    // Shift binds looser than * and /, so this reads ((cellId >>> 8) / 1000 * 1000) << 8.
    int strippedCellId = cellIdLong - (((cellIdLong >>> 8) / 1000) * 1000 << 8);

    int cellIdDigits[] = new int[6];

    for (int jj = 0; jj < 6; jj++) {
      cellIdDigits[jj] = strippedCellId & 0xf;
      strippedCellId = strippedCellId >>> 4;
    }

    int strippedCellIdCompact = -1;

    /*
     * Check that 2nd and last hex digits are zero
     */
    if (cellIdDigits[5] == 0 && cellIdDigits[1] == 0) {
      int a = cellIdDigits[0] << 8;
      int b = cellIdDigits[3] << 4;
      int c = cellIdDigits[2];
      int d = cellIdDigits[4] << 12;
      strippedCellIdCompact = d | a | b | c;
    }

    return strippedCellIdCompact;
  }


  /*
   * Guesses the sector digit of a CDMA cell id from the carrier's numbering
   * scheme; anything above 3 counts as no sector.
   */
  static int guessSectorDigitCdma (CellTracker tracker, int carrierId, int cellId)
  {
    tracker.classifyOperator(carrierId);

    // classifyOperator has already run, so the flags are updated even for a zero id.
    if (carrierId == 0 || cellId == 0)
      return 0;

    // One scheme takes the sector from the third hex digit (0x1234 gives 2), the other from the
    // last (0x1234 gives 4, which is above 3 and becomes 0).
    if (tracker.isVerizon || tracker.isSprint) {
      tracker.sectorDigit = (cellId >>> 8) & 0xf;
      tracker.sectorMask = 0xf00;
    }
    else if (tracker.isUsCellular) {
      tracker.sectorDigit = cellId & 0xf;
      tracker.sectorMask = 0xf;
    }
    else {
      tracker.sectorDigit = 0;
      tracker.sectorMask = 0;
    }

    String msg = "sectorDigit (CDMA) " + tracker.sectorDigit + " " + cellId + " (0x"
        + Integer.toHexString(cellId).toUpperCase(Locale.US) + ") ";
    if (tracker.isVerizon)
      msg = msg + " (verizon)";
    if (tracker.isSprint)
      msg = msg + " (SPRINT)";
    if (tracker.isUsCellular)
      msg = msg + " (US Cellular)";

    if (debug) {
      if (tracker.sectorDigit > 0 && tracker.sectorDigit <= 3)
        Log.i ("guessSectorDigit_CDMA", msg);
      else
        Log.w ("guessSectorDigit_CDMA", msg);
    }

    if (tracker.sectorDigit > 3)
      tracker.sectorDigit = 0;

    return tracker.sectorDigit;
  }


  /*
   * Shows the cell marker on the map, with an icon for the sector direction,
   * or removes it.
   */
  static void showCellMarker (CellTracker tracker, boolean show, int direction, String label)
  {
    if (!show) {
      tracker.clearCellMarker();
      return;
    }

    // The marker sits at the base position from setBaseLocation; direction 1 to 3 picks a sector
    // icon.
    double lat = tracker.baseLat;
    double lon = tracker.baseLon;
    if (!tracker.hasPlayServices)
      return;

    String snippet = "(" + tracker.formatLatLon(lat, lon) + ")";
    LatLng position = new LatLng(lat, lon);
    if (tracker.cellMarker != null)
      tracker.clearCellMarker();

    tracker.markerOptions.position(position);
    tracker.markerOptions.b();
    tracker.markerOptions.title(label);
    tracker.markerOptions.snippet(snippet);

    switch (direction) {
      case 1:
        tracker.markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small_030));
        break;
      case 2:
        tracker.markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small_150));
        break;
      case 3:
        tracker.markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small_270));
        break;
      default:
        tracker.markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small));
        break;
    }

    tracker.cellMarker = tracker.map.addMarker(tracker.markerOptions);
    if (debug)
      Log.i ("showCellMarker", label + " " + lat + " " + lon + " direction " + direction);
  }

    // The clear… methods put the fields back to their initial values when a provider is disabled.
    static void clearCellState() {
        cellCodeA = cellCodeB = cellCodeC = cellCodeD = 0;
        cellCodeE = cellCodeF = cellCodeG = cellCodeH = 0;
    }

    static void clearLocationState() {
        latitude = 0.0;
        longitude = 0.0;
    }

    final void clearCellIdentity() {
        cellMcc = cellMnc = -1;
        sectorDigit = 0;
        lrIndicator = 0;
    }

    /**
     * Sets signal, RSRP and RSRQ to -1 and RSSNR and CQI to their unset values, and stops
     * writeCellRow from writing the LTE signal columns.
     */
    final void clearSignalStrength() {
        signalStrength = lteRsrp = lteRsrq = readSignalLevel();
        updateLteSignal();
        lastSignalStrength = null;
        hasSignalStats = false;
    }

    final void clearGsmFields() {
        gsmLac = gsmCid = 0;
        wcdmaPsc = -1;
        gsmSignal = gsmBer = 0;
        gsmArfcn = gsmBsic = wcdmaUarfcn = -1;
        gsmTimingAdvance = 0;
    }

    final void clearCdmaFields() {
        cdmaSystemId = cdmaNetworkId = cdmaBaseId = 0;
        cdmaLatitude = cdmaLongitude = Integer.MAX_VALUE;
        cdmaDbm = cdmaEcIo = evdoDbm = evdoEcIo = evdoSnr = 0;
    }

    final void clearLteFields() {
        lteTac = cellId = 0;
        lteEarfcn = -1;
        lteTimingAdvance = lteTimingAdvance2 = -1;
        ltePci = 0;
    }

    final void clearDataFields() {
        networkType = 0;
        dataState = 0;
    }

    final void clearWifiFlags() {
        usingWifi = usingNetwork = false;
        displayProvider = null;
    }

    // Redraws all eleven lines from the current fields.
    final void refreshAllDisplays() {
        showLine1(true, lastPhoneType);
        showLine2(lastPhoneType);
        showLine23();
        messageView4.setText(lastState.toUpperCase(Locale.US) + " " + latFormat.format(latitude) + " " + lonFormat.format(longitude));
        showLine45(true);
        showLine6(lastPhoneType);
        showLine7(mmapResultCode, lastPhoneType);
        updateIpLabel();
        updateBatteryLine(this);
        updateCellLabel();
        updateSignalLabel(true, false, false);
    }

    // Recomputes the base position from the broadcast one and shows it on line 6.
    final void refreshOverlays() {
        setBaseLocation(cdmaLatitude, cdmaLongitude);
        showLine6(lastPhoneType);
    }

    // A new cell has no base position until setBaseLocation finds one.
    final void resetCellPosition() {
        baseLat = baseLon = 0.0;
        baseFound = false;
        baseFromTable = false;
    }

    final boolean isBaseFixed() {
        // True only when the base position was both found and rebuilt around the current position.
        return baseFixed && baseFound;
    }

    // A new cell has no MMAP answer yet: 0 is the "no answer" value of gpsLatitude.
    final double readGpsLatitude() {
        return 0.0;
    }

    final void clearFixState() {
        gpsLongitude = 0.0;
        accuracy = 0;
    }

    // Off LTE the LTE readings take their unset marker.
    final int readSignalLevel() {
        return -1;
    }

    final void updateLteSignal() {
        lteRssnr = Integer.MAX_VALUE;
        lteCqi = -1;
    }

    // The 30 s poll is queued, so requestCellInfo does not queue another.
    final void scheduleCellInfoPoll() {
        cellPollPending = true;
    }

    // Stops the listeners, receiver, polls and API client, and closes the log files.
    private void releaseResources() {
        // Unlike onPause this also cancels the dim timer, disconnects the client and closes both
        // logs.
        stopListening();
        if (receiverRegistered) {
            unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }
        handler.removeCallbacks(cellInfoRunnable);
        handler.removeCallbacks(screenDimTask);
        handler.removeCallbacks(reloadTask);
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        if (cellLogStream != null) {
            closeCellFile();
        }
        if (gnssLogStream != null) {
            closeGpsFile();
        }
    }

    // Lets a worker thread throw what it caught without declaring it.
    private static RuntimeException rethrow(Throwable thrown) {
        // An Error is thrown here; for other throwables the returned exception is meant for the
        // caller's throw, so throw rethrow(t) ends the method either way.
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        return thrown instanceof RuntimeException ? (RuntimeException) thrown : new RuntimeException(thrown);
    }
}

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
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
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
import com.google.android.gms.common.api.p;
import com.google.android.gms.common.api.r;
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

/**
 * Activity that tracks the serving cell, GPS and network state, shows them on eleven text lines
 * and a map, and writes cell, GPS and event logs.
 */
public class CellTracker extends FragmentActivity implements r, com.google.android.gms.common.api.s, OnMapReadyCallback {
    private static String baseStationFileName = "base_station_coordinates.csv";
    /**
     * The four spinner frames are indexed with "& 3", so this array must stay exactly four long.
     */
    static final String[] spinnerFrames = {" |", " /", " -", " \\"};
    private static int crashCount = 0;
    static boolean debug = false;
    private static int attemptCount = 0;
    private static boolean coarseLocationOk = true;
    private static boolean apiConnected = true;
    private static boolean keepScreenOn = true;
    private static boolean phoneStateOk = false;
    private static boolean locationGranted = false;
    private static boolean fineLocationGranted = false;
    private static boolean coarseLocationGranted = false;
    private static boolean storageGranted = false;
    static boolean writeCellLog = true;
    static boolean writeGpsLog = true;
    static boolean autoPostCells = true;
    static boolean enablePostData = true;
    static boolean playSound = false;
    static boolean logSatelliteDetails = false;
    static boolean logNeighborCells = false;
    private static boolean locationKnown = true;
    private static boolean showTimingAdvance = false;
    private static int accuracyMeters = 1280;
    private static boolean circlesEnabled = true;
    private static boolean runConnectivityCheck = true;
    static boolean debugMenuOn = false;
    private static final int[] primaryCodes = {271, 427, 445, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482};
    private static final int[] secondaryCodes = {2, 28, 60, 119, 300, 428, 1746, 1748, 2020};
    private static final int[] extraCodes = {4106};
    static double storedLatitude = 0.0;
    static double storedLongitude = 0.0;
    public static File dataDirectory = null;
    public static File baseStationFile = null;
    public static File exportFile = null;
    public static File importFile = null;
    public static File backupFile = null;
    private static int lteCellCount = 0;
    private static int gsmCellCount = 0;
    private static int wcdmaCellCount = 0;
    private static int cdmaCellCount = 0;
    private static int lookupHits = 0;
    private static int lookupMisses = 0;
    private static int postSuccesses = 0;
    private static int postFailures = 0;
    private static final String[] sectorDirections = {"  ", "SW", "NW", "E "};
    private static final String[] sideLabels = {"R", " ", "L"};
    private static final String[] lookupStatusNames = {"OK", "NOT FOUND", "ERROR", "SEARCHING", "TIMEOUT", "MALFORMED", "PROTOCOL",
            "EOF", "I/O EXP", "IDLE"};
    Menu optionsMenu;
    int displayWidth;
    int displayHeight;
    int displayDensity;
    double cellLatitude;
    double cellLongitude;
    boolean cellPositionKnown;
    boolean cellFromDatabase;
    boolean cellFromWeb;
    private String cellLogName;
    private String gpsLogName;
    private String eventLogName;
    private File cellLogFile;
    private File gpsLogFile;
    private File eventLogFile;
    double gpsLatitude;
    double gpsLongitude;
    private int locationMode;
    int locationSource;
    private ActionBar actionBar;
    int batteryPlugged;
    int batteryLevel;
    float batteryVoltage;
    float batteryTemperature;
    String batteryStatus;
    private boolean firstRun = true;
    GoogleMap map = null;
    private Random random = new Random();
    private TextView line1TextView = null;
    private TextView line2TextView = null;
    private TextView line3TextView = null;
    private TextView line4TextView = null;
    private TextView line5TextView = null;
    private TextView line6TextView = null;
    private TextView line7TextView = null;
    private TextView line8TextView = null;
    TextView line9TextView = null;
    private TextView line10TextView = null;
    private TextView line11TextView = null;
    boolean cellInfoRequestPending = false;
    private boolean paused = false;
    private SharedPreferences preferences = null;
    private TelephonyManager telephonyManager = null;
    private boolean telephonyReady = false;
    private int phoneType = -1;
    private BaseStationLoader baseStationLoader = null;
    private int networkType = 0;
    int dataNetworkType = 0;
    private String networkOperator = "";
    private String networkOperatorName = "";
    private String simOperator = "";
    int homeMcc = -1;
    int homeMnc = -1;
    int simIndex = -1;
    int simMcc = -1;
    int simMnc = -1;
    boolean hasPlayServices = false;
    boolean isVerizon = false;
    boolean isSprint = false;
    boolean isUsCellular = false;
    boolean isGsm = false;
    boolean isLteNetwork = false;
    boolean hasSignalStats = false;
    boolean isCdmaNetwork = false;
    int cellSid = 0;
    int cellNid = 0;
    int cellBid = 0;
    int rsrpLevel = 0;
    int rsrqLevel = 0;
    int rssiLevel = 0;
    int rssnrLevel = 0;
    /**
     * Signal values start at Integer.MAX_VALUE, the value the telephony API uses for
     * "unavailable", so they are not mistaken for a real dBm reading.
     */
    int signalDbm = Integer.MAX_VALUE;
    int neighborDbm = Integer.MAX_VALUE;
    int lac = 0;
    int cid = 0;
    int tac = 0;
    int pci = 0;
    int earfcn = -1;
    int bandwidth = 0;
    int timingAdvance = 0;
    private int lastCellId = -1;
    int gsmSignal = 0;
    int gsmTimingAdvance = 0;
    private int cellTa = 0;
    int neighborCount = 0;
    int registeredCount = 0;
    int servingIndex = 0;
    private int lastLac = -1;
    private int lastCid = -1;
    private int lastPci = -1;
    private int lastTac = -1;
    boolean cellChanged = false;
    boolean lacChanged = false;
    boolean networkChanged = false;
    boolean signalChanged = false;
    private boolean roaming = false;
    private boolean airplaneMode = false;
    private String lastCellKey = null;
    private String lastNeighborKey = null;
    private Reason lastReason = Reason.NOREASON;
    private long screenDimTime = 0L;
    private long lastUpdateTime = 0L;
    ConnectivityManager connectivityManager = null;
    int connectionType = -1;
    int connectionSubtype = -1;
    int dataActivity = 0;
    int dataState = 0;
    private int callState = 0;
    int wifiRssi = -1;
    int wifiLinkSpeed = -1;
    int wifiFrequency = -1;
    int nearestDistance = Integer.MAX_VALUE;
    int nearestIndex = -1;
    private int previousIndex = -1;
    int pingCount = 0;
    int pingFailures = 0;
    String publicIp = null;
    private LocationManager locationManager = null;
    private boolean gpsEnabled = false;
    private boolean networkLocationEnabled = false;
    double gpsAltitude = -1.0;
    float gpsAccuracy = -1.0F;
    float gpsSpeed = -1.0F;
    float gpsBearing = -1.0F;
    String gpsProvider = "none";
    double fixLatitude = 0.0;
    double fixLongitude = 0.0;
    private double distanceToCell = 0.0;
    private int locationCount = 0;
    private float zoomLevel = 11.0F;
    private boolean mapReady = false;
    private boolean followGps = false;
    private boolean followCell = false;
    private boolean mapInitialized = false;
    long lastFusedLocationTime = 0L;
    long lastGpsLocationTime = 0L;
    long lastNetworkLocationTime = 0L;
    long lastCellInfoTime = 0L;
    long lastFixTime = 0L;
    private boolean logsOpen = false;
    FileOutputStream cellLogStream = null;
    FileOutputStream gpsLogStream = null;
    private FileOutputStream eventLogStream = null;
    private int cellLogLines = 0;
    private int gpsLogLines = 0;
    private int eventLogLines = 0;
    private int postCount = 0;
    private int postOk = 0;
    private int postFail = 0;
    private int lookupCount = 0;
    int updateTick = 0;
    int spinnerIndex = 0;
    private int lookupOk = 0;
    private int lookupFail = 0;
    private int lookupTimeouts = 0;
    private int lookupErrors = 0;
    private int lookupState = 0;
    private int lookupRetries = 0;
    private int statusRed = 0;
    private int statusGreen = 0;
    private int statusBlue = 0;
    int satellitesUsed = 0;
    int satellitesInView = 0;
    int lastSatellitesUsed = 0;
    int lastSatellitesInView = 0;
    private boolean gnssRegistered = false;
    private boolean statusListenerRegistered = false;
    private String cellInfoText = "";
    private String signalText = "";
    private String locationText = "";
    private String networkText = "";
    private String statusText = "";
    /**
     * Five fixed decimals, so 12.3 prints as "12.30000". At least one integer digit is always
     * shown.
     */
    DecimalFormat latitudeFormat = new DecimalFormat("##0.00000");
    DecimalFormat longitudeFormat = new DecimalFormat("##0.00000");
    DecimalFormat twoDecimalFormat = new DecimalFormat("#0.00");
    Handler handler = null;
    private ToneGenerator toneGenerator = null;
    private p apiClient = null;
    private LocationRequest locationRequest = null;
    private Method getLteSignalStrengthMethod = null;
    private Method getLteRsrpMethod = null;
    private Method getLteRsrqMethod = null;
    private Method getLteRssnrMethod = null;
    private Method getLteCqiMethod = null;
    private Method getLteDbmMethod = null;
    private Method getLteAsuMethod = null;
    private Method getLteLevelMethod = null;
    private Method getDbmMethod = null;
    private Method getAsuLevelMethod = null;
    private Method getLevelMethod = null;
    Method getNeighboringCellInfoMethod = null;
    Method getDataNetworkTypeMethod = null;
    private Method getVoiceNetworkTypeMethod = null;
    private Method getSubIdMethod = null;
    private Method getSimStateMethod = null;
    private Method getNetworkTypeNameMethod = null;
    private Field lteSignalStrengthField = null;
    private Field lteRsrpField = null;
    private Field lteRsrqField = null;
    private Field lteRssnrField = null;
    private Field lteCqiField = null;
    private Field gsmSignalStrengthField = null;
    private Field gsmBitErrorRateField = null;
    private Field cdmaDbmField = null;
    private Field cdmaEcioField = null;
    private Field evdoDbmField = null;
    private Field evdoEcioField = null;
    MarkerOptions cellMarkerOptions = new MarkerOptions();
    Marker cellMarker = null;
    MarkerOptions gpsMarkerOptions = new MarkerOptions();
    Marker gpsMarker = null;
    CircleOptions cellCircleOptions = new CircleOptions();
    Circle cellCircle = null;
    CircleOptions gpsCircleOptions = new CircleOptions();
    Circle gpsCircle = null;
    Circle[] rangeCircles = null;
    int circleCount = 0;
    SignalStrength signalStrength = null;
    CellLocation cellLocation = null;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new CrashHandler(this);
    double targetLatitude = 0.0;
    double targetLongitude = 0.0;
    int targetLac = -1;
    int targetCid = -1;
    /**
     * The pending flag is cleared only after the cell list has been processed. A request made
     * while this runs still sees it as pending.
     */
    Runnable cellInfoTask = () -> {
        processCellInfos(telephonyManager.getAllCellInfo(), true);
        cellInfoRequestPending = false;
    };
    private Runnable screenDimTask = () -> {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // 0x80 is FLAG_KEEP_SCREEN_ON. With brightness 0 the screen goes dark but stays on, so
        // updates keep coming while dimmed.
        attributes.flags |= 0x80;
        attributes.screenBrightness = 0.0F;
        getWindow().setAttributes(attributes);
        // Zero marks that no dim is scheduled any more.
        screenDimTime = 0L;
        if (CellTracker.debug) {
            Log.i("screenDimTaskRun", "Screen dimmed");
        }
        // Cell info is requested right after dimming, so the display state and cell data stay in
        // step.
        requestCellInfo("screenDimTaskRun", 0);
    };
    private View.OnLongClickListener longClickListener = new LongClickHandler(this);
    private View.OnLongClickListener otherLongClickListener = new AlternateLongClickHandler(this);
    BroadcastReceiver broadcastReceiver = new TrackerReceiver(this);
    private com.google.android.gms.common.api.x locationSettingsCallback = result -> onLocationSettingsResult((LocationSettingsResult) result);
    private com.google.android.gms.location.d fusedLocationListener = location -> {
        // The time is stored before handling, so code run from handleLocation already sees this
        // fix as the latest fused one.
        lastFusedLocationTime = System.currentTimeMillis();
        handleLocation("onNewLocationChanged", location);
    };
    private PhoneStateListener phoneStateListener = new TrackerPhoneStateListener(this);
    private LocationListener locationListener = new TrackerLocationListener(this);
    /**
     * Event codes follow GpsStatus: 1 started, 2 stopped, 3 first fix, 4 satellite status. Other
     * codes are ignored.
     */
    private GpsStatus.Listener gpsStatusListener = event -> {
        long currentTimeMillis = System.currentTimeMillis();
        Location location = getGpsLocation();
        switch (event) {
            // GPS started
            case 1:
                {
                    // Satellite counts are reset whenever the engine starts or stops, so stale
                    // counts from an earlier session are not shown.
                    satellitesUsed = 0;
                    satellitesInView = 0;
                    String line = "GPS SL " + formatTime(currentTimeMillis) + " STARTED";
                    if (CellTracker.debug) {
                        Log.v("onGpsStatusChanged", line + " (Status Listener)");
                    }
                    if (CellTracker.writeGpsLog && gpsLogStream != null) {
                        writeGpsRow(line + "\n");
                    }
                    break;
                }
            // GPS stopped
            case 2:
                {
                    satellitesUsed = 0;
                    satellitesInView = 0;
                    String line = "GPS SL " + formatTime(currentTimeMillis) + " STOPPED";
                    if (CellTracker.debug) {
                        Log.v("onGpsStatusChanged", line + " (Status Listener)");
                    }
                    if (CellTracker.writeGpsLog && gpsLogStream != null) {
                        writeGpsRow(line + "\n");
                    }
                    break;
                }
            // first fix
            case 3:
                if (android.support.v4.content.a.a(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                    GpsStatus gpsStatus;
                    try {
                        // A SecurityException ends this event early. Counts and logs stay as they
                        // were.
                        gpsStatus = locationManager.getGpsStatus(null);
                    } catch (SecurityException e1) {
                        Log.e("onGpsStatusChanged", "ACCESS_FINE_LOCATION permission needed");
                        break;
                    }
                    // Time to first fix is in milliseconds and is logged in seconds, so 34500
                    // becomes "34.5 sec".
                    int timeToFirstFix = gpsStatus.getTimeToFirstFix();
                    String prefix = "GPS SL " + formatTime(currentTimeMillis) + " ";
                    // The position is added only when a last GPS location exists. Otherwise the
                    // line carries only the time.
                    String line = (location != null ? prefix + location.getLatitude() + ", " + location.getLongitude() + " "
                            : prefix) + "TimetoFirstFix " + timeToFirstFix / 1000.0 + " sec";
                    if (CellTracker.debug) {
                        Log.v("onGpsStatusChanged", line + " (Status Listener)");
                    }
                    if (CellTracker.writeGpsLog && gpsLogStream != null) {
                        writeGpsRow(line + "\n");
                    }
                }
                break;
            // satellite status
            case 4:
                if (android.support.v4.content.a.a(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                    GpsStatus gpsStatus;
                    try {
                        gpsStatus = locationManager.getGpsStatus(null);
                    } catch (SecurityException e1) {
                        Log.e("onGpsStatusChanged", "ACCESS_FINE_LOCATION permission needed");
                        break;
                    }
                    // Both counts are rebuilt from scratch on every status event, not added to the
                    // previous values.
                    int inView = 0;
                    int usedInFixCount = 0;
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
                    if (CellTracker.writeGpsLog && gpsLogStream != null) {
                        writeGpsRow(line + "\n");
                    }
                    if (CellTracker.logSatelliteDetails && gpsLogStream != null) {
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
                            // A single-digit PRN gets a leading space, so PRN columns line up in
                            // the log.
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
                            if (azimuth < 100.0F) {
                                builder.append("  ");
                            }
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
                            if (CellTracker.writeGpsLog && gpsLogStream != null) {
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
    private GnssStatus.Callback gnssStatusCallback = null;
    /**
     * Indexed by the GnssStatus constellation type, 0 to 6. Names are padded to seven characters
     * so log columns line up.
     */
    final String[] constellationNames = {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO"};
    Runnable periodicTask = new TrackerTask(this);
    private Runnable exitTask = () -> {
        // Finalizers run before the process is ended with status 0. This ends the whole process,
        // not just the activity.
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    };
    int mmapHeaderLength = 21;
    int mmapBodyLength = 27;
    int mmapRecordSize = 4;
    String mmapUrl = "https://www.google.com/glm/mmap";
    String publicIpUrl = "http://www.icanhazip.com";

    // Shows power source, charge, voltage, temperature and a spinner on text line 9.
    static void updateBatteryLine(CellTracker tracker) {
        StringBuilder builder = new StringBuilder(64);
        // Plug codes follow BatteryManager: 0 battery, 1 AC, 2 USB, 4 wireless. Any other value
        // shows "???".
        switch (tracker.batteryPlugged) {
            case 0:
                {
                    builder.append("BAT ");
                    break;
                }
            case 1:
                {
                    builder.append("PWR ");
                    break;
                }
            case 2:
                {
                    builder.append("USB ");
                    break;
                }
            case 4:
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
        // A whole temperature prints without a fraction, so 25.0 shows as "25".
        if (isWholeNumber(tracker.batteryTemperature)) {
            builder.append((int) tracker.batteryTemperature);
        } else {
            builder.append(tracker.batteryTemperature);
        }
        // "& 3" keeps the index in 0 to 3 even after the counter wraps past Integer.MAX_VALUE,
        // since the low two bits of a negative int are still 0 to 3.
        String line = builder.append(" C ").append(tracker.batteryStatus).append(spinnerFrames[tracker.spinnerIndex++ & 3]).toString();
        tracker.line9TextView.setText(line);
        if (debug) {
            Log.d("Line 9", line);
        }
    }

    // Derives the sector digit from the low nibble of the cell id and compares it with the one from the PCI.
    static int guessSectorDigitLte(int cellId, int physicalCellId) {
        int sectorFromCi = 0;
        // PCIs are grouped in threes, so PCI 301 gives 301 % 3 + 1 = 2. This value is only used in
        // the log line.
        int sectorFromPci = physicalCellId % 3 + 1;
        // A cell id counts only when bits 4 to 7 are zero. Then a low nibble of 1 to 9 maps to
        // sectors 1, 2, 3 repeating. For example, 0x05 gives (5 - 1) % 3 + 1 = 2.
        if ((cellId & 0xf0) == 0) {
            int lowNibble = cellId & 0xf;
            if (lowNibble != 0 && lowNibble <= 9) {
                sectorFromCi = (lowNibble - 1) % 3 + 1;
                if (sectorFromPci != sectorFromCi) {
                    // A mismatch is logged as an error and a match as a warning, so both show in
                    // the log.
                    Log.e("guessSectorDigit_LTE", "sector from CI: " + sectorFromCi + " sector from PCI: " + sectorFromPci);
                } else {
                    Log.w("guessSectorDigit_LTE", "sector from CI: " + sectorFromCi + " sector from PCI: " + sectorFromPci);
                }
            }
        }
        // Returns 0 when the cell id gives no sector. The PCI-based value is never returned.
        return sectorFromCi;
    }

    static String dataStateName(int state) {
        String name;
        switch (state) {
            case 0:
                name = "disconnected";
                break;
            case 1:
                name = "connecting";
                break;
            case 2:
                name = "connected";
                break;
            case 3:
                name = "suspended";
                break;
            default:
                name = "unknown";
                break;
        }
        // The raw state number is always appended, so an unknown state can still be told apart
        // from others.
        return name + " (" + state + ")";
    }

    static String providerStatusName(int status) {
        String name;
        switch (status) {
            // Status codes follow LocationProvider: 0 out of service, 1 temporarily unavailable, 2
            // available.
            case 0:
                name = "Out of service";
                break;
            case 1:
                name = "Temporarily unavailable";
                break;
            case 2:
                name = "Available";
                break;
            default:
                name = "unknown " + status;
                break;
        }
        return name;
    }
}

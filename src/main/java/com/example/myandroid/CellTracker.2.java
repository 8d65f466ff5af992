package com.example.myandroid;

import android.Manifest;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.r;
import com.google.android.gms.common.e;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * Activity that shows a map together with cell and signal readings. Reflection handles into
 * telephony classes are looked up once in onCreate. Each one stays null when the lookup fails or
 * the API level skips it, so every user must check for null.
 */
public class CellTracker extends android.support.v4.app.FragmentActivity
        implements r,
        com.google.android.gms.common.api.s,
        OnMapReadyCallback {

    private static String baseStationFile = "base_station_coordinates.csv";
    static boolean debug = false;
    private static boolean coarseLocationOk = true;
    private static boolean apiConnected = true;
    private static boolean keepScreenOn = true;
    private static boolean phoneStateOk = false;
    private static boolean fineLocationGranted = false;
    private static boolean coarseLocationGranted = false;
    private static boolean storageGranted = false;
    private static boolean phoneStateGranted = false;
    private static boolean circlesEnabled = true;
    static boolean debugMenuOn = false;
    /**
     * Shared by every instance of the activity; both stay 0.0 until a position is set, and the map
     * is first centred on them.
     */
    static double latitude = 0.0;
    static double longitude = 0.0;

    int sectorMask;
    int sectorDigit;
    boolean latitudeSet;
    boolean longitudeSet;
    double lastMeasurement;
    int lastCount;

    private ActionBar actionBar;

    GoogleMap map;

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

    private SharedPreferences preferences = null;
    
    boolean hasPlayServices = false;
    
    private float zoomLevel = 11;

    private boolean satelliteView = false;
    private boolean terrainView = false;

    /**
     * Coordinates are shown with exactly five decimals, e.g. 48.1 becomes "48.10000".
     */
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("##0.00000");
    
    Handler handler = null;

    private Method
            cellInfoTypeMethod = null,
            cellInfoNameMethod = null,
            getNetworkTypeMethod = null,
            getNetworkClassMethod = null,
            currentPhoneTypeMethod = null,
            gsmSignalMethod = null,
            lteRsrpMethod = null,
            lteRsrqMethod = null,
            lteRssnrMethod = null,
            lteCqiMethod = null,
            tdScdmaDbmMethod = null;

    Method
            cdmaLteCellIdMethod = null,
            cdmaLteTacMethod = null;

    private Method
            bandMethod = null,
            getBsicMethod = null,
            getEarfcnMethod = null,
            getUarfcnMethod = null;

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

    MarkerOptions markerOptions = new MarkerOptions();

    Marker cellMarker = null;
    MarkerOptions markerOptions2 = new MarkerOptions();

	Circle circles[] = null;
	int circleCount = 0;
    
    private Thread.UncaughtExceptionHandler uncaughtHandler = new CrashReporter(this);

    private View.OnLongClickListener messageLongClickListener = new MessageLongClickListener(this);
    private View.OnLongClickListener infoLongClickListener = new InfoLongClickListener(this);

    String ipLookupUrl = "http://www.icanhazip.com";

    /**
     * Maps a cell id to a sector digit of 0..3, and 0 means unknown. Below 65535 the last decimal
     * digit is used, e.g. 12343 gives 3. Up to 16777214 the low hex nibble is used with mask 15,
     * e.g. 0x12342 gives 2. Larger ids use the low byte with mask 255. Negative ids give 0.
     */
    private int guessSectorDigitGsm(int cellId) {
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
     * Every id must exist in R.layout.main, since the views are cached here and used without
     * further lookups.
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
        // With debug off, the debug menu is always forced off, whatever state it had before.
        if (!debug) debugMenuOn = false;
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
        	restoreState(savedInstanceState);
        }
        // The layout must be set before initializetxt and the findViewById calls below, or every
        // lookup returns null.
        setContentView(R.layout.main);
        SupportMapFragment mapFragment =
             (SupportMapFragment)getSupportFragmentManager()
               .findFragmentById(R.id.map);
        // onMapReady runs later and asynchronously, so map stays null until then and code using it
        // must allow for that.
        mapFragment.getMapAsync(this);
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
        // Screen size in inches from pixels and dpi. For example, 1080 x 1920 px at 480 dpi gives
        // 2.25" x 4", for a diagonal of about 4.59".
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
        // The screen stays on while this window is visible, whatever keepScreenOn holds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView();
        if (apiConnected) {
            buildApiClient();
            requestLocationUpdates();
        }

        // This replaces the default handler for every thread in the process, not just this
        // activity.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

        // reflection results are logged only when debug is off
        boolean DEBUG = ! debug;

        // Lookups in one try block are chained. If one throws, it and every later lookup in the
        // same block stay null, while the earlier ones remain set.
        try {
            gsmSignalMethod = SignalStrength.class.getDeclaredMethod("getLteSignalStrength");
            if (DEBUG) Log.v("getByReflection", gsmSignalMethod.toString());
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
            // Private fields need setAccessible before they can be read; getDeclaredField finds
            // only fields declared on that exact class.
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
            gsmSignalField = CellSignalStrengthGsm.class.getDeclaredField("mSignalStrength");
            gsmSignalField.setAccessible(true);
            if (DEBUG) Log.v("getByReflection", gsmSignalField.toString());
            gsmBitErrorField = CellSignalStrengthGsm.class.getDeclaredField("mBitErrorRate");
            gsmBitErrorField.setAccessible(true);
            if (DEBUG) Log.v("getByReflection", gsmBitErrorField.toString());
            // The GSM timing advance field is looked up only on Android N and later; on older
            // releases it stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                gsmTimingAdvanceField = CellSignalStrengthGsm.class.getDeclaredField("mTimingAdvance");
                gsmTimingAdvanceField.setAccessible(true);
                if (DEBUG) Log.v("getByReflection", gsmTimingAdvanceField.toString());
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthGsm class", e);
        }
        // CellSignalStrengthWcdma exists only from API 18 (JELLY_BEAN_MR2) on, so both WCDMA
        // fields stay null below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                wcdmaSignalField = CellSignalStrengthWcdma.class.getDeclaredField("mSignalStrength");
                wcdmaSignalField.setAccessible(true);
                if (DEBUG) Log.v("getByReflection", wcdmaSignalField.toString());
                wcdmaBitErrorField = CellSignalStrengthWcdma.class.getDeclaredField("mBitErrorRate");
                wcdmaBitErrorField.setAccessible(true);
                if (DEBUG) Log.v("getByReflection", wcdmaBitErrorField.toString());
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CellSignalStrengthWcdma class", e);
            }
        }
        // The CDMA LTE cell id and TAC methods are looked up only below Lollipop, each in its own
        // try block, so one can succeed without the other.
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
            getNetworkClassMethod = TelephonyManager.class.getDeclaredMethod("getNetworkClass", int.class);
            if (DEBUG) Log.v("getByReflection", getNetworkClassMethod.toString());
            getNetworkTypeMethod = TelephonyManager.class.getDeclaredMethod("getNetworkTypeName", int.class);
            if (DEBUG) Log.v("getByReflection", getNetworkTypeMethod.toString());
            currentPhoneTypeMethod = TelephonyManager.class.getDeclaredMethod("getCurrentPhoneType");
            if (DEBUG) Log.v("getByReflection", currentPhoneTypeMethod.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception TelephonyManager class", e);
        }
        try {
            cellInfoTypeMethod = CellInfo.class.getDeclaredMethod("getTimeStampType");
            if (DEBUG) Log.v("getByReflection", cellInfoTypeMethod.toString());
            cellInfoNameMethod = CellInfo.class.getDeclaredMethod("timeStampTypeToString", int.class);
            cellInfoNameMethod.setAccessible(true);
            if (DEBUG) Log.v("getByReflection", cellInfoNameMethod.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellInfo class", e);
        }
        try {
            // The ARFCN, BSIC, EARFCN and UARFCN lookups run only on Android M and later.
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

        hasPlayServices = checkPlayServices();
        // Room for up to 256 circles; circleCount counts the slots in use, starting at 0.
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
     * Returns true only when Play services reports SUCCESS. For a user-resolvable error it shows
     * the platform dialog with request code 10. A failure to read the services package version is
     * logged and does not change the result.
     */
    private boolean checkPlayServices() {
		boolean retval = false;
        GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
        int status = gapi.isGooglePlayServicesAvailable(getBaseContext());
        if (debug) Log.v("GooglePlayServices","status "+status);
        if (status != ConnectionResult.SUCCESS) {
            Log.e("GooglePlayServices",e.a(status));
            Log.e("GooglePlayServices",gapi.getErrorString(status));
            if (gapi.isUserResolvableError(status)) {
                Dialog dialog = gapi.getErrorDialog(CellTracker.this,status,10,(DialogInterface.OnCancelListener) null);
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
     * Satellite plus terrain gives SATELLITE, satellite alone gives HYBRID, terrain alone gives
     * TERRAIN, and neither gives NORMAL.
     */
    private static int mapTypeFor(boolean satelliteView2, boolean terrainView2) {
        return (satelliteView2) ? ((terrainView2) ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_HYBRID) : ((terrainView2) ? GoogleMap.MAP_TYPE_TERRAIN : GoogleMap.MAP_TYPE_NORMAL);
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // The next call runs only when fine location is already granted; otherwise the map is set
        // up without it.
        int allowed = android.support.v4.content.a.a(this, "android.permission.ACCESS_FINE_LOCATION");
        if (allowed == PackageManager.PERMISSION_GRANTED) {
            map.b();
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
		// The initial zoom comes from zoomLevel, which defaults to 11.
		map.a(CameraUpdateFactory.a(zoomLevel));
        recenterMap("onMapReady",latitude,longitude);
        // Each circle's tag must be a String or null, or the cast throws when the circle is
        // tapped.
        map.setOnCircleClickListener((Circle circle) -> {
            CharSequence msg = (String) circle.getTag();
            showToast(msg,-1);
        });

    }
    
    /**
     * Builds a list of only the permissions not yet granted and asks for them in one request with
     * request code 0. The granted flags are set here only for permissions that were already held.
     * Below Android M, permissions are granted at install, so the flags are set directly.
     */
    private void requestRequiredPermissions() {
        if (debug) Log.v("getPermissions", "in getPermissions()");

        /*
         *  Request device permissions
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The array has 5 slots but at most 4 are filled; it is trimmed to count before the
            // request.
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

            // Fine location is asked for under the same coarseLocationOk switch as coarse
            // location.
            if (coarseLocationOk)
            {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    fineLocationGranted = true;
                } else {
                    permission_array[count] = Manifest.permission.ACCESS_FINE_LOCATION;
                    count += 1;
                }
            }

            // Storage permission is tied to keepScreenOn.
            if (keepScreenOn)
            {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    storageGranted = true;
                } else {
                    permission_array[count] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    count += 1;
                }
            }

            // READ_PHONE_STATE is requested only while phoneStateOk is true, which it is not by
            // default.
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
            if (coarseLocationOk) fineLocationGranted = true;
            if (coarseLocationOk) coarseLocationGranted = true;
            if (keepScreenOn) storageGranted = true;
            if (phoneStateOk) phoneStateGranted = true;
        }
    }

}

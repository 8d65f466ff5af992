package com.example.myandroid;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;
import com.google.android.gms.common.api.r;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class CellTracker extends FragmentActivity implements r, com.google.android.gms.common.api.s, OnMapReadyCallback {

    private static String baseStationFileName = "base_station_coordinates.csv";
    static boolean debug = false;               // Enables debug logging
    private static boolean runConnectivityCheck = true;

    private static int crashCount = 0;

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

    /**
     * These flags are static, so they are shared by every instance of the activity and keep their
     * values when the activity is recreated in the same process.
     */
    private static boolean coarseLocationOk = true;
    private static boolean apiConnected = true;

    private static boolean keepScreenOn = true;
    private static boolean phoneStateOk = false;
    private static boolean fineLocationGranted = false;
    private static boolean coarseLocationGranted = false;
    private static boolean storageGranted = false;
    private static boolean phoneStateGranted = false;

    static boolean autoPostCells = true;         // Start listening for cells automatically
    static boolean cellWriteEnabled = true;      // Default is to write the cell file
    static boolean requestCellLocationUpdates = true;

    double gpsLatitude;
    double gpsLongitude;
    int accuracy;

    GoogleMap map = null;
    private ActionBar actionBar;
    private Random random = new Random();
    boolean cellPollPending = false;

    private TelephonyManager telephonyManager = null;
    boolean hasPlayServices = false;

    private long lastDimTime = 0;
    private long lastTouchTime = 0;


    ConnectivityManager connectivity = null;
    private LocationManager locationManager = null;

    FileOutputStream cellLogStream = null;
    FileOutputStream gnssLogStream = null;
    private FileOutputStream crashOut = null;

    private int cellLineCount = 0;
    private int gpsLineCount = 0;

    /**
     * Five decimal places are about 1.1 m of latitude.
     */
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("##0.00000");

    Handler handler = null;

    MarkerOptions markerOptions2 = new MarkerOptions();
    Marker gpsMarker = null;
    CircleOptions circleOptions2 = new CircleOptions();
    Circle circle = null;

    CircleOptions circleOptions = new CircleOptions();
    Circle accuracyCircle = null;
    Circle[] circles = null;

    double lastLatitude = 0.0;

    /**
     * Runs on the handler after the delay posted by requestCellInfo. It clears cellPollPending
     * only after processCellInfos returns, so no new poll can be queued while one is being
     * handled.
     */
    Runnable cellInfoRunnable = () -> {
        List<CellInfo> infos = telephonyManager.getAllCellInfo();
        processCellInfos(infos, true);
        cellPollPending = false;
    };

    int cellRequestLimit = 21;
    String ipLookupUrl = "http://www.icanhazip.com";


        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            if (debug) Log.w("onRequestPermitResult", "in onRequestPermissionsResult(...) (" + requestCode + ")");
            switch (requestCode) {
                case 0:
                    // permissions and grantResults are parallel arrays. If the request is
                    // interrupted both are empty, and nothing in the loop runs.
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

                                    // The system services must exist before the API client and
                                    // location updates are started. The connection callback is
                                    // then invoked directly with a null Bundle.
                                    initSystemServices();
                                    if (apiConnected) {
                                        buildApiClient();
                                        requestLocationUpdates();
                                        a((Bundle) null);   // connection callback
                                    }
                                    // Checked again here because map.b() is only reached when fine
                                    // location is actually held at this moment.
                                    if (android.support.v4.content.a.a(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                                        map.b();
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
                                    // Log files are opened only once storage permission has been
                                    // granted. The setup methods below return false until
                                    // storageGranted is set.
                                    startLogging();
                                } else {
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

 final void handleCrash(Throwable exception) {
     crashCount++;
     // A second call, such as a crash inside this handler, exits the process at once instead of
     // trying to write another report.
     if (crashCount > 1) Runtime.getRuntime().exit(0);      // Avoid recursive crash handling
     try {
         String s;
         setupCrashFile("crash");
         writeCrashString("CellTracker " + getVersionString() + "\n\n");

         Throwable t = exception;
         // Walks the cause chain. The outermost throwable is labelled "Exception:" and each cause
         // below it "Caused by:".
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
     // The note names crashFileName, which setupCrashFile sets only when storage is granted and no
     // crash stream is already open.
     if (cellWriteEnabled && cellLogStream != null) {
         writeCellString("// Uncaught Exception " + exception + " wrote to " + crashFileName + "\n");
     }
     exitApp(null, UpdateReason.EXIT);
 }

 /**
  * Converts back from the 1/14400-degree units of roundScaled, since 625 / 9 / 1E06 equals
  * 1/14400. For example, 14400 becomes 9,000,000 after * 625, then 1,000,000 after / 9, then 1.0
  * degree. The first two steps are int arithmetic, so / 9 drops any remainder before the division
  * by 1E06.
  */
 private  static double intToDecimal(int i2) {
     // Convert a scaled integer to decimal lat or lon
     double d2 = i2 * 625 / 9 / 1E06;
     return(d2);
 }

 /**
  * Scales degrees by 14400 and rounds to the nearest unit. For example, 1.5 degrees gives 21600
  * and -0.5 gives -7200. intToDecimal does the reverse.
  */
 private static int roundScaled(double latDec) {
     // Convert decimal lat or lon to a rounded integer
     // Resolution is 1/14400 degree
     return( (int) Math.round(latDec * 14400) );
 }

 /**
  * Reseeds the shared Random every call, so the same i always gives the same result. This makes
  * the value stable across redraws for a given base station id.
  */
 private int seededId(long i, int j) {
     random.setSeed(i);
     // The low 24 bits hold 0..0xFFFFFF and j sits above them. With j = 64 the top byte is 0x40,
     // which showOverlay uses as the alpha level.
     return(random.nextInt(0x1000000) + j * 0x1000000);     // j goes into the high byte
 }

 private void keepScreenBright() {
     long time = System.currentTimeMillis();
     // Skips everything within one second of dimScreen. Otherwise the touches that arrive just
     // after dimming would restore brightness and restart the dim timer.
     if (lastDimTime > 0 && time < (lastDimTime + 1 * 1000)) {       // Within a second of the last dimScreen call
         return;
     }
     WindowManager.LayoutParams params = getWindow().getAttributes();
     params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
     // -1 tells the window to follow the user's brightness setting instead of the 0 that dimScreen
     // set.
     params.screenBrightness = -1;          // Use the default brightness
     getWindow().setAttributes(params);
     // Now set the dimScreen callback
     handler.removeCallbacks(screenDimRunnable);
     // Removing the callback first keeps a single dim timer pending, so each call pushes dimming
     // back a full 60 seconds.
     int delay = 60 * 1000;              // time in milliseconds
     handler.postDelayed(screenDimRunnable, delay);
     if (debug) Log.i("setupScreenBright", "Screen dimmer timer set for " + (delay/1000) + " sec");
 }
 // ! keepScreenBright()


    public final boolean onMyLocationClick() {
        // getMyLocation returns null until the map has a location fix. In that case only an error
        // is logged.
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
        // Returns true in both cases, including when no location was available.
        return(true);
    }   // ! onMyLocationClick()

    private void requestCellInfo(String caller, int delay) {
        if (autoPostCells) {
            // Only one poll is queued at a time. A later call does not move an earlier poll;
            // cellInfoRunnable clears the flag after it has processed the cells.
            if (!cellPollPending) {
                handler.removeCallbacks(cellInfoRunnable);
                // A delay of 0 means the default of 30 seconds. The delay is given in seconds and
                // converted to milliseconds for postDelayed.
                if (delay == 0) delay = 30;
                handler.postDelayed(cellInfoRunnable, delay * 1000);
                if (debug) Log.i(caller, "Posting call to mGetAllCellInfos from " + caller + " " + delay + " sec");
                cellPollPending = true;
            }
            // Runs on every call, even when a poll is already pending.
            if (requestCellLocationUpdates) CellLocation.requestLocationUpdate();
        }
    }//! requestCellInfo()

    final boolean toggleActionBar() {
        if (debug) Log.i("LongClickFirstListener", "actionBar.isShowing " + actionBar.isShowing());
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
        return(true);
    }

    final boolean dimScreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.screenBrightness = 0;
        getWindow().setAttributes(params);
        handler.removeCallbacks(screenDimRunnable);
        // Records when dimming happened, so keepScreenBright ignores touches for the next second.
        // The pending dim timer is cancelled because the screen is already dim.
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
        // Acts only on the first event or after a gap of more than 1000 ms since the previous
        // event. lastTouchTime is updated on every event, so a drag whose events come less than a
        // second apart triggers this only once.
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
        // Always passes the event on, whether or not the throttled work ran.
        return super.dispatchTouchEvent(ev);
    }//! ! dispatchTouchEvent

    private void checkInternet() {
        ConnectivityCheckTask task = new ConnectivityCheckTask(this);
        task.execute("http://www.google.com/");
    }



    private static String fileTimestamp() {
        long nowTime = System.currentTimeMillis();
        // "kk" is hour-of-day 1-24, so the hour after midnight is written as 24. Names made then
        // do not sort in time order against those from the rest of the day.
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMdd_kkmmss", Locale.getDefault());
        return (time.format(nowTime));
    }

    /**
     * Uses the same 1-24 hour field as fileTimestamp, plus milliseconds.
     */
    private static String formatTime(long nowTime) {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS", Locale.getDefault());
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
        // Returns null both when mkdirs fails and when the path exists but is a plain file.
        // Callers must check for null.
        if (!dir.isDirectory()) { // Checks status
            Log.e("makeAppDir", dirName + " is not a directory"); // Return null
            dir = null;
        }
        return (dir);
    }   // ! makeAppDir()

    private static File makeSubDir(String dirTag) {
        File dir = null;
        String  dirName, dirPath;
        // The app directory is created once and cached in appDir.
        if (appDir == null) appDir = makeAppDir();
        if (appDir != null) {
            // The path is built from externalDir, not appDir, and repeats the "CellTracker" folder
            // name. externalDir is set by makeAppDir whenever appDir came from that call.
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

    private boolean setupCrashFile(String pathTag) {
        boolean status = false;
        if (storageGranted) {
            // Does nothing and returns false while a crash file is already open, or while storage
            // has not been granted.
            if (crashOut == null) {
                final String crashFileSuffix = ".txt";
                // Build file name as tag + time stamp + extension, e.g. "crash_yyyyMMdd_kkmmss.txt"
                crashFileName = pathTag + "_" + fileTimestamp() + crashFileSuffix;
                if (debug) Log.w("setupCrashFile", "Will write to " + crashFileName);
                // crashDir is static and made once, so later calls with a different pathTag still
                // write into the first tag's folder.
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
            // Returns false if a cell file is already open. The caller cannot tell this case apart
            // from a failure to open.
            if (cellLogStream == null) {
                if (debug) Log.d("setupCellFile", "in [setupCellFile()]...");
                final String cellFileSuffix = ".csv";
                // Build file name as tag + time stamp + extension, e.g. "cell_yyyyMMdd_kkmmss.csv"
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
                    // The row count starts over for each new file and is reported when the file is
                    // closed.
                    cellLineCount = 0;
                    if (cellWriteEnabled && cellLogStream != null) {
                        // Write the header row so we know what is what

                        String headerRow = "id,source,mUTC,connection,c_dt,MCC,MNC,LAC,CID,PSC,SID,NID,BID," +
                                "s_dt,gsmSS,gsmBER,Cdma_Lat,Cdma_Lon,CDMA_dBm,CDMA_Ecio,EvDo_dBm,EvDo_Ecio,EvDo_Snr,TAC,CI,PCI,lteSS,lteRsrp,lteRsrq,lteRssnr,lteCqi," +
                                "n_dt,NetworkType," +
                                "g_dt,Provider,Phone_Lat,Phone_Lon,Phone_Alt,Accuracy,Speed,Bearing,UsedSats,TrackedSats," +
                                "mmap_Lat,mmap_Lon,mmap_Accuracy,ARFCN,BSIC,TA," +
                                "2.3.497" + '\n';
                        // If the header cannot be written the file is closed again, so rows are
                        // never appended to a file without a header.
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
                // Build file name as tag + time stamp + extension, e.g. "gps_yyyyMMdd_kkmmss.txt"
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
                // The stream is dropped even when close fails, so later calls do not retry. A file
                // that failed to close is not passed to the media scanner.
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
        // The broadcast asks the media scanner to index the file, so it becomes visible to other
        // apps and over a USB connection without a rescan.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }


    private void initSystemServices() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }
        if (connectivity == null) connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (locationManager == null) locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }


    private static float distanceMeters (double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        // distanceBetween writes the distance in metres into result[0]. Extra elements, if
        // present, would receive bearings, so one element is enough here.
        Location.distanceBetween (lat1, lon1, lat2, lon2, result);
        return (result[0]);
    }


    private void showOverlay(boolean setLoc, int bearing, String providerName, int baseStationId) {
        if (setLoc) {
            double latitude = gpsLatitude;
            double longitude = gpsLongitude;
            int acc = accuracy;

            // Without Play Services no map overlays are drawn and any existing marker is left in
            // place.
            if (!hasPlayServices) return;
            // Add overlays....
            String accuracyString = "(" + formatLatLon(latitude, longitude) + ")";
            LatLng here = new LatLng(latitude, longitude);
            // Removes the previous marker and circle first, so at most one position marker and
            // circle are shown.
            if (gpsMarker != null || circle != null) clearGpsMarkers();
            markerOptions2.position(here);
            markerOptions2.b();
            markerOptions2.a(providerName);
            markerOptions2.b(accuracyString);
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
                // Any bearing other than 1, 2 or 3, including 0, gets the transparent icon.
                default:
                    markerOptions2.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_favicon_transparent));
                    break;
            }
            gpsMarker = map.addMarker(markerOptions2);

            if (debug) Log.i("showOverlayBC", providerName + " " + latitude + " " + longitude + " direction " + bearing + " accuracy " + acc);
            int circleColor = seededId(baseStationId, 64);      // Manually assign alpha level too
            circleOptions2.center(here);
            // The accuracy value is used directly as the circle radius in metres.
            circleOptions2.radius(acc);
            circleOptions2.a(0);
            circleOptions2.b(circleColor);
            circleOptions2.a();
            circle = map.addCircle(circleOptions2);
            if (circle != null) circle.a(providerName + "\n" + accuracyString);
        } else {
            clearGpsMarkers();
        }
    }  // ! showOverlay()
}

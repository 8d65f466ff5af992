/*
 * Drives a running CellTracker through its start, logging, crash, menu, settings and shutdown
 * paths under Robolectric. It checks the screen fields, log files, crash report, preferences and
 * saved state that result. Each test begins from the inherited setup after the app's static log
 * folders and counters are cleared, and resetStatics restores the static switches afterwards
 * because they outlive any one activity. Private fields are reached by reflection through get, set
 * and field. Menu items go through the window so onPrepareOptionsMenu runs first, and exitStatus
 * installs a SecurityManager that turns the app's process exit into an exception carrying the
 * status.
 */
package com.example.myandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 11, 12, 13, 16, 20 and 23 (start, logs, crash report, menu, settings, shutdown) and the rules under them. */
public class LogsLifecycleTest extends TrackerTest {
    /**
     * Field names of the eleven screen-line views, in the order of the ids txt_message_1 to
     * txt_message_11; lineView(n) reads index n-1.
     */
    static final String[] LINE_FIELDS = {"line1View", "line2View", "line23View", "messageView4", "line45View",
            "line6View", "line7View", "ipLabel", "messageView9", "cellLabel", "messageView11"};
    /**
     * Menu items whose checked state must survive pause and re-creation, in the order settings()
     * prints them.
     */
    static final int[] KEPT = {R.id.menuSatellite, R.id.menuTerrain, R.id.menuCenter, R.id.menuCell, R.id.menuGps,
            R.id.menuSound, R.id.menuTimingAdvance};

    /** Thrown by the test's SecurityManager where the app would end the process. */
    static final class ExitTrapped extends SecurityException {
        /**
         * The status the app passed to exit, read back by exitStatus.
         */
        final int status;

        ExitTrapped(int status) {
            this.status = status;
        }
    }

    @Override
    @Before
    public void startTracker() {
        // The log folders and the crash and Version counters are static: each test starts afresh.
        CellTracker.appDir = CellTracker.cellDir = CellTracker.gpsDir = CellTracker.crashDir = null;
        setStatic("crashCount", 0);
        setStatic("attemptCount", 0);
        // Called after the reset so the app's setup sees the cleared statics.
        super.startTracker();
    }

    @After
    public void resetStatics() {
        CellTracker.cellWriteEnabled = CellTracker.gpsWriteEnabled = true;
        CellTracker.soundEnabled = CellTracker.debugMenuOn = CellTracker.debug = false;
        setStatic("showTimingAdvance", false);
        setStatic("apiConnected", true);
        setStatic("crashCount", 0);
        setStatic("attemptCount", 0);
    }

    // Job 1: onCreate wires lines, services, handles, Play services, API client and crash handler; onMapReady the map.
    @Test
    public void startWiresActivityAndMap() throws Exception {
        for (int i = 0; i < 11; i++) {
            // Each id is looked up by name, and the matching field must hold that very view.
            int id = tracker.getResources().getIdentifier("txt_message_" + (i + 1), "id", tracker.getPackageName());
            assertSame(tracker.findViewById(id), get(tracker, LINE_FIELDS[i]));
        }
        // The first activity made no permission request.
        assertNull(shadowOf(tracker).getLastRequestedPermission());
        assertNotNull(get(tracker, "telephonyManager"));
        assertNotNull(get(tracker, "locationManager"));
        assertNotNull(tracker.connectivity);
        // The last handle of each lookup chain that SDK 35 still has.
        for (String handle : new String[]{"tdScdmaDbmMethod", "lteTimingAdvanceField", "gsmTimingAdvanceField",
                "wcdmaBitErrorField", "getBsicMethod", "getEarfcnMethod", "getUarfcnMethod"}) {
            // The handle name is the assertion message, so a failure says which lookup is missing.
            assertNotNull(handle, get(tracker, handle));
        }
        assertTrue(tracker.hasPlayServices);
        assertTrue(((GoogleApiClient) get(tracker, "googleApiClient")).isConnected());
        // 5000 ms, the same interval fix() waits out before each location.
        assertEquals(5000L, get(get(tracker, "locationRequest"), "interval"));
        // The default uncaught handler is a CrashReporter that points back at this activity.
        assertSame(tracker, ((CrashReporter) Thread.getDefaultUncaughtExceptionHandler()).tracker);
        GoogleMap map = tracker.map;
        assertEquals("[a, b, c, d, e, f, g, h]", map.getUiSettings().getApplied().toString());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(11f, map.getCameraPosition().zoom, 0f);
        assertTrue(map.isMyLocationEnabled());
        assertNotNull(map.getOnMyLocationButtonClickListener());
        assertNotNull(map.getOnCircleClickListener());
        // Without fine location and storage: both are asked for, the map has no my-location layer, and it is
        // centred on the known position.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CellTracker.latitude = 48.1;
        CellTracker.longitude = 11.5;
        // A second activity is only created, so its permission request and map setup run with the
        // two permissions denied.
        ActivityController<CellTracker> second = Robolectric.buildActivity(CellTracker.class).create();
        idle();
        PermissionsRequest request = shadowOf(second.get()).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(second.get().map.isMyLocationEnabled());
        assertEquals(48.1, second.get().map.getCameraPosition().target.latitude, 1e-5);
        // Destroyed so it does not linger beside the main activity.
        second.destroy();
    }

    // Job 11: header row, a row per event, Save closes the file with a toast, reopens it, and has it media-scanned.
    @Test
    public void cellLogRowsAndSave() throws Exception {
        File first = cellFile();
        long now = SystemClock.uptimeMillis();
        // A touch at (10, 10) adds a Touch row after the Resume row written at start.
        tracker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        // The file Save reopens then gets a name other than first's.
        nextSecond();
        menu(R.id.menuSave);
        List<String> rows = read(first);
        assertTrue(rows.get(0).startsWith("id,source,mUTC,connection,"));
        assertEquals("[Resume, Touch, Save]", reasons(rows));
        // The toast counts three lines while the file holds the header plus three data rows.
        assertTrue(ShadowToast.showedToast("Saved: " + first + " with 3 lines"));
        assertNotEquals(first, cellFile());
        // The reopened file has a single line.
        assertEquals(1, read(cellFile()).size());
        // The closed file must have been sent to the media scanner by its file URI.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(first).equals(i.getData())));
    }

    // writeCellRow: rows have the header's columns on every branch; a TOUCH after a TOUCH is skipped;
    // the row that passes 3333 closes the file and a new one is opened.
    @Test
    public void cellRowColumnsTouchAndRotation() throws Exception {
        File first = cellFile();
        // These switches turn on the branches that add signal statistics and base position, so the
        // column check below covers them.
        tracker.hasSignalStats = true;
        tracker.baseFound = true;
        tracker.cdmaLatitude = tracker.cdmaLongitude = 100;
        assertTrue(tracker.writeCellRow(UpdateReason.TOUCH));
        // Both calls return true, yet the reasons list below shows only one Touch: the second
        // TOUCH right after a TOUCH adds no row.
        assertTrue(tracker.writeCellRow(UpdateReason.TOUCH));
        // The same writer then runs with those branches off and the reflective handles nulled, the
        // other side of each branch.
        tracker.hasSignalStats = tracker.baseFound = false;
        set(tracker, "bandMethod", null);
        set(tracker, "getEarfcnMethod", null);
        set(tracker, "getUarfcnMethod", null);
        tracker.writeCellRow(UpdateReason.DATA);
        // This TOUCH follows a DATA row, so it is written.
        tracker.writeCellRow(UpdateReason.TOUCH);
        set(tracker, "cellLineCount", 3333);
        nextSecond();
        // The SSI row still lands in the first file before the switch.
        tracker.writeCellRow(UpdateReason.SSI);
        List<String> rows = read(first);
        assertEquals("[Resume, Touch, Data, Touch, SSI]", reasons(rows));
        for (String row : rows) {
            // A split with -1 keeps trailing empty columns, so every row, header included, must
            // have exactly 50.
            assertEquals(row, 50, row.split(",", -1).length);
        }
        assertNotEquals(first, cellFile());
        assertEquals(1, read(cellFile()).size());
        assertEquals(0, get(tracker, "cellLineCount"));
    }

    // Job 12: a GPS fix writes a GNSS LL row, the row that passes 6666 opens a new file, Save closes and reopens it.
    @Test
    public void gpsLogRowsRotationAndSave() throws Exception {
        File first = gpsFile();
        fix(48.1, 11.5);
        set(tracker, "gpsLineCount", 6666);
        nextSecond();
        fix(48.2, 11.5);
        List<String> rows = read(first);
        // Both fixes are in the first file: the row that passes the limit is written before the
        // new file opens.
        assertEquals(2, rows.size());
        // Coordinates are printed with five decimals.
        assertTrue(rows.get(0), rows.get(0).startsWith("GNSS LL ") && rows.get(0).contains(" 48.10000 11.50000 alt "));
        assertTrue(rows.get(1).contains(" 48.20000 11.50000 "));
        File second = gpsFile();
        assertNotEquals(first, second);
        assertEquals(0, get(tracker, "gpsLineCount"));
        // The stream is kept so the test can show that Save replaces it.
        Object stream = tracker.gnssLogStream;
        menu(R.id.menuSave);
        // The new file has had no rows since rotation, hence 0 lines.
        assertEquals("Saved: " + second + " with 0 lines", ShadowToast.getTextOfLatestToast());
        assertNotSame(stream, tracker.gnssLogStream);
        assertNotNull(tracker.gnssLogStream);
    }

    // Job 13: an uncaught exception writes crash/crash_<time>.txt, notes it in the cell log and ends the app;
    // a second one ends it at once.
    @Test
    public void crashWritesReportAndExits() throws Exception {
        File cell = cellFile();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        RuntimeException boom = new RuntimeException("boom", new IllegalStateException("root"));
        // The handler ends the app with status 0, which exitStatus traps.
        assertEquals(0, exitStatus(() -> handler.uncaughtException(Thread.currentThread(), boom)));
        File[] reports = CellTracker.crashDir.listFiles();
        assertEquals(1, reports.length);
        assertEquals("crash", CellTracker.crashDir.getName());
        // The name is crash_ followed by eight digits, an underscore and six digits.
        assertTrue(reports[0].getName().matches("crash_\\d{8}_\\d{6}\\.txt"));
        String report = new String(Files.readAllBytes(reports[0].toPath()));
        StackTraceElement top = boom.getStackTrace()[0];
        // Version line, a blank line, the exception line, a blank line, then the throwing frame's
        // file and line number, followed by ">> " and the method name.
        assertTrue(report, report.startsWith("CellTracker Version 2.3.497 (497)  (release)\n\n"
                + "Exception: java.lang.RuntimeException: boom\n\n" + top.getFileName() + ":" + top.getLineNumber()
                + ">> crashWritesReportAndExits()\n"));
        // Causes follow with their own header.
        assertTrue(report.contains("\nCaused by: java.lang.IllegalStateException: root\n\n"));
        List<String> rows = read(cell);
        // The row before last is a comment naming the exception and the report file; the last row
        // is the Exit row.
        assertEquals("// Uncaught Exception " + boom + " wrote to " + reports[0].getName(), rows.get(rows.size() - 2));
        assertEquals("Exit", rows.get(rows.size() - 1).split(",")[1]);
        assertNull(tracker.cellLogStream);
        assertNull(tracker.gnssLogStream);
        // A second uncaught error also exits with 0 but writes no new report and leaves the first
        // one unchanged.
        assertEquals(0, exitStatus(() -> handler.uncaughtException(Thread.currentThread(), new Error("again"))));
        assertEquals(1, CellTracker.crashDir.listFiles().length);
        assertEquals(report, new String(Files.readAllBytes(reports[0].toPath())));
    }

    // Job 16: checkmarks follow the state, and Satellite, Terrain, Center, Cell, GPS, Sound, Debug and
    // Timing Advance toggle it.
    @Test
    public void menuChecksAndToggles() throws Exception {
        // Sound and airplane mode are switched on first, so the starting marks are not all
        // defaults.
        CellTracker.soundEnabled = true;
        Settings.Global.putInt(tracker.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals("false false true true true true true false false", checks());
        GoogleMap map = tracker.map;
        menu(R.id.menuSatellite);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        menu(R.id.menuTerrain);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // The first Center press turns centring off, so setting the position leaves the camera at
        // 0; the second turns it back on and the camera moves to 48.1, 11.5.
        menu(R.id.menuCenter);
        CellTracker.latitude = 48.1;
        CellTracker.longitude = 11.5;
        assertEquals(0.0, map.getCameraPosition().target.latitude, 0.0);
        menu(R.id.menuCenter);
        assertEquals("lat/lng: (48.1,11.5)", map.getCameraPosition().target.toString());
        menu(R.id.menuCell);
        assertFalse(CellTracker.cellWriteEnabled);
        // Turning cell logging off closes its stream; the GPS toggle below does the same for the
        // GNSS stream.
        assertNull(tracker.cellLogStream);
        menu(R.id.menuGps);
        assertFalse(CellTracker.gpsWriteEnabled);
        assertNull(tracker.gnssLogStream);
        menu(R.id.menuSound);
        assertFalse(CellTracker.soundEnabled);
        menu(R.id.menuDebug);
        assertTrue(CellTracker.debugMenuOn);
        // A circle is put in slot 0 so the Timing Advance toggle can be seen to remove every
        // circle and clear the slot.
        tracker.circles[0] = map.addCircle(new CircleOptions());
        menu(R.id.menuTimingAdvance);
        assertEquals(true, get(CellTracker.class, "showTimingAdvance"));
        assertTrue(map.getCircles().isEmpty());
        assertNull(tracker.circles[0]);
        assertEquals("true true true false false false true true true", checks());
        // Turning Cell back on reopens the cell log.
        menu(R.id.menuCell);
        assertTrue(CellTracker.cellWriteEnabled);
        assertNotNull(tracker.cellLogStream);
    }

    // Job 16: Airplane, Flush, Version (the fourth tap toggles debug), Legal (reload after a second), and Exit.
    @Test
    public void menuActionsAndExit() throws Exception {
        menu(R.id.menuAirplane);
        // Airplane opens the system airplane-mode settings.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(tracker).getNextStartedActivity().getAction());
        menu(R.id.menuFlush);
        assertFalse(tracker.getActionBar().isShowing());
        // Three taps show the version but leave debug off.
        for (int tap = 1; tap <= 3; tap++) {
            menu(R.id.menuVersion);
        }
        assertFalse(CellTracker.debug);
        assertEquals("Version 2.3.497 (497)  (release)", ShadowToast.getTextOfLatestToast());
        // The fourth tap turns debug on, shows the Debug item and adds (DBG) to the toast.
        menu(R.id.menuVersion);
        assertTrue(CellTracker.debug);
        assertTrue(tracker.menu.findItem(R.id.menuDebug).isVisible());
        assertEquals("Version 2.3.497 (497)  (release) (DBG)", ShadowToast.getTextOfLatestToast());
        CellTracker.latitude = 48.1;
        CellTracker.longitude = 11.5;
        lineView(4).setText("");
        menu(R.id.menuLegal);
        assertEquals("This may take a while...", ShadowToast.getTextOfLatestToast());
        assertEquals("", line(4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("NONE 48.10000 11.50000", line(4));
        File cell = cellFile();
        CellTracker.soundEnabled = true;
        // Exit ends the app with status 0, writes an Exit row, closes both logs, unregisters the
        // receiver and saves Sound to the preferences.
        assertEquals(0, exitStatus(() -> menu(R.id.menuExit)));
        assertEquals("Exit", lastReason(cell));
        assertNull(tracker.cellLogStream);
        assertNull(tracker.gnssLogStream);
        assertFalse(receiverRegistered());
        assertTrue(tracker.getPreferences(Context.MODE_PRIVATE).getBoolean("Sound", false));
    }

    // Job 20: the settings come back after a pause and restart (preferences) and after a re-creation (bundle).
    @Test
    public void settingsKeptThroughPreferencesAndBundle() throws Exception {
        // Each kept item is toggled once, so every kept mark differs from its default.
        for (int id : KEPT) {
            menu(id);
        }
        tracker.map.moveCamera(CameraUpdateFactory.zoomTo(15f));
        CellTracker.latitude = 48.1;
        CellTracker.longitude = 11.5;
        String kept = settings();
        // Zoom 15.0, then the seven kept marks in KEPT order, then the position as floats.
        assertEquals("15.0 true true false false false true true 48.1,11.5", kept);
        Bundle bundle = new Bundle();
        controller.saveInstanceState(bundle);
        controller.pause().stop().destroy();
        // Statics go back to their defaults, so only the saved state can bring the settings back.
        defaults();
        // No bundle here, so the preferences alone must restore the settings.
        restart(null);
        assertEquals(kept, settings());
        controller.pause().stop().destroy();
        // Preferences cleared and statics reset, so this time only the bundle can restore them.
        tracker.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
        defaults();
        restart(bundle);
        assertEquals(kept, settings());
    }

    // restoreState: a key missing from the bundle leaves its setting as it is.
    @Test
    public void missingKeysKeepSettings() throws Exception {
        menu(R.id.menuGps);
        menu(R.id.menuSatellite);
        String kept = settings();
        // An empty bundle has none of the keys, so every setting must stay as it was.
        tracker.onRestoreInstanceState(new Bundle());
        assertEquals(kept, settings());
    }

    // Job 23: pause writes PAUSE, stops the listeners, receiver and polls and saves the state; stop disconnects
    // the API client; destroy writes DESTROY and closes the files.
    @Test
    public void pauseStopDestroyRelease() throws Exception {
        File cell = cellFile();
        File gps = gpsFile();
        LocationManager locations = (LocationManager) get(tracker, "locationManager");
        // While resumed the cell poll is scheduled and the receiver is registered.
        assertTrue(tracker.handler.hasCallbacks(tracker.cellInfoRunnable));
        assertTrue(receiverRegistered());
        CellTracker.latitude = 48.1;
        CellTracker.longitude = 11.5;
        CellTracker.soundEnabled = true;
        controller.pause();
        assertEquals("Pause", lastReason(cell));
        // Pause drops every telephony listener.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf((TelephonyManager) get(tracker, "telephonyManager")).getEventFlags());
        assertFalse(receiverRegistered());
        assertFalse(tracker.handler.hasCallbacks(tracker.cellInfoRunnable));
        // After pause, a GNSS start and two seconds pass without adding any GPS row.
        shadowOf(locations).simulateGnssStatusStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, read(gps).size());
        assertTrue(tracker.getPreferences(Context.MODE_PRIVATE).getBoolean("Sound", false));
        GoogleApiClient client = (GoogleApiClient) get(tracker, "googleApiClient");
        assertTrue(client.isConnected());
        // Stop disconnects the client and removes all location listeners.
        controller.stop();
        assertFalse(client.isConnected());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // Destroy writes a Destroy row and closes both logs.
        controller.destroy();
        assertEquals("Destroy", lastReason(cell));
        assertNull(tracker.cellLogStream);
        assertNull(tracker.gnssLogStream);
    }

    // stop: a client that Play services reconnected after a suspension is disconnected too.
    @Test
    public void stopDisconnectsClientAfterSuspension() {
        GoogleApiClient client = (GoogleApiClient) get(tracker, "googleApiClient");
        // A suspension leaves this client connected, and stop must still disconnect it.
        tracker.onConnectionSuspended(1);
        assertTrue(client.isConnected());
        controller.pause().stop();
        assertFalse(client.isConnected());
    }

    /** Runs a menu item as the window does: onPrepareOptionsMenu, then the item's android:onClick. */
    void menu(int id) {
        // performPanelIdentifierAction returns false when nothing handled the id, which fails the
        // test; idle then runs what the item posted.
        assertTrue(tracker.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
        idle();
    }

    /** The checkmarks of the nine checkable items in menu order, after onPrepareOptionsMenu. */
    String checks() {
        tracker.onPrepareOptionsMenu(tracker.menu);
        StringBuilder s = new StringBuilder();
        // Only the first nine items are read, joined by single spaces so one assertion compares
        // them all.
        for (int i = 0; i < 9; i++) {
            s.append(i == 0 ? "" : " ").append(tracker.menu.getItem(i).isChecked());
        }
        return s.toString();
    }

    /** The kept settings: map zoom, the checkmarks of the kept items, and the position. */
    String settings() {
        tracker.onPrepareOptionsMenu(tracker.menu);
        StringBuilder s = new StringBuilder().append(tracker.map.getCameraPosition().zoom);
        for (int id : KEPT) {
            s.append(' ').append(tracker.menu.findItem(id).isChecked());
        }
        // Printed as floats, so 48.1 reads as 48.1 on both sides of a comparison.
        return s.append(' ').append((float) CellTracker.latitude).append(',').append((float) CellTracker.longitude)
                .toString();
    }

    /** The static settings at their initial values, as in a new process. */
    static void defaults() {
        CellTracker.cellWriteEnabled = CellTracker.gpsWriteEnabled = true;
        CellTracker.soundEnabled = false;
        setStatic("showTimingAdvance", false);
        // Position 0, 0 is the starting value the restarted activity must overwrite.
        CellTracker.latitude = CellTracker.longitude = 0.0;
    }

    /** Starts a new CellTracker as TrackerTest does, from the given saved state. */
    void restart(Bundle state) {
        controller = Robolectric.buildActivity(CellTracker.class).create(state);
        tracker = controller.get();
        // The lookup URLs are copied from the test before start, as the first activity had them.
        tracker.mapUrl = mmapUrl;
        tracker.ipLookupUrl = ipUrl;
        // The same saved state goes to postCreate as to create.
        controller.start().postCreate(state).resume().visible();
        idle();
    }

    /** A GPS fix from the platform provider, which the API client hands on at its 5 s interval. */
    void fix(double lat, double lon) {
        // Five seconds pass first, so the client's interval has elapsed and this fix is passed on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp is set along with the wall-clock time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) get(tracker, "locationManager")).simulateLocation(location);
        idle();
    }

    boolean receiverRegistered() {
        // The receiver is matched by identity with the activity's own receiver object.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver == tracker.broadcastReceiver);
    }

    TextView lineView(int n) {
        return (TextView) get(tracker, LINE_FIELDS[n - 1]);
    }

    File cellFile() {
        return new File(CellTracker.cellDir, (String) get(tracker, "cellFileName"));
    }

    File gpsFile() {
        return new File(CellTracker.gpsDir, (String) get(tracker, "gpsFileName"));
    }

    static List<String> read(File file) throws IOException {
        return Files.readAllLines(file.toPath());
    }

    /** The source column of the data rows. */
    static String reasons(List<String> rows) {
        // The header is skipped and column 1 taken from each row, so a row "3,Touch,..." gives
        // Touch.
        return rows.stream().skip(1).map(r -> r.split(",")[1]).collect(Collectors.toList()).toString();
    }

    static String lastReason(File file) throws IOException {
        List<String> rows = read(file);
        // The source column of the file's last row.
        return rows.get(rows.size() - 1).split(",")[1];
    }

    /** Waits for the next second, so a file reopened now gets a name other than the one opened before. */
    static void nextSecond() throws InterruptedException {
        long second = System.currentTimeMillis() / 1000;
        // Polls every 20 ms until the wall-clock second changes.
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(20);
        }
    }

    /** Runs the action with Runtime.exit trapped and returns the exit status it asked for. */
    static int exitStatus(Runnable action) {
        // Permission checks are allowed, so only exit is stopped; checkExit throws ExitTrapped
        // with the requested status instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped(status);
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            // The trap may reach here wrapped in other runtime exceptions, so the whole cause
            // chain is searched.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ExitTrapped) {
                    return ((ExitTrapped) t).status;
                }
            }
            // Any other failure passes through unchanged.
            throw e;
        } finally {
            // The SecurityManager is always removed, even when the action fails.
            System.setSecurityManager(null);
        }
        // Reached only when the action returned normally without asking to exit.
        throw new AssertionError("the app did not exit");
    }

    static Object get(Object target, String name) {
        try {
            // A Class target reads a static field, with null as the instance.
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            // As with get, a Class target writes a static field.
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(String name, Object value) {
        set(CellTracker.class, name, value);
    }

    static Field field(Object target, String name) throws NoSuchFieldException {
        // Only fields the class itself declares are found, not inherited ones, and access checks
        // are turned off on the returned field.
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

/*
 * Drives the tracker's non-position features: the IP and battery lines, system broadcasts,
 * long-clicks, touch handling, the connectivity check, permission results, the self-check logs and
 * the location-settings check. Broadcasts are sent through the application and touches go through
 * dispatchTouchEvent, and private fields and methods are reached with ReflectionHelpers. Screen
 * lines are compared after spinless strips the spinner frame. Background tasks go through
 * ShadowPausedAsyncTask.overrideExecutor, so a connectivity check either runs inline or is only
 * collected. Tests that change CellTracker statics restore them in finally blocks.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** IP and battery lines, system broadcasts, long-clicks, touch, connectivity check, permission results,
 * self-check threads and the location-settings check. */
public class SystemUiTest extends TrackerTest {
    /**
     * These match the platform's grant results, PERMISSION_GRANTED 0 and PERMISSION_DENIED -1.
     */
    static final int GRANTED = 0;
    static final int DENIED = -1;
    final Application app = RuntimeEnvironment.getApplication();

    // Job 14: line 8 shows the local IPv4 and the public address; with no public address, MCC:MNC and the SIM pair.
    @Test
    public void ipLine() throws Exception {
        // The local part is the first non-loopback IPv4 of this machine. The public part expected
        // after it is what the lookup at ipLookupUrl answers.
        String ipPart = "IP " + localIpv4();
        assertTrue(line(8), waitFor(() -> spinless(line(8)).equals(ipPart + " 127.0.0.1")));
        TelephonyManager phone = (TelephonyManager) tracker.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkOperator("310260");
        shadowOf(phone).setSimOperator("26201");
        // A port with no listener makes the lookup started at resume fail.
        tracker.ipLookupUrl = closedUrl();
        controller.pause().resume();
        // A failed lookup clears the address; the next redraw (here a connectivity change) shows the pairs.
        assertTrue(waitFor(() -> ReflectionHelpers.getField(tracker, "ipInfo") == null));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // SIM operator "26201" is shown as 262:1, because the MNC is printed as a number and its
        // leading zero is lost.
        assertTrue(line(8), waitFor(() -> spinless(line(8)).equals(ipPart + " MCC:MNC 310:260 262:1 (SIM)")));
    }

    // updateIpLabel: a public address of 16+ characters gives way to MCC:MNC (no SIM pair when equal);
    // no local address; one trailing newline dropped.
    @Test
    public void ipLabelFallbacks() {
        ReflectionHelpers.setField(tracker, "localIp", "10.0.0.7");
        // This address is 17 characters, at least 16, so MCC:MNC is shown instead. Home and SIM
        // pairs are equal, so no SIM pair is added.
        ReflectionHelpers.setField(tracker, "ipInfo", "2001:db8::1:2:3:4");
        tracker.homeMcc = tracker.simMcc = 310;
        tracker.homeMnc = tracker.simMnc = 260;
        ReflectionHelpers.callInstanceMethod(tracker, "updateIpLabel");
        assertEquals("IP 10.0.0.7 MCC:MNC 310:260", spinless(line(8)));
        ReflectionHelpers.setField(tracker, "localIp", null);
        ReflectionHelpers.setField(tracker, "ipInfo", "192.0.2.9\n");
        ReflectionHelpers.callInstanceMethod(tracker, "updateIpLabel");
        assertEquals("IP  192.0.2.9", spinless(line(8)));
    }

    // Job 15: battery broadcast fills line 9; a connectivity change rereads the IP; an airplane change rebuilds the menu.
    @Test
    public void systemBroadcasts() throws Exception {
        // The frame the spinner index selects now; masking with 3 keeps the index within the four
        // frames.
        String spin = CellTracker.spinChars[tracker.spinnerIndex & 3];
        // 45 of 50 gives 90%, 4123 mV gives 4.123 V, 315 tenths gives 31.5 C, and charging gives
        // CHG.
        battery(BatteryManager.BATTERY_PLUGGED_USB, 45, 50, 4123, 315, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("USB 90% 4.123 V 31.5 C CHG" + spin, line(9));

        assertTrue(waitFor(() -> line(8).contains("127.0.0.1")));
        ReflectionHelpers.setField(tracker, "ipInfo", "192.0.2.9");
        ReflectionHelpers.callInstanceMethod(tracker, "updateIpLabel");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(line(8), waitFor(() -> line(8).contains(" 127.0.0.1")));

        // The setting is written first, but the menu's check follows it only after the broadcast
        // rebuilds the menu.
        Settings.Global.putInt(tracker.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertFalse(tracker.menu.findItem(R.id.menuAirplane).isChecked());
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        idle();
        assertTrue(tracker.menu.findItem(R.id.menuAirplane).isChecked());
    }

    // updateBatteryLine and the receiver: the other plug codes, whole temperatures without a fraction,
    // an unknown status code shown as "?".
    @Test
    public void batteryLineRules() {
        // Each case is plug code, temperature in tenths, status and expected line. Plug 0, 1, 4
        // and others give BAT, PWR, WiF and ???; 250 gives 25 with no fraction and -55 gives -5.5;
        // status 5, 3, 4 and 9 give FULL, DIS, NOT and ?.
        Object[][] cases = {
                {0, 250, 5, "BAT 50% 3.7 V 25 C FULL"},
                {1, -55, 3, "PWR 50% 3.7 V -5.5 C DIS"},
                {4, 300, 4, "WiF 50% 3.7 V 30 C NOT"},
                {8, 301, 9, "??? 50% 3.7 V 30.1 C ?"}};
        for (Object[] c : cases) {
            // Level 50 of 100 gives 50%, and 3700 mV gives 3.7 V with the trailing zeros dropped.
            battery((int) c[0], 50, 100, 3700, (int) c[1], (int) c[2]);
            assertEquals(c[3], spinless(line(9)));
        }
    }

    // Job 17: long-clicks on lines 1-3 show/hide the action bar, on lines 9-11 dim the screen.
    @Test
    public void longClicks() {
        boolean showing = tracker.getActionBar().isShowing();
        for (int n = 1; n <= 3; n++) {
            // Each long-click flips the action bar, so three clicks alternate its state.
            assertTrue(view(n).performLongClick());
            idle();
            showing = !showing;
            assertEquals("line " + n, showing, tracker.getActionBar().isShowing());
        }
        for (int n = 9; n <= 11; n++) {
            // Reset to -1, the default, before each click so that 0 afterwards proves this click
            // dimmed the screen.
            tracker.getWindow().getAttributes().screenBrightness = -1;
            assertTrue(view(n).performLongClick());
            assertEquals("line " + n, 0f, brightness(), 0f);
        }
    }

    // Job 18: a touch brightens the screen, dims it 60 s later, writes a TOUCH row, runs the
    // connectivity check and polls the cells.
    @Test
    public void touch() throws Exception {
        List<Runnable> checks = captureChecks();
        // Ninety seconds lets earlier timers dim the screen and finish any pending poll, so the
        // touch starts from a dim, idle state.
        idleFor(90);
        assertEquals(0f, brightness(), 0f);
        assertFalse(tracker.cellPollPending);
        touch(SystemClock.uptimeMillis());
        assertEquals(-1f, brightness(), 0f);
        assertEquals(1, checks.size());
        assertEquals(1, rows(",Touch,"));
        assertTrue(tracker.cellPollPending);
        // The cell poll runs within two seconds of the touch.
        idleFor(2);
        assertFalse(tracker.cellPollPending);
        // At 59 s the screen is still bright; at 60 s it dims.
        idleFor(57);
        assertEquals(-1f, brightness(), 0f);
        idleFor(1);
        assertEquals(0f, brightness(), 0f);
    }

    // dispatchTouchEvent acts once a second, counted from the previous event; a touch within a second
    // of dimScreen leaves the screen dim.
    @Test
    public void touchThrottle() {
        List<Runnable> checks = captureChecks();
        long t = SystemClock.uptimeMillis();
        touch(t);
        // 1000 ms after the previous event is not more than a second, so this touch and the next
        // do nothing.
        touch(t + 1000);
        touch(t + 2000);
        assertEquals(1, checks.size());
        // 1001 ms after the t+2000 event, so this touch acts and queues a second check.
        touch(t + 3001);
        assertEquals(2, checks.size());
        view(9).performLongClick();
        // 1999 ms after the last event, so it acts and a third check is queued.
        touch(t + 5000);
        assertEquals(3, checks.size());
        assertEquals(0f, brightness(), 0f);
    }

    // Job 19: the connectivity check reports on the UI thread: nothing when reachable, a toast when not.
    @Test
    public void connectivityCheck() throws Exception {
        CellTracker.debug = true;
        // The background work runs inside execute, but the result is posted to the main looper, so
        // nothing is logged or toasted until idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new ConnectivityCheckTask(tracker).execute(ipUrl);
        assertTrue(ShadowLog.getLogsForTag("ConnectivityCheckTask").isEmpty());
        idle();
        assertEquals("reachable true", ShadowLog.getLogsForTag("ConnectivityCheckTask").get(0).msg);
        assertNull(ShadowToast.getLatestToast());
        new ConnectivityCheckTask(tracker).execute(closedUrl());
        assertNull(ShadowToast.getLatestToast());
        idle();
        assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
    }

    // Job 21: granted fine location starts the services and the API client, granted storage opens the
    // logs, a denial shows its toast.
    @Test
    public void permissionResults() throws Exception {
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The API client connected at start, as on a phone, and has asked for updates already.
        for (String field : new String[] {"telephonyManager", "locationManager"}) {
            ReflectionHelpers.setField(tracker, field, null);
        }
        // The logs are closed and storageGranted cleared, so only the storage grant can reopen
        // them.
        ReflectionHelpers.callInstanceMethod(tracker, "closeCellFile");
        ReflectionHelpers.callInstanceMethod(tracker, "closeGpsFile");
        ReflectionHelpers.setStaticField(CellTracker.class, "storageGranted", false);
        // Denying first resets the shadow's permission state before granting both.
        shadowOf(app).denyPermissions(fine, storage);
        shadowOf(app).grantPermissions(fine, storage);
        tracker.onRequestPermissionsResult(0, new String[] {fine, storage}, new int[] {GRANTED, GRANTED});
        assertNotNull(ReflectionHelpers.getField(tracker, "telephonyManager"));
        assertNotNull(tracker.cellLogStream);
        assertNotNull(tracker.gnssLogStream);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setTime(System.currentTimeMillis());
        // The fix goes to the manager the result handler created, proving its listener is
        // registered.
        LocationManager manager = ReflectionHelpers.getField(tracker, "locationManager");
        shadowOf(manager).simulateLocation(fix);
        idle();
        assertEquals(48.1, CellTracker.latitude, 1e-9);
        assertEquals(1, rows(",GPS,"));
        assertEquals(1, Files.readAllLines(((File) ReflectionHelpers.getField(tracker, "gpsFile")).toPath()).size());

        shadowOf(app).denyPermissions(fine);
        try {
            tracker.onRequestPermissionsResult(0, new String[] {fine}, new int[] {DENIED});
            assertEquals("You must grant ACCESS_FINE_LOCATION permission to get fine location",
                    ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored even if the assertion fails, so later tests see coarse location allowed.
            ReflectionHelpers.setStaticField(CellTracker.class, "coarseLocationOk", true);
        }
    }

    // onRequestPermissionsResult: the other denials show their own toasts; another request code shows none.
    @Test
    public void permissionDenials() {
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        String[] toasts = {"You must grant ACCESS_COARSE_LOCATION permission to get coarse location",
                "You should grant WRITE_EXTERNAL_STORAGE permission to write log files",
                "You should grant READ_PHONE_STATE permission to read phone state"};
        shadowOf(app).denyPermissions(permissions);
        try {
            for (int i = 0; i < permissions.length; i++) {
                tracker.onRequestPermissionsResult(0, new String[] {permissions[i]}, new int[] {DENIED});
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            }
            // Request code 1 is ignored: the toast count stays at the three shown above.
            tracker.onRequestPermissionsResult(1, permissions, new int[] {DENIED, DENIED, DENIED});
            assertEquals(3, ShadowToast.shownToastCount());
        } finally {
            ReflectionHelpers.setStaticField(CellTracker.class, "coarseLocationOk", true);
            ReflectionHelpers.setStaticField(CellTracker.class, "keepScreenOn", true);
            ReflectionHelpers.setStaticField(CellTracker.class, "phoneStateOk", false);
        }
    }

    // Job 22: onResume's self-check threads log their results.
    @Test
    public void selfCheckThreads() throws Exception {
        // The two threads log in any order, so the test waits for one entry from each.
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("myMethodL").size()
                + ShadowLog.getLogsForTag("myMethodR").size() == 2));
        ShadowLog.LogItem l = ShadowLog.getLogsForTag("myMethodL").get(0);
        ShadowLog.LogItem r = ShadowLog.getLogsForTag("myMethodR").get(0);
        assertEquals(Log.WARN, l.type);
        assertEquals("myMethodL works correctly: a 1 b 2 c 3 d 4", l.msg);
        assertEquals(Log.WARN, r.type);
        assertEquals("myMethodR works correctly: a 1 b 2 c 3 d 4", r.msg);
    }

    // chkEq: an equal neighbouring pair fails; only neighbours are compared.
    @Test
    public void chkEqComparesNeighbours() {
        // b and c are equal neighbours, so this call logs an error. In the second call a equals c,
        // but they are not neighbours, so it logs a warning.
        CellTracker.chkEq(1, 2, 2, 4, "eq");
        CellTracker.chkEq(1, 2, 1, 2, "eq");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("eq");
        assertEquals(Log.ERROR, logs.get(0).type);
        // The message names myMethodL whichever tag is passed.
        assertEquals("myMethodL failed: a 1 b 2 c 2 d 4", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
    }

    // Job 24: the settings check marks location usable only while a provider is on, and logs the states.
    @Test
    public void locationSettingsCheck() {
        CellTracker.debug = true;
        LocationManager manager = ReflectionHelpers.getField(tracker, "locationManager");
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The check runs with both providers off, so location is present but not usable.
        ReflectionHelpers.callInstanceMethod(tracker, "requestLocationUpdates");
        idle();
        assertFalse(ReflectionHelpers.getField(tracker, "locationSettingsOk"));
        assertEquals(Arrays.asList("Location present not usable ", "Network present not usable ",
                "BLE not present not usable ", "GPS present not usable "), settingsLogs());
        // One enabled provider is enough to mark location settings usable.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ReflectionHelpers.callInstanceMethod(tracker, "requestLocationUpdates");
        idle();
        assertTrue(ReflectionHelpers.getField(tracker, "locationSettingsOk"));
        assertEquals(Arrays.asList("Location present usable ", "Network present not usable ",
                "BLE not present not usable ", "GPS present usable "), settingsLogs());
    }

    private static List<String> settingsLogs() {
        List<String> all = ShadowLog.getLogsForTag("setupLocationCallback").stream()
                .map(item -> item.msg).collect(Collectors.toList());
        // Only the last four entries are compared, so earlier checks in the same test don't
        // matter. It throws if fewer than four were logged.
        return all.subList(all.size() - 4, all.size());
    }

    private void battery(int plugged, int level, int scale, int millivolts, int tenthsC, int status) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsC).putExtra(BatteryManager.EXTRA_STATUS, status));
        idle();
    }

    /** Keeps the connectivity checks a touch starts, unrun: their fixed URL is off this machine. */
    private static List<Runnable> captureChecks() {
        List<Runnable> checks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        return checks;
    }

    private void touch(long time) {
        // Down time and event time are equal, so the throttle measures from the time passed in,
        // not from the clock.
        MotionEvent event = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0);
        tracker.dispatchTouchEvent(event);
        // The event is returned to its pool once dispatched, so it must not be used afterwards.
        event.recycle();
    }

    private static void idleFor(int seconds) {
        // Advances the paused main looper's clock and runs every delayed task that falls due, such
        // as the dim timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private float brightness() {
        return tracker.getWindow().getAttributes().screenBrightness;
    }

    private View view(int n) {
        // Looks the view up by resource name; with no such id, getIdentifier gives 0 and the
        // lookup finds no view.
        return tracker.findViewById(tracker.getResources().getIdentifier("txt_message_" + n, "id",
                tracker.getPackageName()));
    }

    private long rows(String text) throws IOException {
        File file = ReflectionHelpers.getField(tracker, "cellFile");
        // Counts matching cell-log lines, header included, so the text should not occur in the
        // header.
        return Files.readAllLines(file.toPath()).stream().filter(row -> row.contains(text)).count();
    }

    /** The line without its spinner frame, or unchanged when it does not end in one. */
    private static String spinless(String line) {
        // The frame is two characters, a space and one spinner glyph, so only a line ending in one
        // of spinChars loses its last two characters.
        int cut = line.length() - 2;
        return cut >= 0 && Arrays.asList(CellTracker.spinChars).contains(line.substring(cut))
                ? line.substring(0, cut) : line;
    }

    private static String localIpv4() throws IOException {
        // Returns the first non-loopback IPv4 in interface order, or "" if there is none.
        for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(face.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        return "";
    }

    /** A URL on this machine where nothing listens. */
    private static String closedUrl() throws IOException {
        // The port is bound and then released when the try ends, so the URL points at a port with
        // nothing listening and connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }
}

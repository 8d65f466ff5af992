/*
 * Drives the tracker activity's position features under Robolectric and checks what reaches the
 * screen lines, the log files and the map. Fixes come in two ways: through the shadow
 * LocationManager to whatever listener the API client registered, or straight into the
 * CellTrackerLocationListener that a suspended connection leaves behind. Cells and CDMA base
 * positions are set on the shadow TelephonyManager, and each step is followed by idling the main
 * looper, or by waitFor where a lookup runs off that thread. The helpers read the activity's
 * private log files by reflection and find cell-log columns by header name, so the asserts hold if
 * the columns move. Static CellTracker state outlives each activity, so resetStatics puts it back
 * after every test.
 */
package com.example.myandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.Window;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Device position, GNSS status, MMAP lookup, CDMA base position and the map (jobs 6 to 10). */
public class PositionMapTest extends TrackerTest {
    /** The spinner each line ends with. */
    static final String SPIN = "[ ][|/\\\\-]";

    /**
     * The statics live on the class, not on the activity, so a test that turns them on would leak
     * into every later test. This puts apiConnected back to true, and showTimingAdvance and
     * logSatelliteDetails back to false.
     */
    @After
    public void resetStatics() {
        ReflectionHelpers.setStaticField(CellTracker.class, "apiConnected", true);
        ReflectionHelpers.setStaticField(CellTracker.class, "showTimingAdvance", false);
        CellTracker.logSatelliteDetails = false;
    }

    /**
     * Fetched from the activity itself, so shadow calls reach the same manager the tracker
     * registered its listeners with.
     */
    LocationManager lm() {
        return (LocationManager) tracker.getSystemService(Context.LOCATION_SERVICE);
    }

    TelephonyManager tm() {
        return (TelephonyManager) tracker.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Elapsed realtime is set from the same millisecond value, so both clocks on the fix agree: a
     * time of 1000 ms gives 1,000,000,000 ns.
     */
    static Location fix(String provider, double lat, double lon, float acc, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(acc);
        l.setTime(time);
        l.setElapsedRealtimeNanos(time * 1000000L);
        return l;
    }

    /** Hands the fix to the listener the API client registered (the fused stand-in). */
    void fused(Location l) {
        // Sent as a GPS-provider fix, it reaches every listener registered for that provider. idle
        // then runs the queued main-looper work, so lines, logs and camera are settled before the
        // asserts.
        shadowOf(lm()).simulateLocation(LocationManager.GPS_PROVIDER, l);
        idle();
    }

    /** The platform listener, registered once Play services are suspended. */
    LocationListener platformListener() {
        // A suspension followed by pause and resume makes the tracker fall back to platform
        // updates. Without the resume no listener would be registered, and the get below would
        // throw NoSuchElementException.
        tracker.onConnectionSuspended(1);
        controller.pause().resume();
        idle();
        List<LocationListener> all = shadowOf(lm()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER);
        return all.stream().filter(l -> l instanceof CellTrackerLocationListener).findFirst().get();
    }

    List<String> read(String field) throws IOException {
        // The log File is a private field read by reflection, and the whole file is read on every
        // call, so counts include everything written up to now.
        return Files.readAllLines(((File) ReflectionHelpers.getField(tracker, field)).toPath());
    }

    /** Cell-log rows (header dropped) as columns. */
    List<String[]> rows() throws IOException {
        // A split limit of -1 keeps trailing empty columns: "a,," gives three fields rather than
        // one, so indexes from col stay in range.
        return read("cellFile").stream().skip(1).map(r -> r.split(",", -1)).collect(Collectors.toList());
    }

    int col(String name) throws IOException {
        // Gives -1 when the header lacks the name, and indexing a row with that throws.
        return Arrays.asList(read("cellFile").get(0).split(",")).indexOf(name);
    }

    String[] lastRow() throws IOException {
        // Throws when the log holds only its header, because get(-1) is out of range.
        List<String[]> rows = rows();
        return rows.get(rows.size() - 1);
    }

    void cells(CellInfo... infos) {
        // Replaces the whole cell list rather than adding to it, so each call shows exactly the
        // cells passed.
        shadowOf(tm()).setAllCellInfo(Arrays.asList(infos));
        idle();
    }

    static CellInfo lte(int tac, int ci, int ta) {
        // Every cell is registered, with MCC 310, MNC 260, PCI 7 and fixed RSRP/RSRQ, so only TAC,
        // CI and timing advance vary. Callers pass Integer.MAX_VALUE, the platform's unavailable
        // value, to mean no timing advance.
        return CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260")
                        .setTac(tac).setCi(ci).setPci(7).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90)
                        .setRsrq(-10).setTimingAdvance(ta).build())
                .build();
    }

    void cdma(int sid, int nid, int bid, int lat, int lon) {
        CdmaCellLocation loc = new CdmaCellLocation();
        // The platform argument order is base id, latitude, longitude, system id, network id,
        // which differs from this helper's own parameter order.
        loc.setCellLocationData(bid, lat, lon, sid, nid);
        shadowOf(tm()).setCellLocation(loc);
        idle();
    }

    void menu(int id) {
        // Runs the options-menu item as if the user picked it, without opening the panel.
        tracker.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        idle();
    }

    void assertCamera(double lat, double lon) {
        LatLng target = tracker.map.getCameraPosition().target;
        assertEquals(lat, target.latitude, 1e-9);
        assertEquals(lon, target.longitude, 1e-9);
    }

    // Job 6: a fix through the API client → lines 4 and 5, GNSS LL line, GPS row, map recentred.
    @Test
    public void fusedFixShowsPositionLogsAndRecenters() throws IOException {
        Location l = fix("gps", 40.7, -73.9, 5, System.currentTimeMillis());
        l.setAltitude(12);
        l.setSpeed(2.5f);
        l.setBearing(45);
        fused(l);
        // Latitude and longitude are shown with five decimals and altitude as a whole number,
        // followed by the spinner frame.
        assertTrue(line(4), line(4).matches("GPS   40\\.70000 -73\\.90000 h 12" + SPIN));
        assertTrue(line(5), line(5).matches("acc   5 vel 2\\.50 azi  45" + SPIN));
        // The GNSS log starts empty in this test, so its first line is this fix's LL line.
        String logged = read("gpsFile").get(0);
        assertTrue(logged, logged.matches("GNSS LL \\S+ \\S+ 40\\.70000 -73\\.90000 alt 12 acc 5 vel 2\\.5 bea 45"));
        String[] row = lastRow();
        // Column 1 holds the capitalised source label, while the Provider column keeps the raw
        // provider name.
        assertEquals("GPS", row[1]);
        assertEquals("gps", row[col("Provider")]);
        // The cell log keeps the latitude unformatted ("40.7"), unlike the five-decimal screen
        // line.
        assertEquals("40.7", row[col("Phone_Lat")]);
        assertEquals("5", row[col("Accuracy")]);
        assertCamera(40.7, -73.9);
        // A provider switched on after the client connected delivers its fixes too.
        shadowOf(lm()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The one-argument simulateLocation takes its provider from the fix, here "network".
        shadowOf(lm()).simulateLocation(fix("network", 40.8, -73.8, 40, System.currentTimeMillis()));
        idle();
        assertEquals("Network", lastRow()[1]);
    }

    // Job 6: platform fixes through CellTrackerLocationListener; a disabled provider clears and redraws.
    @Test
    public void platformFixesAndDisabledProvider() throws IOException {
        LocationListener listener = platformListener();
        long now = System.currentTimeMillis();
        // Called directly on the listener, so no looper idling is needed before the asserts.
        listener.onLocationChanged(fix("network", 40.75, -73.95, 40, now));
        assertEquals("Network", lastRow()[1]);
        assertEquals(40.75, CellTracker.latitude, 0);
        assertCamera(40.75, -73.95);
        listener.onLocationChanged(fix("gps", 40.7, -73.9, 5, now));
        assertEquals("GPS", lastRow()[1]);
        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals(0.0, CellTracker.latitude, 0);
        assertTrue(line(4), line(4).startsWith("NONE 0.00000 0.00000"));
        assertEquals("none", tracker.lastState);
        for (int i = 1; i <= 11; i++) {
            assertTrue("line " + i, i == 7 || !line(i).isEmpty());
        }
    }

    // CellTrackerLocationListener's filter: after a GPS fix other providers wait 200 s from its time.
    @Test
    public void listenerDropsOtherProvidersSoonAfterGps() throws IOException {
        LocationListener listener = platformListener();
        long now = System.currentTimeMillis();
        listener.onLocationChanged(fix("gps", 40.7, -73.9, 5, now));
        int count = rows().size();
        // The network fix has the same time as the GPS fix, so it is dropped: no new row, and
        // latitude stays 40.7.
        listener.onLocationChanged(fix("network", 40.8, -73.8, 40, now));
        assertEquals(count, rows().size());
        assertEquals(40.7, CellTracker.latitude, 0);
        // The network fix at now is 199 s after this GPS fix's time, which is still inside the
        // window, so latitude stays 40.71.
        listener.onLocationChanged(fix("gps", 40.71, -73.9, 5, now - 199000));
        listener.onLocationChanged(fix("network", 40.8, -73.8, 40, now));
        assertEquals(40.71, CellTracker.latitude, 0);
        // With the GPS fix dated 201 s back, the network fix at now falls outside the window and
        // is taken.
        listener.onLocationChanged(fix("gps", 40.72, -73.9, 5, now - 201000));
        listener.onLocationChanged(fix("network", 40.8, -73.8, 40, now));
        assertEquals("Network", lastRow()[1]);
        assertEquals(40.8, CellTracker.latitude, 0);
    }

    // handleLocation: a fused fix gives a Fused row; any provider but gps, fused or network a WiFi row.
    @Test
    public void fusedAndOtherProviderRows() throws IOException {
        long now = System.currentTimeMillis();
        fused(fix("fused", 40.1, -73.9, 5, now));
        assertEquals("Fused", lastRow()[1]);
        assertTrue(line(4), line(4).matches("FUSED 40\\.10000 -73\\.90000" + SPIN));
        fused(fix("wifi", 40.2, -73.9, 5, now + 10000));
        assertEquals("WiFi", lastRow()[1]);
        assertEquals("wifi", lastRow()[col("Provider")]);
        assertTrue(line(4), line(4).startsWith("FUSED 40.10000"));
    }

    // handleLocation's small-move filter: moves under accuracy/10 right after a GPS fix are skipped, 8 at most.
    @Test
    public void smallMovesAfterGpsFixAreSkippedEightTimes() throws IOException {
        long now = System.currentTimeMillis();
        // Accuracy 50 puts the skip threshold at 5 m. A step of 0.00001° latitude is about 1.1 m,
        // so it falls under it.
        fused(fix("gps", 40.7, -73.9, 50, now));
        int count = rows().size();
        for (int i = 1; i <= 8; i++) {
            fused(fix("gps", 40.70001, -73.9, 50, now + 10000 * i));
            assertEquals(count, rows().size());
            assertTrue(line(4), line(4).contains("40.70000"));
        }
        // The ninth small move is taken, because the skip allowance is used up.
        fused(fix("gps", 40.70001, -73.9, 50, now + 90000));
        assertEquals(count + 1, rows().size());
        assertTrue(line(4), line(4).contains("40.70001"));
        // 0.0001° from the last shown fix is about 11 m, over the 5 m threshold, so this one is
        // shown.
        fused(fix("gps", 40.70011, -73.9, 50, now + 100000));
        assertTrue(line(4), line(4).contains("40.70011"));
        fused(fix("network", 41, -74, 50, now + 110000));
        // Only 1.1 m from the last GPS fix, but a network fix came in between, so the filter does
        // not apply and the fix is shown.
        fused(fix("gps", 40.70012, -73.9, 50, now + 120000));
        assertTrue(line(4), line(4).contains("40.70012"));
        // Four LL lines, one each for the first fix, the ninth, 40.70011 and 40.70012; skipped
        // fixes and the network fix add none.
        assertEquals(4, read("gpsFile").size());
    }

    // Line 5 format: accuracy and azimuth truncated and padded to three places, speed with two decimals.
    @Test
    public void line45Formats() {
        long now = System.currentTimeMillis();
        // Each case is accuracy, speed, bearing and the expected line. 7.9 is cut to 7, not
        // rounded; 3 becomes 3.00; azimuth 5 is padded to "  5".
        String[][] cases = {{"7.9", "3", "5", "acc   7 vel 3.00 azi   5"},
                {"45", "12.5", "270", "acc  45 vel 12.50 azi 270"},
                {"150", "0", "99", "acc 150 vel 0.00 azi  99"}};
        for (int i = 0; i < cases.length; i++) {
            // Latitude moves a whole degree per case and the time 10 s, so no fix is filtered as a
            // small move.
            Location l = fix("fused", 41 + i, -74, Float.parseFloat(cases[i][0]), now + 10000 * i);
            l.setSpeed(Float.parseFloat(cases[i][1]));
            l.setBearing(Float.parseFloat(cases[i][2]));
            fused(l);
            assertTrue(line(5), line(5).matches(cases[i][3] + SPIN));
        }
    }

    // Job 7: GNSS status callbacks → STARTED, first fix, satellites, pseudoranges, STOPPED; counts on line 5.
    @Test
    public void gnssStatusIsLoggedAndCounted() throws IOException {
        fused(fix("gps", 40.7, -73.9, 5, System.currentTimeMillis()));
        // Enables the per-satellite PR lines, 4 to 6 below.
        CellTracker.logSatelliteDetails = true;
        ShadowLocationManager shadow = shadowOf(lm());
        shadow.simulateGnssStatusStarted();
        // 12345 ms is logged as "12.345 sec".
        shadow.simulateGnssStatusFirstFix(12345);
        // The flags after the azimuth are ephemeris, almanac and used in fix. GPS has all three,
        // Galileo only almanac and GLONASS ephemeris and use, which gives 2 almanac, 2 ephemeris
        // and 2 used of 3.
        shadow.simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 35.5f, 30f, 45f, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 12, 8f, 5f, 200f, false, true, false, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 3, 20f, 60f, 5f, true, false, true, false, 0, false, 0)
                .build());
        shadow.simulateGnssStatusStopped();
        idle();
        List<String> log = read("gpsFile");
        String t = "GNSS SL \\S+ \\S+ ";
        assertTrue(log.get(1), log.get(1).matches(t + "STARTED"));
        assertTrue(log.get(2), log.get(2).matches(t + "40\\.70000 -73\\.90000 TimetoFirstFix 12\\.345 sec"));
        assertTrue(log.get(3), log.get(3).matches(t + "40\\.70000 -73\\.90000 "
                + "of 3 satellites, 2 have almanac, 2 have ephemeris, 2 used "));
        assertEquals("GNSS PR GPS      7 A=Y  E=Y  U=Y  Cn0DbHz 35.5 azi  45.0 ele 30.0", log.get(4));
        assertEquals("GNSS PR GALILEO 12 A=Y  E=N  U=N  Cn0DbHz  8.0 azi 200.0 ele  5.0", log.get(5));
        assertEquals("GNSS PR GLONASS  3 A=N  E=Y  U=Y  Cn0DbHz 20.0 azi   5.0 ele 60.0", log.get(6));
        assertTrue(log.get(7), log.get(7).matches(t + "STOPPED"));
        // The fix set no speed or bearing, so both show -1. "Sat 2/3" is satellites used over
        // satellites seen.
        assertTrue(line(5), line(5).matches("acc   5 vel -1\\.00 azi   -1 Sat 2/3" + SPIN));
    }

    // Job 8: a cell's MMAP answer → line 7, marker and accuracy circle, MMAP row.
    @Test
    public void cellLookupShowsAnswer() throws Exception {
        cells(lte(11001, 20482817, Integer.MAX_VALUE));
        assertTrue(waitFor(() -> line(7).startsWith("MMAP 40")));
        assertTrue(line(7), line(7).matches("MMAP 40\\.74840 -73\\.98570 s 800" + SPIN));
        Marker marker = tracker.map.getMarkers().get(0);
        assertEquals("LTE: 310:260 11001:20482817", marker.getTitle());
        assertEquals("(40.74840 -73.98570)", marker.getSnippet());
        Circle circle = tracker.map.getCircles().get(0);
        assertEquals(800, circle.getRadius(), 0);
        assertEquals(40.7484, circle.getCenter().latitude, 1e-9);
        // The circle's tag is the marker title and snippet joined by a newline, which the
        // circle-click toast shows.
        assertEquals("LTE: 310:260 11001:20482817\n(40.74840 -73.98570)", circle.getTag());
        String[] row = lastRow();
        assertEquals("Mmap", row[1]);
        // The MMAP row stores the answer unformatted: latitude, longitude, accuracy.
        assertEquals("40.7484,-73.9857,800", row[col("mmap_Lat")] + "," + row[col("mmap_Lon")] + ","
                + row[col("mmap_Accuracy")]);
    }

    // MMAP status codes: unknown cell, server down, repeated cell not retried, bad cell (code 9).
    @Test
    public void cellLookupErrors() throws Exception {
        // The operator is read at resume, so the resume is needed for "310:260" to appear in the
        // messages.
        shadowOf(tm()).setNetworkOperator("310260");
        controller.pause().resume();
        cells(lte(11001, 999, Integer.MAX_VALUE));
        assertTrue(waitFor(() -> line(7).startsWith("MMAP NOT")));
        assertTrue(line(7), line(7).matches("MMAP NOT FOUND for LTE 310:260 11001:999" + SPIN));
        assertTrue(tracker.map.getMarkers().isEmpty());
        // The socket is closed when the try ends, leaving a port where nothing listens, so the
        // next lookup fails with an I/O error.
        try (ServerSocket closed = new ServerSocket(0)) {
            tracker.mapUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/glm/mmap";
        }
        cells(lte(11001, 20482817, Integer.MAX_VALUE));
        assertTrue(waitFor(() -> line(7).startsWith("MMAP I/O")));
        assertTrue(line(7), line(7).matches("MMAP I/O EXP for LTE 310:260 11001:20482817" + SPIN));
        try (ServerSocket listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A cell already looked up is not requested again, so no connection arrives and accept
            // times out after 500 ms.
            listening.setSoTimeout(500);
            tracker.mapUrl = "http://127.0.0.1:" + listening.getLocalPort() + "/glm/mmap";
            cells(lte(11001, 20482817, Integer.MAX_VALUE));
            assertThrows(SocketTimeoutException.class, listening::accept);
        }
        cells(lte(65535, 20482817, Integer.MAX_VALUE));
        // This cell's line shows at once, without waiting, so the answer does not come from the
        // server.
        assertTrue(line(7), line(7).matches("MMAP IDLE for LTE 310:260 65535:20482817" + SPIN));
    }

    // Job 9: a broadcast base position → line 6 with distance and direction from the device.
    @Test
    public void broadcastBasePositionOnLine6() throws Exception {
        fused(fix("gps", 40.7, -73.98569, 5, System.currentTimeMillis()));
        // 0x213 is BID 531, which appears in the lookup key below.
        cdma(4106, 1, 0x213, 586777, -1065394);
        String six = line(6);
        assertTrue(six, six.matches("BASE 40\\.74840 -73\\.98569 d \\d+ N" + SPIN));
        // Tokens are BASE, latitude, longitude, "d", distance. The base is 0.0484° north of the
        // device, about 5.38 km, at the same longitude, hence N.
        int d = Integer.parseInt(six.split(" ")[4]);
        assertTrue(six, d > 5300 && d < 5450);
        assertTrue(waitFor(() -> line(7).contains("CDMA 4106:1:531")));
    }

    // setBaseLocation's corrected path: an out-of-range broadcast is unwrapped around the device (FXD).
    @Test
    public void correctedBasePosition() throws Exception {
        fused(fix("gps", 40.7, -73.9, 5, System.currentTimeMillis()));
        // Longitude MAX_VALUE is out of range; the shown base lies north and west of the device at
        // -73.9, hence NW.
        cdma(4106, 1, 0x213, (48718 << 16) | 62489, Integer.MAX_VALUE);
        assertTrue(line(6), line(6).matches("BASE 40\\.74840 -73\\.98569 d \\d+ NW \\(FXD\\)" + SPIN));
        assertTrue(waitFor(() -> line(7).contains("CDMA")));
    }

    // setBaseLocation's table path (TBL) through BaseStationLoader; a station not listed has no base.
    @Test
    public void basePositionFromTable() throws Exception {
        Files.write(new File(CellTracker.makeAppDir(), "base_station_coordinates.csv").toPath(),
                Arrays.asList("SID,NID,BID,latitude,longitude", "4106,1,531,40.75,-73.99"));
        // Resets the count of loaded stations so that the resume below reads the file just
        // written.
        ReflectionHelpers.setField(tracker, "baseStationCount", -1);
        controller.pause().resume();
        cdma(4106, 1, 531, Integer.MAX_VALUE, Integer.MAX_VALUE);
        // Both coordinates unavailable, so the position comes from the table row for 4106:1:531.
        assertTrue(line(6), line(6).matches("BASE 40\\.75000 -73\\.99000 \\(TBL\\)" + SPIN));
        assertTrue(waitFor(() -> line(7).contains("CDMA 4106:1:531")));
        cdma(4106, 1, 532, Integer.MAX_VALUE, Integer.MAX_VALUE);
        // BID 532 is not in the table, so there is no base to show.
        assertTrue(line(6), line(6).matches("BASE N/A" + SPIN));
        assertTrue(waitFor(() -> line(7).contains("CDMA 4106:1:532")));
        // 0 also means no broadcast position (processCellInfos treats it so): the table decides.
        cdma(4106, 1, 531, 0, 0);
        assertTrue(line(6), line(6).matches("BASE 40\\.75000 -73\\.99000 \\(TBL\\)" + SPIN));
        // A cell the phone holds when a new activity resumes is handed on before the table is loaded.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(CellTracker.class).create();
        tracker = controller.get();
        // The new instance gets the same lookup URLs the first one was given, so its lookups reach
        // the same servers.
        tracker.mapUrl = mmapUrl;
        tracker.ipLookupUrl = ipUrl;
        cdma(4106, 1, 531, Integer.MAX_VALUE, Integer.MAX_VALUE);
        controller.start().postCreate(null).resume().visible();
        assertTrue(line(6), line(6).matches("BASE N/A" + SPIN));
    }

    // Job 10: base marker with sector icon, TA circles in a ring of 256, circle tap, my-location, map type.
    @Test
    public void mapOverlaysAndControls() throws Exception {
        cdma(4106, 1, 0x213, 586777, -1065394);
        Marker base = tracker.map.getMarkers().get(0);
        assertEquals("CDMA: 4106:1:531", base.getTitle());
        assertEquals(R.drawable.circlered_small_150, base.getIconResourceId());
        // The marker keeps six decimals, against the five on the screen lines.
        assertEquals(40.748402, base.getPosition().latitude, 1e-6);
        assertTrue(waitFor(() -> line(7).contains("CDMA")));

        // On as the Timing Advance item sets it (the item's own connectivity check would reach out).
        ReflectionHelpers.setStaticField(CellTracker.class, "showTimingAdvance", true);
        // 257 timing-advance values for one cell; the ring keeps 256, so TA 1 is dropped and TA 2
        // is first.
        for (int ta = 1; ta <= 257; ta++) {
            cells(lte(11001, 999, ta));
        }
        // Waiting for the NOT FOUND answer ensures the lookups for CI 999 have finished before the
        // circles are counted.
        assertTrue(waitFor(() -> line(7).contains("NOT FOUND")));
        List<Circle> circles = new ArrayList<>(tracker.map.getCircles());
        assertEquals(256, circles.size());
        // The tag has two spaces before the TAC, unlike the marker title. The radius is 156 m per
        // step here: TA 2 gives 312 m and TA 257 gives 40092 m.
        assertEquals("LTE: 310:260  11001:999\nTA 2: 312 m", circles.get(0).getTag());
        Circle last = circles.get(255);
        assertEquals("LTE: 310:260  11001:999\nTA 257: 40092 m", last.getTag());
        assertEquals(40092, last.getRadius(), 0);
        // The click listener toasts the clicked circle's tag.
        tracker.map.getOnCircleClickListener().onCircleClick(last);
        assertEquals(last.getTag(), ShadowToast.getTextOfLatestToast());
        cells(CellSignalTest.gsm(true, "310", "260", 1001, 2001, -79));
        assertTrue(waitFor(() -> line(7).contains("GSM")));
        // The GSM circle is appended at the end of the ring, which still holds 256.
        assertEquals("GSM: 310:260  1001:2001\nTA 4: 4432 m", new ArrayList<>(tracker.map.getCircles()).get(255).getTag());

        shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix("gps", 52.52, 13.405, 5, System.currentTimeMillis()));
        // The button handler returns true, toasts the last known GPS position with five decimals
        // and moves the camera there.
        assertTrue(tracker.map.getOnMyLocationButtonClickListener().onMyLocationButtonClick());
        assertEquals("(52.52000 13.40500)", ShadowToast.getTextOfLatestToast());
        assertCamera(52.52, 13.405);

        // Each assert checks the map type after that pick: hybrid, then satellite, then terrain.
        menu(R.id.menuSatellite);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, tracker.map.getMapType());
        menu(R.id.menuTerrain);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, tracker.map.getMapType());
        menu(R.id.menuSatellite);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, tracker.map.getMapType());
    }
}

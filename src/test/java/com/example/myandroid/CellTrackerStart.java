/*
 * Reads a text description of the phone's state, one directive per line, into a list of cells, a
 * location fix and a battery intent, and only then lets the inherited start bring the activity up.
 * The network directive goes to the telephony shadow at once, while the other values wait in
 * fields. The test method feeds them to the running app in a fixed order: cells, then cell
 * location and signal, then the fix and the battery broadcast. It then prints the eleven screen
 * lines, the map's markers, circles and camera, and the first rows of each log file.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, left out of the test run: mvn -q test -Dtest=CellTrackerStart [-Dinput=FILE].
 * Runs the app on the device state in FILE (format in README.md) and prints its screen, map and logs.
 */
public class CellTrackerStart extends TrackerTest {
    /**
     * Every cell read from the input, in file order; the registered ones supply the serving cell
     * and the per-radio signal strengths.
     */
    final List<CellInfo> cells = new ArrayList<>();
    /**
     * Stays null when the input has no fix line, and then no location is simulated.
     */
    Location fix;
    /**
     * Stays null without a battery line, and then no broadcast is sent.
     */
    Intent battery;

    /** Reads the input. The phone is on its network before the app starts. */
    @Before
    @Override
    public void startTracker() {
        List<String> lines;
        try {
            // The path comes from the system property input, falling back to the sample file under
            // stubs when the property is unset.
            lines = Files.readAllLines(Paths.get(System.getProperty("input", "stubs/start_sample.txt")));
        } catch (IOException e) {
            // Wrapped because the overridden setup method declares no checked exceptions; a
            // missing or unreadable file fails the setup.
            throw new UncheckedIOException(e);
        }
        ShadowTelephonyManager phone =
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        // All cells share one timestamp, taken once before the loop.
        long now = SystemClock.elapsedRealtimeNanos();
        for (String line : lines) {
            // Strips a # comment and splits on runs of whitespace; a blank or comment-only line
            // yields one empty field, which matches no case and is skipped.
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            // A trailing reg marks the cell as registered and is dropped, so positions stay the
            // same either way: "gsm 1 2 3 4 reg" becomes [gsm, 1, 2, 3, 4] with reg true.
            boolean reg = f[f.length - 1].equals("reg");
            f = reg ? Arrays.copyOf(f, f.length - 1) : f;
            switch (f[0]) {
                case "network":
                    // The operator code goes to both network and SIM, and f[2] must be the suffix
                    // of an existing TelephonyManager NETWORK_TYPE_ constant, looked up by
                    // reflection.
                    phone.setNetworkOperator(f[1]);
                    phone.setSimOperator(f[1]);
                    phone.setNetworkType(ReflectionHelpers.getStaticField(TelephonyManager.class,
                            "NETWORK_TYPE_" + f[2]));
                    // All fields after the type are rejoined with single spaces, so an operator
                    // name may contain spaces.
                    phone.setNetworkOperatorName(String.join(" ", Arrays.copyOfRange(f, 3, f.length)));
                    break;
                case "lte":
                    // Field order: mcc, mnc, tac, ci, pci, earfcn, then rssi, rsrp, rsrq, rssnr,
                    // cqi, timing advance; numbers missing at the end become unavailable through
                    // i.
                    cells.add(CellInfoLteBuilder.newBuilder().setRegistered(reg).setTimeStampNanos(now)
                            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(f[1]).setMnc(f[2])
                                    .setTac(i(f, 3)).setCi(i(f, 4)).setPci(i(f, 5)).setEarfcn(i(f, 6)).build())
                            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRssi(i(f, 7))
                                    .setRsrp(i(f, 8)).setRsrq(i(f, 9)).setRssnr(i(f, 10)).setCqi(i(f, 11))
                                    .setTimingAdvance(i(f, 12)).build()).build());
                    break;
                case "gsm":
                    // Field order: mcc, mnc, lac, cid, arfcn, bsic, then rssi, bit error rate,
                    // timing advance.
                    cells.add(CellInfoGsmBuilder.newBuilder().setRegistered(reg).setTimeStampNanos(now)
                            .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc(f[1]).setMnc(f[2])
                                    .setLac(i(f, 3)).setCid(i(f, 4)).setArfcn(i(f, 5)).setBsic(i(f, 6)).build())
                            .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(i(f, 7))
                                    .setBer(i(f, 8)).setTimingAdvance(i(f, 9)).build()).build());
                    break;
                case "wcdma":
                    // Field order: mcc, mnc, lac, cid, psc, uarfcn, then rssi and bit error rate.
                    cells.add(CellInfoWcdmaBuilder.newBuilder().setRegistered(reg).setTimeStampNanos(now)
                            .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc(f[1]).setMnc(f[2])
                                    .setLac(i(f, 3)).setCid(i(f, 4)).setPsc(i(f, 5)).setUarfcn(i(f, 6)).build())
                            .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(i(f, 7))
                                    .setBer(i(f, 8)).build()).build());
                    break;
                case "cdma":
                    // No builder for CDMA; its base position is in quarter seconds of arc.
                    cells.add(new CellInfoCdma(CellInfo.CONNECTION_UNKNOWN, reg, now, new CellIdentityCdma(i(f, 2),
                            i(f, 1), i(f, 3), (int) Math.round(d(f, 5) * 14400), (int) Math.round(d(f, 4) * 14400),
                            null, null),
                            new CellSignalStrengthCdma(i(f, 6), i(f, 7), i(f, 8), i(f, 9), i(f, 10))));
                    break;
                case "fix":
                    // The first field is the provider name; that provider is also enabled on the
                    // LocationManager shadow below.
                    fix = new Location(f[1]);
                    fix.setLatitude(d(f, 2));
                    fix.setLongitude(d(f, 3));
                    fix.setAccuracy((float) d(f, 4));
                    // Altitude, speed and bearing are read only when the line has at least eight
                    // fields; a line with six or seven ignores the extras.
                    if (f.length > 7) {
                        fix.setAltitude(d(f, 5));
                        fix.setSpeed((float) d(f, 6));
                        fix.setBearing((float) d(f, 7));
                    }
                    // The fix gets the wall-clock time of reading, not a time from the file.
                    fix.setTime(System.currentTimeMillis());
                    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                            .setProviderEnabled(f[1], true);
                    break;
                case "battery":
                    // Field order: level, plugged, voltage, temperature, status.
                    battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, i(f, 1))
                            .putExtra(BatteryManager.EXTRA_PLUGGED, i(f, 2))
                            .putExtra(BatteryManager.EXTRA_VOLTAGE, i(f, 3))
                            .putExtra(BatteryManager.EXTRA_TEMPERATURE, i(f, 4))
                            .putExtra(BatteryManager.EXTRA_STATUS, i(f, 5));
                    break;
                default:
                    // Unknown directives are ignored.
                    break;
            }
        }
        // Runs last, so the network values set above are in place when the activity is created;
        // cells, fix and battery wait for the test method.
        super.startTracker();
    }

    @Test
    public void start() throws Exception {
        // The rest reaches the running app as on a phone. The first cell's MMAP answer is shown
        // before the next cell event repeats that request.
        ShadowTelephonyManager phone = shadowOf(tracker.getSystemService(TelephonyManager.class));
        if (!cells.isEmpty()) {
            phone.setAllCellInfo(cells);
            waitFor(() -> !line(7).isEmpty());
            // The serving cell is the first registered one, or the first cell when none is
            // registered.
            CellInfo serving = cells.stream().filter(CellInfo::isRegistered).findFirst().orElse(cells.get(0));
            phone.setCellLocation(serving.getCellIdentity().asCellLocation());
            // Each radio slot gets the registered cell's strength of that type, or an empty
            // default; TD-SCDMA and NR are always empty because the input cannot describe such
            // cells.
            phone.setSignalStrength(new SignalStrength(signal(new CellSignalStrengthCdma()),
                    signal(new CellSignalStrengthGsm()), signal(new CellSignalStrengthWcdma()),
                    new CellSignalStrengthTdscdma(), signal(new CellSignalStrengthLte()), new CellSignalStrengthNr()));
        }
        if (fix != null) {
            shadowOf(tracker.getSystemService(LocationManager.class)).simulateLocation(fix);
        }
        if (battery != null) {
            tracker.sendBroadcast(battery);
        }
        // The clock moves three seconds on, and idle then runs the work that came due.
        SystemClock.sleep(3000);  // then the cell poll posted by onResume runs
        idle();
        waitFor(() -> line(8).contains("127.0.0.1"));

        for (int n = 1; n <= 11; n++) {
            System.out.println(n + ": " + line(n));
        }
        for (var m : tracker.map.getMarkers()) {
            System.out.println("marker " + m.getPosition() + " title " + m.getTitle() + " snippet " + m.getSnippet());
        }
        for (var c : tracker.map.getCircles()) {
            System.out.println("circle " + c.getCenter() + " radius " + c.getRadius() + " tag "
                    + String.valueOf(c.getTag()).replace('\n', ' '));
        }
        System.out.println("camera " + tracker.map.getCameraPosition().target + " zoom " + tracker.map.getCameraPosition().zoom);
        for (File dir : new File[] {CellTracker.cellDir, CellTracker.gpsDir, CellTracker.crashDir}) {
            // A log folder the app never set stays null and prints nothing.
            for (File file : dir == null ? new File[0] : dir.listFiles()) {
                List<String> rows = Files.readAllLines(file.toPath());
                System.out.println("log " + file + " (" + rows.size() + " lines)");
                // Only the first three rows of each file are printed, after the total count.
                rows.stream().limit(3).forEach(row -> System.out.println("  " + row));
            }
        }
    }

    /** The phone's signal of that radio: the registered cell's, else none. */
    @SuppressWarnings("unchecked")
    private <T> T signal(T none) {
        // Keeps the strengths of registered cells whose class matches the given default: passing a
        // new CellSignalStrengthLte picks the first registered LTE cell's strength. The cast holds
        // because the result is either of that class or the default itself.
        return (T) cells.stream().filter(CellInfo::isRegistered).map(CellInfo::getCellSignalStrength)
                .filter(none.getClass()::isInstance).findFirst().orElse((CellSignalStrength) none);
    }

    /** A number, or unknown for "-" and for a value missing at the end of the line. */
    private static int i(String[] f, int n) {
        // Any other non-number throws NumberFormatException. An lte line with eleven fields ends
        // at rssnr, so cqi and timing advance (indices 11 and 12) come back as
        // CellInfo.UNAVAILABLE.
        return n >= f.length || f[n].equals("-") ? CellInfo.UNAVAILABLE : Integer.parseInt(f[n]);
    }

    private static double d(String[] f, int n) {
        // Unlike i, this has no default: a missing field throws ArrayIndexOutOfBoundsException and
        // "-" throws NumberFormatException, so every value read through d is required.
        return Double.parseDouble(f[n]);
    }
}

/*
 * Turns GNSS status callbacks into log lines and keeps the satellite counts on a shared
 * CellTracker. Every callback builds a "GNSS SL" line with a timestamp, logs it to logcat when
 * debug is set, and writes it through writeGpsString when GPS writing is enabled and the log
 * stream is open. Start and stop zero both counts. A status update recounts them, can add one
 * "GNSS PR" line per satellite, and calls showLine45 when either count differs from the last one
 * shown.
 */
package com.example.myandroid;

import android.location.GnssStatus;
import android.location.Location;
import android.util.Log;

/**
 * Logs GNSS status callbacks and, when enabled, writes them to the GNSS log.
 */
final class GnssStatusLogger extends android.location.GnssStatus.Callback {
    /**
     * Shared tracker whose counts, flags and log stream every callback reads or updates.
     */
    final CellTracker cellTracker;
    String extraInfo = "";  // appended to each pseudorange log line
    /**
     * Added only to the logcat copies; lines written to the GNSS log never carry it.
     */
    String callbackSuffix = "(Callback)";
    String tag = "onGnssStatusChanged";
    /**
     * Set by start, stop and first-fix; status updates build their summary in a local variable
     * instead.
     */
    String lastMessage;

    GnssStatusLogger(CellTracker cellTracker) {
        super();
        this.cellTracker = cellTracker;
    }

    @Override
    public final void onStarted() {
        long ts = System.currentTimeMillis();
        // Both counts drop to zero here; only onSatelliteStatusChanged refills them and compares
        // them with the last shown values.
        cellTracker.satellitesUsed = 0;
        cellTracker.satellitesInView = 0;
        lastMessage = "GNSS SL "+CellTracker.formatTime(ts)+" STARTED";
        if (CellTracker.debug)
            Log.v(tag, lastMessage+" "+callbackSuffix);
        if (CellTracker.gpsWriteEnabled && cellTracker.gnssLogStream != null)
            cellTracker.writeGpsString(lastMessage+"\n");
    }

    @Override
    public final void onStopped() {
        long ts = System.currentTimeMillis();
        cellTracker.satellitesUsed = 0;
        cellTracker.satellitesInView = 0;
        lastMessage = "GNSS SL "+CellTracker.formatTime(ts)+" STOPPED";
        if (CellTracker.debug)
            Log.v(tag, lastMessage+" "+callbackSuffix);
        if (CellTracker.gpsWriteEnabled && cellTracker.gnssLogStream != null)
            cellTracker.writeGpsString(lastMessage+"\n");
    }

    @Override
    public final void onFirstFix(int ttffMillis) {
        long ts = System.currentTimeMillis();
        // Position is optional: when no GPS location is available, the line leaves out the lat/lon
        // part.
        Location gpsLoc = cellTracker.getGpsLocation();
        lastMessage = "GNSS SL "+CellTracker.formatTime(ts)+" ";
        if (gpsLoc != null) {
            lastMessage += cellTracker.formatLatLon( gpsLoc.getLatitude(), gpsLoc.getLongitude()) + " ";
        }
        // Dividing by 1000.0 keeps the fraction, so 2500 ms prints as 2.5 sec rather than 2.
        lastMessage += "TimetoFirstFix "+(ttffMillis/1000.0) + " sec";
        if (CellTracker.debug)
            Log.v(tag, lastMessage+" "+callbackSuffix);
        if (CellTracker.gpsWriteEnabled && cellTracker.gnssLogStream != null)
            cellTracker.writeGpsString(lastMessage+"\n");
    }

    @Override
    public final void onSatelliteStatusChanged(android.location.GnssStatus status) {
        int n_have_a = 0;
        int n_have_e = 0;
        int n_used = 0;

        long ts = System.currentTimeMillis();
        Location gpsLoc = cellTracker.getGpsLocation();

        // The first pass only tallies the almanac, ephemeris and used-in-fix flags. It also writes
        // per-satellite logcat lines when both debug and logSatellites are set.
        int n = status.getSatelliteCount();
        for (int i =0; i < n; i++ ){
            // loop over sat list
            float azimuth = status.getAzimuthDegrees(i);
            float elevation = status.getElevationDegrees(i);
            float cnoDbHz = status.getCn0DbHz(i);
            int constellationType = status.getConstellationType(i);
            // Any constellation type outside 0 to 6 is mapped to 0, so the constellationNames
            // lookup below never sees a negative index or one above 6.
            if ((constellationType < 0) | (constellationType > 6)) {
                constellationType = 0;  // unknown
            }
            int svid = status.getSvid(i);
            boolean has_alm = status.hasAlmanacData(i);
            boolean has_eph = status.hasEphemerisData(i);
            boolean used_flag = status.usedInFix(i);
            if (has_alm)
                n_have_a += 1;
            if (has_eph)
                n_have_e += 1;
            if (used_flag)
                n_used += 1;

            if ((CellTracker.debug) && (CellTracker.logSatellites)) {
                // one line per sat
                Log.w(tag, i+" "+cellTracker.constellationNames[constellationType]+"  "+svid
                        + ((has_alm) ? " A=Y " : " A=N ")
                        + ((has_eph) ? " E=Y " : " E=N ")
                        + ((used_flag) ? " U=Y " : " U=N ")
                    + " azi "+azimuth+" ele "+elevation+" cn0 "+cnoDbHz);
            }
        }
        // In view is the raw satellite count from the status, whether or not a satellite has
        // almanac or ephemeris.
        cellTracker.satellitesInView = n;
        cellTracker.satellitesUsed = n_used;
        String messageToLog = "GNSS SL " + CellTracker.formatTime(ts) + " ";
        if (gpsLoc != null) {
            messageToLog += cellTracker.formatLatLon( gpsLoc.getLatitude(), gpsLoc.getLongitude()) + " ";
        }
        messageToLog += "of "+n+" satellites, "+n_have_a+" have almanac, "+n_have_e+" have ephemeris, "+n_used+" used ";
        if (CellTracker.debug)
            Log.v(tag, messageToLog+callbackSuffix+"\n");
        if (CellTracker.gpsWriteEnabled && cellTracker.gnssLogStream != null)
            cellTracker.writeGpsString(messageToLog+"\n");
        // Detail lines need an open stream even for their logcat copy, but they are written to the
        // file only when gpsWriteEnabled is also set.
        if (CellTracker.logSatelliteDetails && (cellTracker.gnssLogStream != null)) {
            // The second pass rereads each satellite rather than reusing values from the first
            // loop.
            for (int i = 0; i < n; i++) {
                StringBuilder msg_sb = new StringBuilder(128);

                float azimuth = status.getAzimuthDegrees(i);
                float elevation = status.getElevationDegrees(i);
                float cnoDbHz = status.getCn0DbHz(i);
                int constellationType = status.getConstellationType(i);
                if ((constellationType < 0) | (constellationType > 6)) {
                    constellationType = 0;  // unknown
                }
                int svid = status.getSvid(i);
                boolean has_alm = status.hasAlmanacData(i);
                boolean has_eph = status.hasEphemerisData(i);
                boolean used_flag = status.usedInFix(i);

                msg_sb.append("GNSS PR ");
                msg_sb.append(cellTracker.constellationNames[constellationType]).append(" ");
                // Pads single-digit ids with one space, so 7 becomes " 7" and lines up with
                // two-digit ids.
                if (svid < 10) msg_sb.append(" ");
                msg_sb.append(svid);
                msg_sb.append(has_alm ? " A=Y " : " A=N ");
                msg_sb.append(has_eph ? " E=Y " : " E=N ");
                msg_sb.append(used_flag ? " U=Y " : " U=N ");
                msg_sb.append(" Cn0DbHz ");
                // Values below 10 get one extra space, so 8.5 prints as " 8.5" and lines up with
                // 35.0.
                if (cnoDbHz < 10) msg_sb.append(" ");
                msg_sb.append(cnoDbHz);
                msg_sb.append(" azi ");
                // Azimuth is padded to three integer digits: 5.0 gets two spaces, 45.0 one, 180.0
                // none.
                if (azimuth < 100) msg_sb.append(" ");
                if (azimuth < 10) msg_sb.append(" ");
                msg_sb.append(azimuth);
                msg_sb.append(" ele ");
                if (elevation < 10) msg_sb.append(" ");
                msg_sb.append(elevation);
                String msg = msg_sb.toString();      // single string
                Log.v(tag, msg + " " + extraInfo);
                if (CellTracker.gpsWriteEnabled) {
                    if (cellTracker.gnssLogStream != null) {
                        cellTracker.writeGpsString(msg + "\n");
                    }
                }
            }
        }
        // check if list changed
        if ((cellTracker.satellitesInView != cellTracker.lastSatellitesInView) || (cellTracker.satellitesUsed != cellTracker.lastSatellitesUsed) ) {
            // Runs only when the total or used count changed. The last counts are updated after
            // the call, so showLine45 still sees the previous values there.
            cellTracker.showLine45(false);
            // These become the baseline for the next update's change test; start and stop do not
            // touch them.
            cellTracker.lastSatellitesInView = cellTracker.satellitesInView;
            cellTracker.lastSatellitesUsed = cellTracker.satellitesUsed;
        }
    }
}

/*
 * Reads a CSV of CDMA base-station positions once, in the constructor, into a map keyed by SID,
 * NID and BID, and then answers count and position lookups from that map. A missing folder or file
 * leaves the table empty. A read error leaves whatever was loaded before it. Lookups for unknown
 * stations fall back to (0.0, 0.0).
 */
package com.example.myandroid;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Table of CDMA base-station positions, read from a CSV in the app's folder with the columns
 * SID, NID, BID, latitude and longitude (degrees). Lines that do not parse, such as a header, are
 * skipped.
 */
final class BaseStationLoader {
    /**
     * Keys come from key(), so a station is found only when all three ids match; a later CSV line
     * with the same ids replaces the earlier position.
     */
    private final HashMap<String, Pair<Double, Double>> positions = new HashMap<>();

    BaseStationLoader(String fileName) {
        File dir = CellTracker.makeAppDir();
        File file = new File(dir, fileName);
        // new File with a null parent does not throw, so the file can be built before dir is
        // checked; the warning then names just the bare file name.
        if (dir == null || !file.isFile()) {
            Log.w("BaseStationLoader", "No base station table " + file);
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A line with fewer than five columns throws ArrayIndexOutOfBoundsException and a
                // non-number throws NumberFormatException; both are RuntimeExceptions caught
                // below, so one bad line skips only itself.
                String[] columns = line.split(",");
                try {
                    positions.put(key(Integer.parseInt(columns[0].trim()), Integer.parseInt(columns[1].trim()),
                            Integer.parseInt(columns[2].trim())),
                            Pair.create(Double.valueOf(columns[3].trim()), Double.valueOf(columns[4].trim())));
                } catch (RuntimeException e) {
                    if (CellTracker.debug) Log.w("BaseStationLoader", "Skipped line " + line);
                }
            }
        } catch (IOException e) {
            Log.e("BaseStationLoader", "Reading " + file, e);
        }
    }

    /**
     * For example SID 4139, NID 1 and BID 12345 give "4139:1:12345"; lookups must build the key
     * the same way the loader does.
     */
    private static String key(int sid, int nid, int bid) {
        return sid + ":" + nid + ":" + bid;
    }

    int count() {
        return positions.size();
    }

    // (0.0, 0.0) when the station is not in the table.
    Pair<Double, Double> lookupPosition(int sid, int nid, int bid) {
        Pair<Double, Double> position = positions.get(key(sid, nid, bid));
        // Callers cannot tell a missing station from one really stored at (0.0, 0.0).
        return position != null ? position : Pair.create(0.0, 0.0);
    }
}

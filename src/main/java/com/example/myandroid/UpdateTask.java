/*
 * Runnable that has the owning tracker reread its IP information and then redraw every text line.
 * The reread comes first, so the redraw uses the addresses just read.
 */
package com.example.myandroid;

import android.util.Log;

/**
 * Reloads the IP addresses and redraws every text line; posted from the Legal menu item.
 */
final class UpdateTask implements Runnable {
    final CellTracker tracker;

    UpdateTask(CellTracker owner) {
        this.tracker = owner;
    }

    @Override
    public final void run() {
        if (CellTracker.debug) Log.i("UpdateTask", "reloading");
        tracker.readIpInfo();
        tracker.refreshAllDisplays();
    }
}

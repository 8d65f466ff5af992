/*
 * Turns the broadcasts it receives into CellTracker state. A battery change copies plug state,
 * level, voltage, temperature and status into the tracker's fields and then redraws the battery
 * line. A connectivity change rereads the IP information, and an airplane-mode change rebuilds the
 * options menu. Any other action only reaches the debug log.
 */
package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.util.Log;

/**
 * Receives the battery, power, airplane, connectivity and location broadcasts onResume registers.
 */
final class SystemStateReceiver extends BroadcastReceiver {
    /**
     * Battery status codes follow BatteryManager: 2 charging, 3 discharging, 4 not charging, 5 full.
     */
    private static final String[] statusNames = {"?", "?", "CHG", "DIS", "NOT", "FULL"};
    final CellTracker tracker;

    SystemStateReceiver(CellTracker owner) {
        this.tracker = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (CellTracker.debug) Log.i("onReceive", CellTracker.simpleClassName(action));
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            tracker.batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // The level is scaled to a percentage with integer division, e.g. level 45 of scale 50
            // gives 90. A missing scale defaults to 100, which leaves the level as sent.
            tracker.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                    / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // The extras are in millivolts and tenths of a degree.
            tracker.batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0F;
            // For example, 3975 mV becomes 3.975 and 287 becomes 28.7 degrees.
            tracker.batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0F;
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 1);
            // A missing status defaults to 1, and any code outside 0 to 5 is also mapped to index
            // 1, so both show "?" instead of throwing.
            tracker.batteryStatus = statusNames[status >= 0 && status < statusNames.length ? status : 1];
            // Called only after every battery field is set, so the redrawn line never mixes old
            // and new values.
            CellTracker.updateBatteryLine(tracker);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            tracker.readIpInfo();
        } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
            tracker.invalidateOptionsMenu();
        }
    }
}

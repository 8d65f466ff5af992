/*
 * Runs a fixed self-test over four constants that the constructor sets to 1, 2, 3 and 4. It logs a
 * warning when the check passes and an error otherwise.
 */
package com.example.myandroid;

import android.util.Log;

/**
 * Internal self-test that logs whether the four constants differ.
 */
final class SelfCheckRunnable implements Runnable {
    final CellTracker cellTracker;
    final int a;
    final int b;
    final int c;
    final int d;
    final String logTag;

    SelfCheckRunnable(CellTracker cellTracker, String myTag) {
        this.cellTracker = cellTracker;
        a = 1;
        b = 2;
        c = 3;
        d = 4;
        logTag = myTag;
    }

    @Override
    public final void run() {
        // Only adjacent pairs are compared; with 1 to 4 the first branch runs.
        if ((a != b) & (b != c) & (c != d)) {
            Log.w(logTag, "myMethodR works correctly: a "+a+" b "+b+" c "+c+" d "+d);
        } else {
            Log.e(logTag,"myMethodR failed: a "+a+" b "+b+" c "+c+" d "+d);
        }
    }
}

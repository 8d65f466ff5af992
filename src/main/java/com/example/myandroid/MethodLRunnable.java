/*
 * Runnable that, when run, passes the fixed values 1, 2, 3 and 4 and the tag given at construction
 * to CellTracker.chkEq.
 */
package com.example.myandroid;

/**
 * Internal self-test, the twin of SelfCheckRunnable, that has CellTracker.chkEq log its result.
 */
final class MethodLRunnable implements Runnable {
    final int a;
    final int b;
    final int c;
    final int d;
    final String logTag;

    MethodLRunnable(String myTag) {
        a = 1;
        b = 2;
        c = 3;
        d = 4;
        logTag = myTag;
    }

    @Override
    public final void run() {
        CellTracker.chkEq(a, b, c, d, logTag);
    }
}

/*
 * Forwards every uncaught exception to the owning CellTracker's handleCrash and ignores which
 * thread threw it.
 */
package com.example.myandroid;

/**
 * Default uncaught-exception handler installed by onCreate; the tracker writes the crash report.
 */
final class CrashReporter implements Thread.UncaughtExceptionHandler {
    final CellTracker tracker;

    CrashReporter(CellTracker owner) {
        this.tracker = owner;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable exception) {
        tracker.handleCrash(exception);
    }
}

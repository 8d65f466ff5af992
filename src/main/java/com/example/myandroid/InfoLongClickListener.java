/*
 * Long-click handler that passes the click to CellTracker.dimScreen and returns its result, which
 * tells Android whether the click was consumed.
 */
package com.example.myandroid;

import android.view.View;

/**
 * Long-click on text lines 9 to 11: dims the screen.
 */
final class InfoLongClickListener implements View.OnLongClickListener {
    final CellTracker tracker;

    InfoLongClickListener(CellTracker owner) {
        this.tracker = owner;
    }

    @Override
    public final boolean onLongClick(View view) {
        return tracker.dimScreen();
    }
}

/*
 * Long-click handler that passes the click to CellTracker.toggleActionBar and returns its result,
 * which Android takes as whether the click was consumed.
 */
package com.example.myandroid;

import android.view.View;

/**
 * Long-click on text lines 1 to 3: shows or hides the action bar.
 */
final class MessageLongClickListener implements View.OnLongClickListener {
    final CellTracker tracker;

    MessageLongClickListener(CellTracker owner) {
        this.tracker = owner;
    }

    @Override
    public final boolean onLongClick(View view) {
        return tracker.toggleActionBar();
    }
}

// Stand-in for Google Play services: DeferredLifecycleHelper's onCreateView step; the delegate's view replaces what the frame showed.
package com.google.android.gms.dynamic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class i implements m {

    private final DeferredLifecycleHelper helper;
    private final FrameLayout frame;
    private final LayoutInflater inflater;
    private final ViewGroup container;
    private final Bundle savedState;

    i(DeferredLifecycleHelper helper, FrameLayout frame, LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        this.helper = helper;
        this.frame = frame;
        this.inflater = inflater;
        this.container = container;
        this.savedState = savedState;
    }

    @Override
    public int a() {
        return 2;
    }

    @Override
    public void b() {
        frame.removeAllViews();
        frame.addView(helper.a.a(inflater, container, savedState));
    }
}

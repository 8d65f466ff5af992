// Stand-in for Google Play services: DeferredLifecycleHelper's onInflate step.
package com.google.android.gms.dynamic;

import android.app.Activity;
import android.os.Bundle;

final class g implements m {

    private final DeferredLifecycleHelper helper;
    private final Activity activity;
    private final Bundle options;
    private final Bundle savedState;

    g(DeferredLifecycleHelper helper, Activity activity, Bundle options, Bundle savedState) {
        this.helper = helper;
        this.activity = activity;
        this.options = options;
        this.savedState = savedState;
    }

    @Override
    public int a() {
        return 0;
    }

    @Override
    public void b() {
        helper.a.a(activity, options, savedState);
    }
}

// Stand-in for Google Play services: e's onInflate step.
package com.google.android.gms.a;

import android.app.Activity;
import android.os.Bundle;

final class g implements m {

    private final e helper;
    private final Activity activity;
    private final Bundle options;
    private final Bundle savedState;

    g(e helper, Activity activity, Bundle options, Bundle savedState) {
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

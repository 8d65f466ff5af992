// Stand-in for Google Play services: DeferredLifecycleHelper's onCreate step.
package com.google.android.gms.dynamic;

import android.os.Bundle;

final class h implements m {

    private final DeferredLifecycleHelper helper;
    private final Bundle savedState;

    h(DeferredLifecycleHelper helper, Bundle savedState) {
        this.helper = helper;
        this.savedState = savedState;
    }

    @Override
    public int a() {
        return 1;
    }

    @Override
    public void b() {
        helper.a.a(savedState);
    }
}

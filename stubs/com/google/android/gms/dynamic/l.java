// Stand-in for Google Play services: DeferredLifecycleHelper's onResume step.
package com.google.android.gms.dynamic;

final class l implements m {

    private final DeferredLifecycleHelper helper;

    l(DeferredLifecycleHelper helper) {
        this.helper = helper;
    }

    @Override
    public int a() {
        return 5;
    }

    @Override
    public void b() {
        helper.a.b();
    }
}

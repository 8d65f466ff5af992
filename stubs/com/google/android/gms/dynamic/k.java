// Stand-in for Google Play services: DeferredLifecycleHelper's onStart step.
package com.google.android.gms.dynamic;

final class k implements m {

    private final DeferredLifecycleHelper helper;

    k(DeferredLifecycleHelper helper) {
        this.helper = helper;
    }

    @Override
    public int a() {
        return 4;
    }

    @Override
    public void b() {
        helper.a.a();
    }
}

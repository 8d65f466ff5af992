// Stand-in for Google Play services: sets DeferredLifecycleHelper's delegate and runs the steps queued for it.
package com.google.android.gms.dynamic;

final class f implements OnDelegateCreatedListener {

    private final DeferredLifecycleHelper helper;

    f(DeferredLifecycleHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onDelegateCreated(LifecycleDelegate delegate) {
        helper.a = delegate;
        for (Object step : helper.c)
            ((m) step).b();
        helper.c.clear();
        helper.b_3 = null;
    }
}

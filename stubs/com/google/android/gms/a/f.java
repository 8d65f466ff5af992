// Stand-in for Google Play services: sets e's delegate and runs the steps queued for it.
package com.google.android.gms.a;

final class f implements o {

    private final e helper;

    f(e helper) {
        this.helper = helper;
    }

    @Override
    public void a(d delegate) {
        helper.a = delegate;
        for (Object step : helper.c)
            ((m) step).b();
        helper.c.clear();
        helper.b_3 = null;
    }
}

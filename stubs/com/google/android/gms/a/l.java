// Stand-in for Google Play services: e's onResume step.
package com.google.android.gms.a;

final class l implements m {

    private final e helper;

    l(e helper) {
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

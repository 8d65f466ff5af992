// Stand-in for Google Play services: e's onStart step.
package com.google.android.gms.a;

final class k implements m {

    private final e helper;

    k(e helper) {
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

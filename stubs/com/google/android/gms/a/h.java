// Stand-in for Google Play services: e's onCreate step.
package com.google.android.gms.a;

import android.os.Bundle;

final class h implements m {

    private final e helper;
    private final Bundle savedState;

    h(e helper, Bundle savedState) {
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

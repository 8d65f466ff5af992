// Stand-in for Google Play services: told when e's delegate has been made.
package com.google.android.gms.a;

public interface o {

    void a(d delegate);
}

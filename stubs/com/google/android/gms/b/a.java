// Stand-in for Google Play services (tasks): a listener told when a task completes.
package com.google.android.gms.b;

public interface a {

    void a(b task);
}

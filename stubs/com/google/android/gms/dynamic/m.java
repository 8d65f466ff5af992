// Stand-in for Google Play services: a lifecycle step DeferredLifecycleHelper queues until its delegate exists.
package com.google.android.gms.dynamic;

interface m {

    /** The lifecycle state the step reaches: 0 inflate, 1 create, 2 create view, 4 start, 5 resume. */
    int a();

    /** Runs the step on the delegate. */
    void b();
}

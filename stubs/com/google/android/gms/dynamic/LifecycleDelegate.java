// Stand-in for Google Play services: the delegate to which DeferredLifecycleHelper hands a fragment's lifecycle (for the map, the map's own).
package com.google.android.gms.dynamic;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface LifecycleDelegate {

    /** onInflate */
    void a(Activity activity, Bundle options, Bundle savedState);

    /** onCreate */
    void a(Bundle savedState);

    /** onCreateView */
    View a(LayoutInflater inflater, ViewGroup container, Bundle savedState);

    /** onStart */
    void a();

    /** onResume */
    void b();

    /** onSaveInstanceState */
    void b(Bundle outState);

    /** onPause */
    void c();

    /** onStop */
    void d();

    /** onDestroyView */
    void e();

    /** onDestroy */
    void f();

    /** onLowMemory */
    void g();
}

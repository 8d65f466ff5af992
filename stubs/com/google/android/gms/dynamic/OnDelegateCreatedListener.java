// Stand-in for Google Play services: told when DeferredLifecycleHelper's delegate has been made.
package com.google.android.gms.dynamic;

public interface OnDelegateCreatedListener {

    void onDelegateCreated(LifecycleDelegate delegate);
}

// Stand-in for Google Play services (maps): the map fragment of layout main; its lifecycle runs through DeferredLifecycleHelper.
package com.google.android.gms.maps;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final MapLifecycle lifecycle = new MapLifecycle();

    public SupportMapFragment() {
    }

    /** Calls back on the main thread with the map once the fragment is created. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // No main-thread check here, unlike the real method, which throws IllegalStateException
        // off the main thread.
        MapDelegate delegate = (MapDelegate) lifecycle.a();
        if (delegate != null)
            delegate.getMapAsync(callback);
        else
            lifecycle.waiting.add(callback);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        lifecycle.activity = activity;
        // Layout attributes are ignored and the options bundle stays empty, where the real
        // fragment reads map options from them.
        lifecycle.a(activity, new Bundle(), savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        lifecycle.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return lifecycle.a(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycle.b();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycle.c();
    }

    @Override
    public void onPause() {
        lifecycle.d();
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycle.e();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        lifecycle.f();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        lifecycle.g();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        lifecycle.h();
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycle.b(outState);
    }

    /** Makes the map's delegate once the fragment has its activity and Play services are present. */
    static final class MapLifecycle extends DeferredLifecycleHelper {
        Activity activity;
        final List<OnMapReadyCallback> waiting = new ArrayList<>();

        @Override
        protected void a(OnDelegateCreatedListener listener) {
            if (activity == null || GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS)
                return;
            MapDelegate delegate = new MapDelegate(activity);
            for (OnMapReadyCallback callback : waiting)
                delegate.getMapAsync(callback);
            waiting.clear();
            listener.onDelegateCreated(delegate);
        }
    }
}

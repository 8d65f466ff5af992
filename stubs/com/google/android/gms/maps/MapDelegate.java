// Stand-in for Google Play services (maps): the map's lifecycle, to which SupportMapFragment's helper hands on.
package com.google.android.gms.maps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.dynamic.LifecycleDelegate;

import java.util.ArrayList;
import java.util.List;

final class MapDelegate implements LifecycleDelegate {

    private final Context context;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    MapDelegate(Context context) {
        this.context = context;
    }

    /** Calls back on the main thread with the map once it is created. */
    void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
            return;
        }
        final GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }

    @Override
    public void a(Bundle savedState) {
        // Saved state is ignored, so a recreated map starts at 0,0 and zoom 0; the real map
        // restores its camera.
        map = new GoogleMap(context);
        for (OnMapReadyCallback callback : waiting)
            getMapAsync(callback);
        waiting.clear();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // A blank view, where the real map draws tiles.
        return new View(inflater.getContext());
    }

    // The stand-in draws no tiles, so the other steps have nothing to do.
    @Override
    public void a(Activity activity, Bundle options, Bundle savedState) {
    }

    @Override
    public void a() {
    }

    @Override
    public void b() {
    }

    @Override
    public void b(Bundle outState) {
    }

    @Override
    public void c() {
    }

    @Override
    public void d() {
    }

    @Override
    public void e() {
    }

    @Override
    public void f() {
    }

    @Override
    public void g() {
    }
}

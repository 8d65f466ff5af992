// Stand-in for Google Play services: the API client; connecting calls the app's onConnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /** Play services are present in the stand-in, so no connection fails and the listener is not kept. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        /**
         * No check that an API was added, unlike Play services, whose build() throws
         * IllegalArgumentException then.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<Runnable> onDisconnect = new ArrayList<>();
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    /** Connects on the main thread, then calls each onConnected. */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected)
                return;
            connected = true;
            for (ConnectionCallbacks callback : callbacks)
                callback.onConnected(null);
        });
    }

    /** Also stops what was requested through this client. */
    public void disconnect() {
        connected = false;
        for (Runnable action : onDisconnect)
            action.run();
        onDisconnect.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }

    /** Runs the action when the client disconnects; the fused provider removes its updates this way. */
    public void whenDisconnected(Runnable action) {
        onDisconnect.add(action);
    }
}

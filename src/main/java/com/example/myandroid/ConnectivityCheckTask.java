/*
 * Runs one HTTP probe on the AsyncTask background thread. doInBackground opens the first URL given
 * to execute and yields true once any response code arrives. onPostExecute runs on the UI thread
 * and toasts through the owning CellTracker only when the result is false.
 */
package com.example.myandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tries to reach a URL off the UI thread and reports the outcome back on the UI thread.
 */
final class ConnectivityCheckTask extends AsyncTask<String, Void, Boolean> {
    final CellTracker tracker;

    ConnectivityCheckTask(CellTracker owner) {
        this.tracker = owner;
    }

    @Override
    protected final Boolean doInBackground(String... urls) {
        try {
            // With no URL argument, urls[0] throws, and the catch below turns that into false like
            // any other failure.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            try {
                // getResponseCode returns -1 when the reply is not valid HTTP, so only a real
                // status line counts as reachable. disconnect runs in the finally block whether
                // the read succeeds or throws.
                return connection.getResponseCode() > 0;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("ConnectivityCheckTask", "HTTP connection", e);
            return false;
        }
    }

    @Override
    protected final void onPostExecute(Boolean reachable) {
        if (CellTracker.debug) Log.i("ConnectivityCheckTask", "reachable " + reachable);
        if (!reachable) {
            tracker.showToast("No Internet connection", -1);
        }
    }
}

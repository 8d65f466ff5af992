// Stand-in for Google Play services (tasks): a listener waiting for a task, with the executor it runs on.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

final class d {

    private final Executor executor;
    private final OnCompleteListener listener;

    d(Executor executor, OnCompleteListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /** Tells the listener, on its executor, that the task is complete. */
    void a(final Task task) {
        executor.execute(() -> listener.onComplete(task));
    }
}

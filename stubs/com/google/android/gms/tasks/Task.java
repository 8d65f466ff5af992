// Stand-in for Google Play services (tasks): a task that tells its listeners when it completes.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task {

    /** Adds a listener that runs on the executor once the task is complete. */
    public abstract Task addOnCompleteListener(Executor executor, OnCompleteListener listener);

    /** True when the task completed without an exception. */
    public abstract boolean isSuccessful();

    /** The exception the task failed with, or null. */
    public abstract Exception getException();
}

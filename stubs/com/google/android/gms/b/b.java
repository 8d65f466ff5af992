// Stand-in for Google Play services (tasks): a task that tells its listeners when it completes.
package com.google.android.gms.b;

import java.util.concurrent.Executor;

public abstract class b {

    /** Adds a listener that runs on the executor once the task is complete. */
    public abstract b a(Executor executor, a listener);

    /** True when the task completed without an exception. */
    public abstract boolean a();

    /** The exception the task failed with, or null. */
    public abstract Exception b();
}

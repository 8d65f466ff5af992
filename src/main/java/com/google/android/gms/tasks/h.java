/*
 * Records a single completion under lock a, either success with a null result or failure with an
 * exception, then calls b.a(this) outside the lock; addOnCompleteListener passes each listener to
 * b and repeats that call when the task is already complete.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

final class h extends Task
{
    /**
     * Set by a, b or c; isSuccessful needs it true and e null.
     */
    private boolean c;
    private Object d;
    private Exception e;
    private final Object a = new Object();
    private final g b = new g();

    @Override
    public final Task addOnCompleteListener(Executor executor, OnCompleteListener listener)
    {
        b.a(new d(executor, listener));
        synchronized (a)
        {
            if (!c)
            {
                return this;
            }
        }
        // Already complete: notify the newly added listener right away.
        b.a(this);
        return this;
    }

    private void d()
    {
        // Used as a precondition by a and c; b checks c itself instead.
        com.google.android.gms.common.internal.e.a(!c, "Task is already complete");
    }

    public final void a(Exception exception)
    {
        com.google.android.gms.common.internal.e.a(exception, "Exception must not be null");
        synchronized (a)
        {
            d();
            c = true;
            e = exception;
        }
        b.a(this);
    }

    @Override
    public final boolean isSuccessful()
    {
        synchronized (a)
        {
            return c && e == null;
        }
    }

    @Override
    public final Exception getException()
    {
        synchronized (a)
        {
            return e;
        }
    }

    /**
     * Unlike a, returns false rather than running the precondition when already complete; z stays
     * true.
     */
    public final boolean b(Exception exception)
    {
        boolean z = true;
        com.google.android.gms.common.internal.e.a(exception, "Exception must not be null");
        synchronized (a)
        {
            if (c)
            {
                return false;
            }
            c = true;
            e = exception;
        }
        b.a(this);
        return z;
    }

    /**
     * Completes successfully: d is cleared and e stays null, so isSuccessful then returns true.
     */
    public final void c()
    {
        synchronized (a)
        {
            d();
            c = true;
            d = null;
        }
        b.a(this);
    }

}

// Stand-in for Google Play services (tasks): the listeners still waiting for a task.
package com.google.android.gms.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class g {

    private final Queue<d> waiting = new ArrayDeque<>();

    void a(d listener) {
        synchronized (waiting) {
            waiting.add(listener);
        }
    }

    /** Tells every waiting listener that the task is complete, each once, outside the lock. */
    void a(Task task) {
        while (true) {
            d next;
            synchronized (waiting) {
                next = waiting.poll();
            }
            if (next == null)
                return;
            next.a(task);
        }
    }
}

// Stand-in for Google Play services (tasks): a listener told when a task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener {

    void onComplete(Task task);
}

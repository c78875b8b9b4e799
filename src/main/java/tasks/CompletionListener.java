/*
 * Contract through which a task notifies or cancels a pending listener.
 */
package tasks;

import com.google.android.gms.tasks.Task;

interface CompletionListener {
    void cancel();

    void onComplete(Task task);
}

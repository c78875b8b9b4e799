/*
 * Adapts an OnSuccessListener to CompletionListener, forwarding only successful tasks to the
 * executor as an OnSuccessRunnable. cancel nulls the listener under the lock so that queued
 * runnables skip it.
 */
package tasks;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class OnSuccessDispatcher implements CompletionListener {

    private OnSuccessListener listener;

    private final Executor executor;

    private final Object lock = new Object();

    public OnSuccessDispatcher(Executor executor, OnSuccessListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * The static accessors give OnSuccessRunnable the listener and the shared lock.
     */
    static OnSuccessListener getListener(OnSuccessDispatcher onSuccessDispatcher) {
        return onSuccessDispatcher.listener;
    }

    static Object getLock(OnSuccessDispatcher onSuccessDispatcher) {
        return onSuccessDispatcher.lock;
    }

    @Override
    public final void cancel() {
        synchronized (this.lock) {
            this.listener = null;
        }
    }

    @Override
    public final void onComplete(Task task) {
        // Failed and cancelled tasks end here, so the success listener never sees them.
        if (task.isSuccessful()) {
            synchronized (this.lock) {
                if (this.listener == null) {
                    return;
                }
            }
            // Scheduling happens outside the lock; the runnable checks for cancellation again
            // before calling.
            this.executor.execute(new OnSuccessRunnable(this, task));
        }
    }
}

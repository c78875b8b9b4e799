/*
 * Adapts an OnCompleteListener to CompletionListener: on completion it wraps the task in an
 * OnCompleteRunnable for the given executor. cancel clears the listener under the lock so that
 * runnables already queued skip it.
 */
package tasks;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class OnCompleteDispatcher implements CompletionListener {

    private OnCompleteListener listener;

    private final Executor executor;

    private final Object lock = new Object();

    public OnCompleteDispatcher(Executor executor, OnCompleteListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * The static accessors let OnCompleteRunnable read the listener and share the same lock.
     */
    static OnCompleteListener getListener(OnCompleteDispatcher onCompleteDispatcher) {
        return onCompleteDispatcher.listener;
    }

    static Object getLock(OnCompleteDispatcher onCompleteDispatcher) {
        return onCompleteDispatcher.lock;
    }

    @Override
    public final void cancel() {
        synchronized (this.lock) {
            this.listener = null;
        }
    }

    @Override
    public final void onComplete(Task task) {
        // This only avoids scheduling after a cancel; a cancel that comes after scheduling is
        // caught by the runnable's own check.
        synchronized (this.lock) {
            if (this.listener == null) {
                return;
            }
        }
        this.executor.execute(new OnCompleteRunnable(this, task));
    }
}

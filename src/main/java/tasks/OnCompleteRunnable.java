/*
 * Runs on the dispatcher's executor and passes the task to the listener unless it was cancelled
 * meanwhile.
 */
package tasks;

import com.google.android.gms.tasks.Task;

final class OnCompleteRunnable implements Runnable {

    final OnCompleteDispatcher dispatcher;
    final Task task;

    OnCompleteRunnable(OnCompleteDispatcher onCompleteDispatcher, Task task) {
        this.dispatcher = onCompleteDispatcher;
        this.task = task;
    }

    @Override
    public final void run() {
        // The callback runs while the dispatcher's lock is held, so a concurrent cancel waits
        // until the callback returns.
        synchronized (OnCompleteDispatcher.getLock(this.dispatcher)) {
            if (OnCompleteDispatcher.getListener(this.dispatcher) != null) {
                OnCompleteDispatcher.getListener(this.dispatcher).onComplete(this.task);
            }
        }
    }
}

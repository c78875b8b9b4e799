/*
 * Runs on the dispatcher's executor and passes the task's result, not the task itself, to the
 * success listener.
 */
package tasks;

import com.google.android.gms.tasks.Task;

final class OnSuccessRunnable implements Runnable {

    final OnSuccessDispatcher dispatcher;
    final Task task;

    OnSuccessRunnable(OnSuccessDispatcher onSuccessDispatcher, Task task) {
        this.dispatcher = onSuccessDispatcher;
        this.task = task;
    }

    @Override
    public final void run() {
        // The lock is held during the callback, so cancel blocks until the callback returns.
        synchronized (OnSuccessDispatcher.getLock(this.dispatcher)) {
            if (OnSuccessDispatcher.getListener(this.dispatcher) != null) {
                OnSuccessDispatcher.getListener(this.dispatcher).onSuccess(task.getResult());
            }
        }
    }
}

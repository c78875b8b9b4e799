package tasks;

import com.google.android.gms.tasks.Task;

import java.util.ArrayDeque;
import java.util.Queue;

final class ListenerQueue {
    /**
     * Storing pending listeners for the {@link Task}.
      */
    private Queue pending;

    /**
     * Whether the listener queue is on the progress of dispatching
     * {@link Task} completion results or not.
     */
    private boolean draining;

    /**
     * The object serves as a lock for the correctness of draining and updating
     * {@link #pending} and {@link #draining} fields.
     */
    private final Object lock = new Object();

    /**
     * Add new {@code listener} to the {@link #pending} queue.
     */
    public final void addListener(CompletionListener listener) {
        synchronized (this.lock) {
            // The queue is created lazily, so a task with no listeners never allocates one.
            if (this.pending == null) {
                this.pending = new ArrayDeque<CompletionListener>();
            }
            this.pending.add(listener);
        }
    }

    /**
     * Drains given {@link Task} to every {@link CompletionListener} in the
     * {@link #pending} queue.
     */
    public final void drain(Task task) {
        synchronized (this.lock) {

            // The queue not need to be processed if there are no pending listeners or
            // another processing of the queue in progress.
            if (this.pending == null || this.draining) {
                return;
            }

            this.draining = true;
        }

        while (true) { // Process the queue in loop until all listeners of this queue are notified

            CompletionListener listener;

            synchronized (this.lock) {
                // Stop if there is no more listeners in the queue.
                listener = (CompletionListener) this.pending.poll();
                if (listener == null) {
                    this.draining = false;
                    return;
                }
            }
            // Notify the listener outside the synchronized block.
            listener.onComplete(task);
        }
    }
}

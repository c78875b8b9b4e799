/*
 * An RxJava Scheduler that runs work on the thread that schedules it rather than on a pool. Direct
 * scheduling runs the task, or sleeps and then runs it, before returning. Each worker keeps a
 * priority queue ordered by due time, then by insertion sequence. The first schedule call on a
 * worker drains that queue; tasks scheduled from inside a running task are queued and run by the
 * same loop after the current one returns, so nesting does not deepen the call stack. Delayed
 * worker tasks sleep the draining thread until they are due.
 */
package app.scheduling;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.EmptyDisposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public final class TrampolineScheduler extends Scheduler {

    /**
     * Shared instance: the scheduler itself keeps no queue, and each worker owns its own.
     */
    private final static TrampolineScheduler instance = new TrampolineScheduler();

    public static TrampolineScheduler getInstance() {
        return instance;
    }

    TrampolineScheduler() {}

    @Override public Scheduler.Worker createWorker() {
        return new TrampolineWorker();
    }

    /**
     * Runs the task at once on the caller's thread. By the time this returns the task is done, so
     * the shared EmptyDisposable.INSTANCE is returned.
     */
    @Override public Disposable scheduleDirect(Runnable run) {
        RxJavaPlugins.onSchedule(run).run();
        return EmptyDisposable.INSTANCE;
    }

    /**
     * Blocks the calling thread for the delay, then runs the task. On interrupt the task is
     * skipped, the interrupt flag is restored and the error goes to RxJavaPlugins.
     */
    @Override public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        try {
            unit.sleep(delay);
            RxJavaPlugins.onSchedule(run).run();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            RxJavaPlugins.onError(ex);
        }
        return EmptyDisposable.INSTANCE;
    }

    static final class TrampolineWorker extends Scheduler.Worker {

        /**
         * Pending tasks, with the smallest execTime and then the smallest sequence first.
         */
        final PriorityBlockingQueue<TimedRunnable> queue = new PriorityBlockingQueue<TimedRunnable>();

        /**
         * Counts enqueue calls the drain loop has not yet accounted for; non-zero means a drain is
         * running.
         */
        private final AtomicInteger workInProgress = new AtomicInteger();

        /**
         * Tie-breaker so tasks due in the same millisecond run in the order they were scheduled.
         */
        final AtomicInteger sequence = new AtomicInteger();

        volatile boolean disposed;

        @Override
        public Disposable schedule(Runnable run) {
            return enqueue(run, now(TimeUnit.MILLISECONDS));
        }

        @Override
        public Disposable schedule(final Runnable run, long delay, TimeUnit unit) {
            long execTime = now(TimeUnit.MILLISECONDS) + unit.toMillis(delay);
            // The task is due at now plus the delay; when the drain loop reaches it,
            // SleepingRunnable waits out any time left.
            return enqueue(new SleepingRunnable(run, this, execTime), execTime);
        }

        Disposable enqueue(Runnable run, long execTime) {

            if (disposed) return EmptyDisposable.INSTANCE;

            TimedRunnable timedRunnable = new TimedRunnable(run, execTime, sequence.incrementAndGet());

            queue.add(timedRunnable);

            // Only the first caller drains the queue; nested calls just add their task.
            if (workInProgress.getAndIncrement() == 0) {
                // missed is the number of enqueue calls this loop has accounted for. Example: A is
                // scheduled from outside, raising the counter to 1; while A runs it schedules B,
                // raising it to 2. After B runs, the empty poll subtracts 1 and leaves 1, so the
                // loop polls again, and the next empty poll subtracts 1, leaves 0 and returns.
                int missed = 1;
                for (;;) {
                    // Disposing the worker stops the drain at its next pass and drops every task
                    // still queued.
                    if (disposed) {
                        queue.clear();
                        return EmptyDisposable.INSTANCE;
                    }
                    TimedRunnable nextToRun = queue.poll();
                    if (nextToRun == null) {
                        missed = workInProgress.addAndGet(-missed);
                        if (missed == 0) {
                            return EmptyDisposable.INSTANCE;
                        }
                    } else if (!nextToRun.disposed) {
                        nextToRun.task.run();
                    }
                }
            }

            // Only nested calls reach this point: their task is still queued, so the returned
            // disposable can still cancel it.
            return Disposable.fromRunnable(new AppendToQueueTask(timedRunnable));
        }

        @Override
        public void dispose() {
            disposed = true;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        final class AppendToQueueTask implements Runnable {

            final TimedRunnable timedRunnable;

            AppendToQueueTask(TimedRunnable timedRunnable) {
                this.timedRunnable = timedRunnable;
            }

            @Override
            public void run() {
                // The flag is checked right after polling, so it also covers a task already taken
                // off the queue; removal frees the slot early.
                timedRunnable.disposed = true;
                queue.remove(timedRunnable);
            }
        }
    }

    static final class TimedRunnable implements Comparable<TimedRunnable> {

        final Runnable task;

        final long execTime;

        final int sequence;

        volatile boolean disposed;

        TimedRunnable(Runnable task, Long execTime, int sequence) {
            this.task = task;
            this.execTime = execTime;
            this.sequence = sequence;
        }

        @Override
        public int compareTo(TimedRunnable timedRunnable) {
            // Example: equal due times of 500 with sequences 3 and 7 put sequence 3 first, while
            // due time 400 precedes due time 500 whatever the sequences.
            int compare = Long.compare(execTime, timedRunnable.execTime);
            if (compare == 0) {
                return Integer.compare(sequence, timedRunnable.sequence);
            } else {
                return compare;
            }
        }
    }

    static final class SleepingRunnable implements Runnable {

        private final Runnable task;

        private final TrampolineWorker worker;

        private final long execTime;

        SleepingRunnable(Runnable task, TrampolineWorker worker, long execTime) {
            this.task = task;
            this.worker = worker;
            this.execTime = execTime;
        }

        @Override
        public void run() {
            // The worker is checked both before and after sleeping, so disposing it during the
            // wait skips the task.
            if (!worker.disposed) {
                long now = worker.now(TimeUnit.MILLISECONDS);
                if (execTime > now) {
                    try {
                        Thread.sleep(execTime - now);
                    } catch (InterruptedException ex) {
                        // On interrupt the flag is restored, the error is reported and the task
                        // does not run.
                        Thread.currentThread().interrupt();
                        RxJavaPlugins.onError(ex);
                        return;
                    }
                }
                if (!worker.disposed) {
                    task.run();
                }
            }
        }
    }
}

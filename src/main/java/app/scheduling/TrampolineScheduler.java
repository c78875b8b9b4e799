package app.scheduling;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs every task on the thread that schedules it, not on a pool of its own.
 */
public final class TrampolineScheduler extends k3.i_2 {

    private final static TrampolineScheduler instance = new TrampolineScheduler();

    public static TrampolineScheduler getInstance() {
        return instance;
    }

    TrampolineScheduler() {}

    @Override public k3.i_2.b_2 c() {
        return new TrampolineWorker();
    }

    /**
     * Runs the task at once on the caller's thread. By the time this returns the task is done, so
     * the shared o3.b_2.INSTANCE is returned.
     */
    @Override public l3.c_2 d(Runnable run) {
        y3.a_2.q(run).run();
        return o3.b_2.INSTANCE;
    }

    /**
     * Blocks the caller for the whole delay. On interrupt the flag is restored, the error is
     * reported and the task does not run.
     */
    @Override public l3.c_2 e(Runnable run, long delay, TimeUnit unit) {
        try {
            unit.sleep(delay);
            y3.a_2.q(run).run();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            y3.a_2.o(ex);
        }
        return o3.b_2.INSTANCE;
    }

    static final class TrampolineWorker extends k3.i_2.b_2 {

        /**
         * Kept ordered by TimedRunnable.compareTo: earliest execTime first, then by sequence.
         */
        final PriorityBlockingQueue<TimedRunnable> queue = new PriorityBlockingQueue<TimedRunnable>();

        private final AtomicInteger workInProgress = new AtomicInteger();

        final AtomicInteger sequence = new AtomicInteger();

        volatile boolean disposed;

        @Override
        public l3.c_2 b(Runnable run) {
            return enqueue(run, a(TimeUnit.MILLISECONDS));
        }

        @Override
        public l3.c_2 c(final Runnable run, long delay, TimeUnit unit) {
            // Due time in milliseconds. For example, now = 1000 and a delay of 2 s gives 1000 +
            // 2000 = 3000.
            long execTime = a(TimeUnit.MILLISECONDS) + unit.toMillis(delay);
            // Wrapped so that, when drained, it sleeps until 3000-style due times are reached
            // before running.
            return enqueue(new SleepingRunnable(run, this, execTime), execTime);
        }

        l3.c_2 enqueue(Runnable run, long execTime) {

            // After dispose, new tasks are dropped without being queued.
            if (disposed) return o3.b_2.INSTANCE;

            TimedRunnable timedRunnable = new TimedRunnable(run, execTime, sequence.incrementAndGet());

            queue.add(timedRunnable);

            // Only the first caller drains the queue; nested calls just add their task.
            if (workInProgress.getAndIncrement() == 0) {
                int missed = 1;
                for (;;) {
                    if (disposed) {
                        // A dispose during draining drops everything still queued.
                        queue.clear();
                        return o3.b_2.INSTANCE;
                    }
                    TimedRunnable nextToRun = queue.poll();
                    if (nextToRun == null) {
                        missed = workInProgress.addAndGet(-missed);
                        if (missed == 0) {
                            return o3.b_2.INSTANCE;
                        }
                    } else if (!nextToRun.disposed) {
                        nextToRun.task.run();
                    }
                }
            }

            // Only reached when another call is already draining; the handle cancels the queued
            // entry.
            return l3.b_2.c(new AppendToQueueTask(timedRunnable));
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
            // Ties on execTime fall back to sequence, so tasks due at the same time run in the
            // order they were added.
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
            // Disposal is checked before and after the sleep, so a dispose during the sleep skips
            // the task.
            if (!worker.disposed) {
                long now = worker.a(TimeUnit.MILLISECONDS);
                if (execTime > now) {
                    try {
                        Thread.sleep(execTime - now);
                    } catch (InterruptedException ex) {
                        // On interrupt the flag is restored and the task is dropped.
                        Thread.currentThread().interrupt();
                        y3.a_2.o(ex);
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

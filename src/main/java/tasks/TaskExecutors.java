package tasks;

import java.util.concurrent.Executor;

/**
 * Shared executors for dispatching completion callbacks.
 */
public abstract class TaskExecutors {

    /**
     * The executor that run tasks on the main thread.
     */
    public static final Executor MAIN_THREAD_EXECUTOR = new MainThreadExecutor();
    /**
     * Direct executor which would run tasks on the current thread.
     */
    static final Executor DIRECT_EXECUTOR = new DirectExecutor();
}

package app.task;

/** A strategy for running task. */
public interface TaskRunner {
    /** Runs the {@code task}. */
    <T> T runTask(Task<T> task);

    /**
     * A computation that returns a value.
     *
     * @param <T> the return type of the task.
     */
    public interface Task<T> {
      /** Executes this task. */
      T execute();
    }
}

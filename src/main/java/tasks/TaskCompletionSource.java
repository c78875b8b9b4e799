package tasks;

/**
 * Represents the {@link Task} source that completes the {@link Task} with either a result or an exception.
  */
public class TaskCompletionSource {
    /**
     * Each source owns exactly one task for its whole life.
     */
    private final TaskImpl task = new TaskImpl();

    public Task getTask() {
        return this.task;
    }

    /**
     * The set* methods delegate to the task; the try* variants report a second completion by
     * returning false.
     */
    public void setException(Exception exception) {
        this.task.setException(exception);
    }

    public void setResult(Object obj) {
        this.task.setResult(obj);
    }

    public boolean trySetException(Exception exception) {
        return this.task.trySetException(exception);
    }

    public boolean trySetResult(Object obj) {
        return this.task.trySetResult(obj);
    }
}

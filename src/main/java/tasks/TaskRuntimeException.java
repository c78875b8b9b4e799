package tasks;

/**
 * Task implementation of {@link RuntimeException}
 */
public class TaskRuntimeException extends RuntimeException {
    /**
     * Wraps a checked or unchecked cause so it can be rethrown unchecked.
     */
    public TaskRuntimeException(Throwable th) {
        super(th);
    }
}

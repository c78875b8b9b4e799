/*
 * Builds the exception reported when an already finished task is completed a second time, with a
 * message naming how the task first ended.
 */
package tasks;

import com.google.android.gms.tasks.Task;

/**
 * Exception to be thrown if an task that is already complete is being attempted to get completed.
  */
public final class DuplicateTaskCompletionException extends IllegalStateException {
    /**
     * The private constructor forces creation through create.
     */
    private DuplicateTaskCompletionException(String str, Throwable th) {
        super(str, th);
    }

    public static IllegalStateException create(Task task) {
        if (task.isComplete()) {
            Exception exception = task.getException();
            String outcome;
            // The check order matters: a stored exception wins, then success, then cancellation,
            // e.g. a successful task with result 5 gives "Complete with: result 5".
            if (exception != null) {
                outcome = "failure";
            } else if (task.isSuccessful()) {
                outcome = "result ".concat(String.valueOf(task.getResult()));
            } else if (task.isCanceled()) {
                outcome = "cancellation";
            } else {
                outcome = "unknown issue";
            }
            return new DuplicateTaskCompletionException("Complete with: ".concat(outcome), exception);
        }
        // For an unfinished task it returns a plain IllegalStateException instead of throwing.
        return new IllegalStateException("DuplicateTaskCompletionException can only be created from completed Task.");
    }
}

package tasks;

/**
 * Receives a task once it has completed, whatever the outcome.
 */
public interface OnCompleteListener {
    void onComplete(Task task);
}

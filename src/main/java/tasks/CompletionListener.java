package tasks;

/**
 * Internal per-listener adapter. cancel() stops later delivery, and onComplete() receives the
 * finished task.
 */
interface CompletionListener {
    void cancel();

    void onComplete(Task task);
}

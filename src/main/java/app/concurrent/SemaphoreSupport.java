package app.concurrent;

import kotlinx.coroutines.internal.Symbol;

/**
 * Values the semaphore segments share: the slots per segment and the mark of a cancelled slot.
 */
final class SemaphoreSupport {
    private static final int SEGMENT_SIZE = 16;
    private static final Symbol CANCELLED = new Symbol("CANCELLED");

    private SemaphoreSupport() {
    }

    static int getSegmentSize() {
        return SEGMENT_SIZE;
    }

    static Symbol getCancelled() {
        return CANCELLED;
    }
}

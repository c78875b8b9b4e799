/*
 * A segment in the kotlinx segment list backing a semaphore, holding one slot per waiting acquirer
 * in an atomic array sized by SemaphoreSupport. When a waiter in a slot is cancelled, the slot is
 * overwritten with the cancelled marker and the base class is told the slot is cleaned.
 */
package app.concurrent;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.internal.Segment;

import java.util.concurrent.atomic.AtomicReferenceArray;

final class SemaphoreSegment extends Segment {
    /**
     * Slot count here and in getNumberOfSlots both come from the same SemaphoreSupport value, so
     * indexes stay in range.
     */
    private final AtomicReferenceArray acquirers = new AtomicReferenceArray<>(SemaphoreSupport.getSegmentSize());

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    @Override
    public int getNumberOfSlots() {
        return SemaphoreSupport.getSegmentSize();
    }

    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        // The marker must be written before onSlotCleaned, so the slot already reads as cancelled
        // when the segment counts it as cleaned.
        getAcquirers().set(index, SemaphoreSupport.getCancelled());
        onSlotCleaned();
    }

    public final AtomicReferenceArray getAcquirers() {
        return acquirers;
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + id + ", hashCode=" + hashCode() + "]";
    }
}

/*
 * Base for pull-only fused queues; its single-argument offer is final and always throws.
 */
package app.observable.operators;

import io.reactivex.rxjava3.operators.QueueDisposable;

public abstract class NoOfferQueue implements QueueDisposable {

    @Override
    public final boolean offer(Object value) {
        throw new UnsupportedOperationException("Should not be called");
    }
}

/*
 * Base for queue-style disposables whose state is the inherited atomic integer; both offer
 * overloads are final and throw, so subclasses can only be drained by polling.
 */
package app.observable.operators;

import io.reactivex.rxjava3.operators.QueueDisposable;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractWipCounter extends AtomicInteger implements QueueDisposable {

    @Override
    public final boolean offer(Object value) {
        throw new UnsupportedOperationException("Should not be called");
    }

    @Override
    public final boolean offer(Object v1, Object v2) {
        throw new UnsupportedOperationException("Should not be called");
    }
}

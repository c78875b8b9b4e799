package app.observable.operators;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.operators.QueueDisposable;
import io.reactivex.rxjava3.operators.QueueFuseable;
import io.reactivex.rxjava3.core.Observer;

/** A class for transforming observables using operators, allowing conditional operator fusion. */
public abstract class FuseableObserver implements Observer, QueueDisposable {

    protected final Observer downstream;
    protected Disposable upstream;
    protected QueueDisposable queue;
    protected boolean done;
    protected int sourceMode;

    public FuseableObserver(Observer downstream) {
        this.downstream = downstream;
    }

    @Override
    public void onComplete() {
        if (!done) {
            done = true;
            downstream.onComplete();
        }
    }

    @Override
    public final void onSubscribe(Disposable d) {
        // validate refuses a second subscription, so upstream keeps the first disposable it was
        // given.
        if (DisposableHelper.validate(this.upstream, d)) {
            this.upstream = d;
            // queue stays null unless the upstream supports fusion; establishFusion then reports 0
            // and never touches it.
            if (d instanceof QueueDisposable) {
                this.queue = (QueueDisposable)d;
            }
            // A subclass can return false to keep the downstream unsubscribed; afterSubscribe runs
            // only once the downstream holds this.
            if (shouldStart()) {
                downstream.onSubscribe(this);
                afterSubscribe();
            }
        }
    }

    /**
     * Default implementation clears the queue.
     */
    @Override
    public void clear() {
        queue.clear();
    }

    /**
     * Hook called after the downstream has been subscribed.
     */
    protected void afterSubscribe() { }

    @Override
    public void dispose() {
        upstream.dispose();
    }

    /**
     * Called after this has been subscribed to the upstream;
     * @return True if it should go ahead and subscribe the downstream.
     */
    protected boolean shouldStart() {
        return true;
    }

    /**
     * Disposes the upstream and signals the failure.
     * @param t the failure exception
     */
    protected final void failAndDispose(Throwable t) {
        // Fatal errors are rethrown before anything is disposed; only non-fatal ones reach
        // onError.
        Exceptions.throwIfFatal(t);
        upstream.dispose();
        onError(t);
    }

    /**
     * Negotiate the fusion mode with the upstream's queue.
     */
    protected final int establishFusion(int mode) {
        QueueFuseable qs = queue;
        // a mode with bit 4 set is not fused
        if (qs != null && (mode & QueueFuseable.BOUNDARY) == 0) {
            int requestFusion = qs.requestFusion(mode);
            // 0 means the upstream refused fusion, so sourceMode keeps its previous value.
            if (requestFusion != QueueFuseable.NONE) {
                sourceMode = requestFusion;
            }
            return requestFusion;
        } else {
            return QueueFuseable.NONE;
        }
    }
    @Override
    public boolean isDisposed() {
        return upstream.isDisposed();
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public final boolean offer(Object value) {
        // Final, so no subclass can let a downstream push values into this queue view.
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public void onError(Throwable ex) {
        // done admits one terminal signal; a later error goes to the global handler, never
        // downstream.
        if (!done) {
            done = true;
            downstream.onError(ex);
        } else {
            RxJavaPlugins.onError(ex);
        }
    }
}

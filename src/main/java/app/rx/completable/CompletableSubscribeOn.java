/*
 * Subscribes to a source Completable on a given Scheduler. Terminal signals are passed on from
 * whatever thread the source uses. The downstream receives the SubscribeOnObserver first, and then
 * its run is scheduled; run performs the actual subscription. The observer holds two Disposables:
 * its AtomicReference keeps the source's upstream, and task keeps the scheduled work. Disposing it
 * cancels both, whether or not the subscription has happened yet.
 */
package app.rx.completable;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.internal.disposables.SequentialDisposable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Completable;

/**
 * Subscribe to the source Completable on the specified Scheduler and
 * receive events of its CompletableObserver on the same thread.
 */
public final class CompletableSubscribeOn extends Completable {
    final CompletableSource source;

    final Scheduler scheduler;

    public CompletableSubscribeOn(CompletableSource source,
            Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(final CompletableObserver observer) {
        final SubscribeOnObserver parent = new SubscribeOnObserver(
                observer, source);

        observer.onSubscribe(parent);

        // SequentialDisposable.replace disposes the incoming task if the observer was already
        // disposed during onSubscribe, so the subscription then never runs.
        parent.task.replace(scheduler.scheduleDirect(parent));
    }

    static final class SubscribeOnObserver
    extends AtomicReference implements CompletableObserver, Disposable, Runnable {

        final CompletableObserver downstream;
        final CompletableSource source;
        /**
         * Holds the scheduled subscription task, kept apart from the upstream Disposable stored in
         * the AtomicReference.
         */
        final SequentialDisposable task;

        SubscribeOnObserver(CompletableObserver actual, CompletableSource source) {
            this.downstream = actual;
            this.source = source;
            this.task = new SequentialDisposable();
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Not forwarded, because the downstream already received this observer in
            // subscribeActual.
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void dispose() {
            // Disposes the upstream, if it exists, and the scheduled task, covering disposal both
            // before and after run.
            DisposableHelper.dispose(this);
            task.dispose();
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed((Disposable)get());
        }

        @Override
        public void run() {
            source.subscribe(this);
        }
    }
}

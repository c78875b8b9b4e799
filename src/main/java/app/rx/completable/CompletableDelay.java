/*
 * Completes a subscriber after a fixed delay on a given Scheduler and never signals an error. On
 * subscription, the observer receives a DelayObserver first, and then the DelayObserver is
 * scheduled to run after the delay. When it runs, it calls onComplete. The DelayObserver stores
 * the scheduled task's Disposable, so disposing it cancels a completion that is still pending.
 */
package app.rx.completable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Completable;

/**
 * Signal completion on a scheduler after the specified delay.
 */
public final class CompletableDelay extends Completable {
    final long delay;
    final TimeUnit unit;
    final Scheduler scheduler;

    public CompletableDelay(long delay, TimeUnit unit, Scheduler scheduler) {
        this.delay = delay;
        this.unit = unit;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(final CompletableObserver observer) {
        final DelayObserver parent = new DelayObserver(observer);
        observer.onSubscribe(parent);
        // Uses replace so that, if the observer already disposed during onSubscribe, the scheduled
        // task is disposed as soon as it is stored and never completes.
        parent.setDisposable(scheduler.scheduleDirect(parent, delay, unit));
    }

    static final class DelayObserver extends AtomicReference implements Disposable, Runnable {

        final CompletableObserver downstream;

        DelayObserver(CompletableObserver actual) {
            this.downstream = actual;
        }

        @Override
        public void run() {
            downstream.onComplete();
        }

        void setDisposable(Disposable d) {
            DisposableHelper.replace(this, d);
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed((Disposable)get());
        }
    }
}

/*
 * Moves a Completable's terminal signal onto a given Scheduler. The observer stores the upstream
 * Disposable in its AtomicReference and passes itself downstream. On onComplete or onError, it
 * saves any error and schedules itself. Scheduling replaces the upstream Disposable with the
 * scheduled task's Disposable, so a dispose before delivery cancels the pending signal. The run
 * method then sends onError if an error was saved, and otherwise sends onComplete, on the
 * scheduler's thread.
 */
package app.rx.completable;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Completable;

/**
 * Deliver the terminal signal of the source Completable on the
 * specified Scheduler.
 */
public final class CompletableObserveOn extends Completable {
    final CompletableSource source;

    final Scheduler scheduler;

    public CompletableObserveOn(CompletableSource source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(CompletableObserver observer) {
        source.subscribe(new ObserveOnObserver(observer, scheduler));
    }

    static final class ObserveOnObserver
    extends AtomicReference implements CompletableObserver, Disposable, Runnable {

        final CompletableObserver downstream;

        final Scheduler scheduler;

        /**
         * Written before the task is scheduled, so the scheduled run reads it. A null value means
         * completion.
         */
        Throwable error;

        ObserveOnObserver(CompletableObserver downstream, Scheduler scheduler) {
            this.downstream = downstream;
            this.scheduler = scheduler;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // setOnce rejects a second upstream, so downstream.onSubscribe is called at most once.
            if (DisposableHelper.setOnce(this, d)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onError(Throwable e) {
            this.error = e;
            // The upstream has finished, so its Disposable is swapped for the pending task's,
            // which dispose can still cancel.
            DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void onComplete() {
            DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed((Disposable)get());
        }

        @Override
        public void run() {
            Throwable ex = error;
            if (ex != null) {
                // The error is cleared before delivery, so the observer drops its reference to it.
                error = null;
                downstream.onError(ex);
            } else {
                downstream.onComplete();
            }
        }
    }
}

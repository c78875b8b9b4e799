/*
 * Wraps a Completable so that an IoRunnable runs after the downstream receives onComplete or
 * onError, or when the subscription is disposed. The wrapper passes itself downstream as the
 * Disposable. It forwards each terminal signal before running the action. A 0-to-1 compare-and-set
 * makes the action run at most once, even when termination and disposal both happen.
 */
package app.rx.completable;

import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.Exceptions;
import app.functional.IoRunnable;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Completable;

/**
 * Execute an action after an onError, onComplete or a dispose event.
 */
public final class CompletableDoFinally extends Completable {
    final CompletableSource source;
    final IoRunnable onFinally;

    public CompletableDoFinally(CompletableSource source, IoRunnable onFinally) {
        this.source = source;
        this.onFinally = onFinally;
    }

    @Override
    protected void subscribeActual(final CompletableObserver observer) {
        source.subscribe(new DoFinallyObserver(observer, onFinally));
    }

    static final class DoFinallyObserver extends AtomicInteger implements CompletableObserver, Disposable {

        final CompletableObserver downstream;
        final IoRunnable onFinally;

        Disposable upstream;

        DoFinallyObserver(CompletableObserver actual, IoRunnable onFinally) {
            this.downstream = actual;
            this.onFinally = onFinally;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // validate rejects a second subscription and disposes the extra Disposable, so
            // upstream is set only once.
            if (DisposableHelper.validate(this.upstream, d)) {
                this.upstream = d;
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onError(Throwable e) {
            // The downstream is notified first, so the finally action runs after the signal is
            // delivered.
            downstream.onError(e);
            runFinally();
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
            runFinally();
        }

        @Override
        public void dispose() {
            // Upstream is disposed before the action runs, so the source stops before cleanup.
            upstream.dispose();
            runFinally();
        }

        @Override
        public boolean isDisposed() {
            return upstream.isDisposed();
        }

        /**
         * The counter starts at 0, and only the caller that flips it to 1 runs the action. Fatal
         * errors are rethrown. Other errors from the action go to the global RxJava handler,
         * because the downstream has already terminated.
         */
        void runFinally() {
            if (compareAndSet(0, 1)) {
                try {
                    onFinally.run();
                } catch (Throwable ex) {
                    Exceptions.throwIfFatal(ex);
                    RxJavaPlugins.onError(ex);
                }
            }
        }
    }
}

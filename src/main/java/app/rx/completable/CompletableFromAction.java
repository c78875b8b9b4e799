/*
 * Runs an IoRunnable synchronously on the subscribing thread, then completes, or signals the error
 * the runnable threw. The observer gets a fresh Disposable before the run, so it can cancel. If it
 * cancels before the run, the action is skipped. If it cancels during the run, no terminal signal
 * is sent.
 */
package app.rx.completable;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.Exceptions;
import app.functional.IoRunnable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.Completable;

/**
 * An Completable which completes but before it invokes a given functional interface.
 */
public final class CompletableFromAction extends Completable {
    final IoRunnable action;

    public CompletableFromAction(IoRunnable action) {
        this.action = action;
    }

    @Override
    protected void subscribeActual(CompletableObserver observer) {
        Disposable d = Disposable.empty();
        observer.onSubscribe(d);

        if (d.isDisposed()) {
            return;
        }
        try {
            action.run();
        } catch (Throwable ex) {
            Exceptions.throwIfFatal(ex);
            // A failure after disposal cannot reach the observer, so it goes to the global RxJava
            // handler instead of being dropped.
            if (!d.isDisposed()) {
                observer.onError(ex);
            }
            else {
                RxJavaPlugins.onError(ex);
            }
            return;
        }
        if (!d.isDisposed()) {
            observer.onComplete();
        }
    }
}

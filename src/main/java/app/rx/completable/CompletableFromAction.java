package app.rx.completable;

import disposables.Disposable;
import disposables.Disposables;
import exceptions.ErrorChecks;
import app.functional.IoRunnable;
import plugins.ErrorHandler;
import reactive.CompletableObserver;
import reactive.Timer;

/**
 * An Completable which completes but before it invokes a given functional interface.
 */
public final class CompletableFromAction extends Timer {
    final IoRunnable action;

    public CompletableFromAction(IoRunnable action) {
        this.action = action;
    }

    @Override
    protected void subscribeActual(CompletableObserver observer) {
        // A fresh handle lets the observer cancel before or during the action.
        Disposable d = Disposables.empty();
        observer.onSubscribe(d);

        // If the observer disposes inside onSubscribe, the action never runs.
        if (d.isDisposed()) {
            return;
        }
        try {
            action.run();
        } catch (Throwable ex) {
            ErrorChecks.check(ex);
            // If the observer disposed while the action ran, nobody receives the error, so it goes
            // to the global handler.
            if (!d.isDisposed()) {
                observer.onError(ex);
            }
            else {
                ErrorHandler.reportError(ex);
            }
            return;
        }
        // If the observer disposed during the action, completion is dropped.
        if (!d.isDisposed()) {
            observer.onComplete();
        }
    }
}

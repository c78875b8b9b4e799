/*
 * Completable observer that runs one of two callbacks when the source terminates, keeping its
 * upstream Disposable in the inherited atomic reference. onSubscribe stores the upstream once,
 * dispose and isDisposed work on that same reference, and either terminal signal ends by storing
 * the DISPOSED marker.
 */
package app.observable.operators;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.functions.Consumer;
import app.functional.IoRunnable;
import io.reactivex.rxjava3.core.CompletableObserver;

import java.util.concurrent.atomic.AtomicReference;

public final class ActionCallbackObserver extends AtomicReference
        implements CompletableObserver, Disposable {

    final Consumer onErrorAction;
    final IoRunnable onCompleteAction;

    public ActionCallbackObserver(Consumer onErrorAction, IoRunnable onCompleteAction) {
        this.onErrorAction = onErrorAction;
        this.onCompleteAction = onCompleteAction;
    }

    @Override
    public void onComplete() {

        // A terminal callback cannot throw back to the source, so non-fatal failures go to the
        // global RxJava error handler.
        try {
            onCompleteAction.run();
        } catch (Throwable t) {
            Exceptions.throwIfFatal(t);
            RxJavaPlugins.onError(t);
        }
        // Stored after the action has run, so isDisposed turns true only once completion handling
        // is finished.
        lazySet(DisposableHelper.DISPOSED);
    }

    @Override
    public void onSubscribe(Disposable d) {
        DisposableHelper.setOnce(this, d);
    }

    @Override
    public void dispose() {
        DisposableHelper.dispose(this);
    }

    @Override
    public boolean isDisposed() {
        return get() == DisposableHelper.DISPOSED;
    }

    /**
     * Passes the error to the error action.
     * @param e Error
     */
    @Override
    public void onError(Throwable e) {

        try {
            onErrorAction.accept(e);
        } catch (Throwable t) {
            Exceptions.throwIfFatal(t);
            RxJavaPlugins.onError(t);
        }
        lazySet(DisposableHelper.DISPOSED);
    }
}

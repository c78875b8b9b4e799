/*
 * Observer that forwards each signal to a supplied callback and keeps its upstream Disposable in
 * the inherited atomic reference. onComplete and onError store the DISPOSED marker before running
 * their callback, so any later signal finds isDisposed true: later onNext calls are dropped and
 * later errors go to the global handler. A throwing onNext or onSubscribe callback disposes the
 * upstream and is routed through onError.
 */
package app.observable.operators;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.exceptions.CompositeException;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.functions.Consumer;
import app.functional.IoRunnable;
import io.reactivex.rxjava3.core.Observer;

import java.util.concurrent.atomic.AtomicReference;

public final class CallbackObserver extends AtomicReference
        implements Observer, Disposable {

    final Consumer onNextAction;
    final Consumer onErrorAction;
    final IoRunnable onCompleteAction;
    final Consumer onSubscribeAction;

    public CallbackObserver(Consumer onNextAction, Consumer onErrorAction,
                            IoRunnable onCompleteAction,
                            Consumer onSubscribeAction) {

        this.onNextAction = onNextAction;
        this.onErrorAction = onErrorAction;
        this.onCompleteAction = onCompleteAction;
        this.onSubscribeAction = onSubscribeAction;
    }

    @Override
    public void onComplete() {
        if (!isDisposed()) {
            lazySet(DisposableHelper.DISPOSED);
            try {
                onCompleteAction.run();
            } catch (Throwable t) {
                Exceptions.throwIfFatal(t);
                RxJavaPlugins.onError(t);
            }
        }
    }

    /**
     * If no disposable has been set for this yet, stores the passed-in one
     * and hands this to the subscribe action. If that action throws, the
     * disposable is disposed and the error is signalled.
     * @param d Disposable that will cancel the subscription
     */
    @Override
    public void onSubscribe(Disposable d) {
        if (DisposableHelper.setOnce(this, d)) {
            try {
                onSubscribeAction.accept(this);
            } catch (Throwable t) {
                Exceptions.throwIfFatal(t);
                d.dispose();
                onError(t);
            }
        }
    }

    @Override
    public void onNext(Object t) {
        if (!isDisposed()) {
            try {
                onNextAction.accept(t);
            } catch (Throwable e) {
                // get() still holds the upstream here, not the marker, so the following onError
                // sees isDisposed false and runs the error callback; e.g. a throwing onNextAction
                // disposes the source, then onErrorAction receives its exception.
                Exceptions.throwIfFatal(e);
                ((Disposable)get()).dispose();
                onError(e);
            }
        }
    }

    @Override
    public void dispose() {
        DisposableHelper.dispose(this);
    }

    @Override
    public boolean isDisposed() {
        return get() == DisposableHelper.DISPOSED;
    }

    @Override
    public void onError(Throwable e) {
        if (!isDisposed()) {
            lazySet(DisposableHelper.DISPOSED);
            try {
                onErrorAction.accept(e);
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                // Both the original error and the callback's own failure are kept by wrapping them
                // together.
                RxJavaPlugins.onError(new CompositeException(e, ex));
            }
        } else {
            // An error after termination cannot reach a callback any more, so it goes to the
            // global RxJava handler.
            RxJavaPlugins.onError(e);
        }
    }
}

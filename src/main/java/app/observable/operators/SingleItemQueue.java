/*
 * Delivers one value to a downstream observer, either directly or, after async fusion, by
 * signalling onNext(null) so the downstream polls it. All progress is a single state in the
 * inherited atomic integer, so emit acts at most once and poll hands the value over at most once.
 */
package app.observable.operators;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.operators.QueueFuseable;

/**
 * State values: 2 emitted directly, 4 disposed, 8 fusion requested,
 * 16 value ready to poll, 32 consumed.
 */
public class SingleItemQueue extends AbstractWipCounter {

        protected Object value;

        protected final Observer downstream;

        public SingleItemQueue(Observer downstream) {
            this.downstream = downstream;
        }

        @Override
        public final void clear() {
            lazySet(32);
            value = null;
        }

        public final void emit(Object value) {

            int state = get();
            // 0x36 combines states 2, 4, 16 and 32, so emit returns if the value was already
            // emitted, readied or consumed, or if this was disposed.
            if ((state & 0x36) != 0) {
                return;
            }
            Observer downstream = this.downstream;
            if (state == 8) {
                this.value = value;
                lazySet(16);
                downstream.onNext(null);
            } else {
                lazySet(2);
                downstream.onNext(value);
            }
            // Skips completion when the downstream disposed during its onNext.
            if (get() != 4) {
                downstream.onComplete();
            }
        }

        @Override
        public void dispose() {
            set(4);
            value = null;
        }

        @Override
        public final boolean isDisposed() {
            return get() == 4;
        }

        @Override
        public final boolean isEmpty() {
            return get() != 16;
        }

        @Override
        public final Object poll() {

            if (get() == 16) {
                Object v = value;
                value = null;
                lazySet(32);
                return v;
            }
            return null;
        }

        @Override
        public final int requestFusion(int mode) {

            // Only async fusion is granted; a sync-only request gets NONE.
            if ((mode & QueueFuseable.ASYNC) != 0) {
                lazySet(8);
                return QueueFuseable.ASYNC;
            }
            return QueueFuseable.NONE;
        }
    }

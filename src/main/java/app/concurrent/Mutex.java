package app.concurrent;

import kotlin.coroutines.Continuation;

/**
 * A mutual exclusion lock. The optional owner token identifies the holder.
 */
public interface Mutex {

    /**
     * Tries to lock this mutex without waiting, returning whether it was taken.
     */
    boolean tryLock(Object owner);

    /**
     * Unlocks this mutex.
     */
    void unlock(Object owner);

    /**
     * Locks this mutex; this is a suspending call.
     */
    Object lock(Object owner, Continuation continuation);

    /**
     * Default-argument bridges: bit 0 of {@code mask} set means the owner was omitted.
     */
    abstract class DefaultImpls {
        /**
         * A non-null handler means a super call, which these bridges refuse.
         */
        public static Object lock$default(Mutex mutex, Object owner, Continuation continuation, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: lock");
            }
            // With mask 1, the owner is replaced by null regardless of the value passed, e.g. mask
            // 3 also drops it.
            return mutex.lock((mask & 1) != 0 ? null : owner, continuation);
        }

        public static boolean tryLock$default(Mutex mutex, Object owner, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryLock");
            }
            // Same mask rule as lock: bit 0 set means a null owner.
            return mutex.tryLock((mask & 1) != 0 ? null : owner);
        }

        public static void unlock$default(Mutex mutex, Object owner, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            }
            // Same mask rule: bit 0 set unlocks with a null owner.
            mutex.unlock((mask & 1) != 0 ? null : owner);
        }
    }
}

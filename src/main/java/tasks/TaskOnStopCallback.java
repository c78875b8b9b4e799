/*
 * Ties completion listeners to an activity's lifecycle. Each activity gets one instance,
 * registered on its LifecycleFragment under a fixed key. Listeners are held through weak
 * references, so this list alone does not keep them alive. When the activity stops, every listener
 * still reachable is cancelled and the list is emptied.
 */
package tasks;

import android.app.Activity;

import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.common.api.internal.LifecycleFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class TaskOnStopCallback extends LifecycleCallback {

    /**
     * Raw list of WeakReference, guarded by synchronizing on the list itself.
     */
    private final List listeners = new ArrayList();

    private TaskOnStopCallback(LifecycleFragment host) {
        super(host);
        // Registering in the constructor is what lets get find this instance later; the key must
        // match the one used in get.
        mLifecycleFragment.addCallback("TaskOnStopCallback", this);
    }

    /**
     * Returns the instance already registered for this activity, or creates and registers one.
     */
    public static TaskOnStopCallback get(Activity activity) {
        LifecycleFragment host = LifecycleCallback.getFragment(activity);
        TaskOnStopCallback taskOnStopCallback = host.getCallbackOrNull("TaskOnStopCallback", TaskOnStopCallback.class);
        if (taskOnStopCallback == null) {
            return new TaskOnStopCallback(host);
        }
        return taskOnStopCallback;
    }

    @Override
    public final void onStop() {
        synchronized (this.listeners) {
            for (WeakReference weakReference : (List<WeakReference>) listeners) {
                // A listener that has been garbage-collected yields null and is skipped.
                CompletionListener completionListener = (CompletionListener) weakReference.get();
                if (completionListener != null) {
                    completionListener.cancel();
                }
            }
            // After a stop the list starts empty, so listeners wanting cancellation on a later
            // stop must be added again.
            this.listeners.clear();
        }
    }

    /**
     * Listeners may be added from any thread; the same monitor as onStop keeps the list
     * consistent.
     */
    public final void addListener(CompletionListener completionListener) {
        synchronized (this.listeners) {
            this.listeners.add(new WeakReference(completionListener));
        }
    }
}

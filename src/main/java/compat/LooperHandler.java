/*
 * Handler bound to an explicit Looper, so its messages and callbacks run on that looper's thread.
 */
package compat;

import android.os.Handler;
import android.os.Looper;

public class LooperHandler extends Handler {
    public LooperHandler(Looper looper) {
        super(looper);
    }

    public LooperHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }
}

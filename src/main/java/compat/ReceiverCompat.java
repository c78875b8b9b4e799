/*
 * Registers a broadcast receiver, choosing the overload by whether the platform supports receiver
 * flags.
 */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.PlatformVersion;

public abstract class ReceiverCompat extends ContextCompat {
  public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
    // Where flags are supported, the receiver is registered as exported; otherwise the flagless
    // overload is used. Either way the result is what Context.registerReceiver returns: the first
    // matching sticky broadcast, or null.
    if (PlatformVersion.isAtLeastT()) {
      int exportedFlag
          = PlatformVersion.isAtLeastT() ? Context.RECEIVER_EXPORTED : 0;
      return context.registerReceiver(receiver, filter, exportedFlag);
    } else {
      return context.registerReceiver(receiver, filter);
    }
  }
}

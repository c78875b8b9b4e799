/*
 * Reports whether the running app is an instant app, and keeps the answer in static fields keyed
 * by the application context. The method is synchronized, so callers on different threads never
 * see the key and result half-updated.
 */
package app.packages;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public abstract class InstantAppDetector {

    private static Context cachedContext = null;
    private static Boolean cachedResult = null;

    public static synchronized boolean isInstantApp(Context context) {
        // The application context is the cache key, so activity and service contexts of the same
        // app share one result.
        final Context appContext = context.getApplicationContext();
        // reuse the result cached for the same application context
        if (cachedContext != null && cachedContext == appContext && cachedResult != null) {
            return cachedResult;
        }

        cachedResult = null;
        if (PlatformVersion.isAtLeastO())
            cachedResult = appContext.getPackageManager().isInstantApp();
        else {
            // older platforms: look for the instant apps runtime class
            try {
                context.getClassLoader()
                        .loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedResult = true;
            }
            catch (ClassNotFoundException e) {
                cachedResult = false;
            }
        }

        // Stored only after a result is set, so a call that throws leaves a null result and the
        // next call looks it up again.
        cachedContext = appContext;

        return cachedResult;
    }
}

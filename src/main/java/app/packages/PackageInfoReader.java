/*
 * Answers package queries by forwarding each call to the held context's PackageManager.
 * NameNotFoundException reaches the caller unchanged when the package is not installed, and
 * nothing is cached between calls.
 */
package app.packages;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageInfoReader {

    protected final Context context;

    public PackageInfoReader(final Context context) {
        this.context = context;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
        // Fetches the ApplicationInfo with no flags, then asks the PackageManager to resolve its
        // display label.
        return context.getPackageManager().getApplicationLabel(
                context.getPackageManager().getApplicationInfo(packageName, 0)
        );
    }

    public PackageInfo getPackageInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }
}

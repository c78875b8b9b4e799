/*
 * Declares the CLIENT_TELEMETRY Feature, and all lists every feature declared here, which is
 * currently just that one.
 */
package compat;

import com.google.android.gms.common.Feature;

public abstract class TransportPriority {
    public static final Feature clientTelemetry = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] all = new Feature[]{clientTelemetry};
}

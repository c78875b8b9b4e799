/*
 * Declares the CLIENT_TELEMETRY ApiFeature, and all lists every feature declared here, which is
 * currently just that one.
 */
package compat;

import features.ApiFeature;

public abstract class TransportPriority {
    public static final ApiFeature clientTelemetry = new ApiFeature("CLIENT_TELEMETRY", 1L);
    public static final ApiFeature[] all = new ApiFeature[]{clientTelemetry};
}

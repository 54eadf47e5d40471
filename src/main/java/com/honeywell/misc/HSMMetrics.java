package com.honeywell.misc;

import java.util.Map;

/**
 * Optional hook that allows a host application to forward HSM internal
 * events and exceptions to its own telemetry pipeline.
 *
 * <p>The host app implements {@link HSMMetricsSink} and registers it via
 * {@link #setSink(HSMMetricsSink)}.
 *
 * <p>All calls are <b>fail-silent</b>: a sink exception will never
 * propagate to HSM code paths.
 */
public final class HSMMetrics {

    /**
     * Volatile, so a sink set on one thread is seen by callers on other threads.
     */
    private static volatile HSMMetricsSink sink;

    /**
     * Static-only holder; not instantiable.
     */
    private HSMMetrics() {}

    /**
     * Register a sink to receive HSM metrics. Pass {@code null} to
     * disable forwarding (default state — all calls become no-ops).
     */
    public static void setSink(HSMMetricsSink metricsSink) {
        sink = metricsSink;
    }

    public static void trackEvent(String name, Map<String, String> params) {
        // Copied to a local so that a concurrent setSink(null) between the check and the call
        // cannot cause a NullPointerException.
        HSMMetricsSink s = sink;
        if (s == null) return;
        // Only Exception is caught; an Error thrown by the sink still propagates.
        try {
            s.trackEvent(name, params);
        } catch (Exception e) {
            HSMLog.e("HSMMetrics: sink threw during trackEvent(" + name + ")", e);
        }
    }

    public static void trackException(String context, Exception e) {
        HSMMetricsSink s = sink;
        if (s == null) return;
        try {
            s.trackException(context, e);
        } catch (Exception sinkEx) {
            HSMLog.e("HSMMetrics: sink threw during trackException(" + context + ")", sinkEx);
        }
    }
}

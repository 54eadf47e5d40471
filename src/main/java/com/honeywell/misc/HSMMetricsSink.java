package com.honeywell.misc;

import java.util.Map;

/**
 * Host application implements this interface to receive HSM internal metrics.
 *
 * <p>Register the sink via {@link HSMMetrics#setSink(HSMMetricsSink)}.
 */
public interface HSMMetricsSink {
    /**
     * Runs on the thread that reported the event; exceptions thrown here are logged and dropped.
     */
    void trackEvent(String name, Map<String, String> params);
    void trackException(String context, Exception e);
}

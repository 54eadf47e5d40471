package app.scan;

import java.util.Map;

/**
 * Installed through Analytics.setTracker; exceptions thrown here are swallowed by the caller.
 */
public interface AnalyticsTracker {
    void trackEvent(String name, Map<String, String> values);

    void trackException(String name, Exception exception);
}
